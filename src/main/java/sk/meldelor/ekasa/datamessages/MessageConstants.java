/*
 * Fixed strings shared by the messages: production and test service endpoints, names and versions
 * of the storage device and the cash register software, and a company name.
 */
package sk.meldelor.ekasa.datamessages;

public class MessageConstants {
    public final static String EKASA_URL = "https://ekasa.financnasprava.sk/mdu/soap/services/v2";
    public final static String EKASA_URL_TEST = "https://iekasa.financnasprava.sk/mdu/soap/services/v2";
    public static final String CHDU_NAME = "ELIO eBox Swissbit";
    public static final String CHDU_VERSION = "V1.01 F6";
    public static final String PPEKK_NAME = "ELIO Kasa A";
    public static final String PPEKK_VERSION = "2.00.00";
    public static final String COMPANY_NAME = "Sample Company, s.r.o.";
}
