/*
 * Mutable global settings; timeout is multiplied by 1000 in Ekasa.processMessage.
 */
package sk.meldelor.ekasa;

public class EkasaConfiguration {
    public static int serialPrinterBaudrate = 9600;
    public static int timeout = 4;
    public static String url = "https://iekasa.financnasprava.sk/mdu/soap/services/v2";
}
