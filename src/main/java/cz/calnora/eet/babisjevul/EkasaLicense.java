/*
 * Verifies and fetches the eKasa license level. The constructor accepts a JSON license only when
 * its checkSum equals the MD5 hex of the eKasa name, ico, dic and level joined together; a
 * mismatch or any parse failure gives LICENSE_NONE. loadLicense posts identity and device details
 * to the license server and returns the raw JSON reply. loadAndSaveLicenseInThread stores that
 * reply in shared preferences under ekasaLicense.
 */
package cz.calnora.eet.babisjevul;

import android.content.Context;
import android.preference.PreferenceManager;

import cz.calnora.SoapCommunicator;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

import sk.meldelor.ekasa.chdu.Chdu;
import sk.meldelor.ekasa.datamessages.IdentityData;

/**
 * Ziskava licenci pro ekasa z licencniho serveru
 */

public class EkasaLicense {
    /**
     * Each part is a distinct power of two, so each occupies its own bit of a level value.
     */
    public static final int LICENSE_NONE = 0;
    public static final int LICENSE_PART_BASIC = 1;
    public static final int LICENSE_PART_SUMUP = 2;
    public static final int LICENSE_PART_REST_API = 4;
    public static final int LICENSE_PART_COMMTAX2 = 256;
    public static final int LICENSE_PART_SWISSBIT_CHDU = 4096;
    public static final int LICENSE_PART_INTERNAL_CHDU = 8192;
    public static final int LICENSE_PART_EXTERNAL_PRINTERS = 16384;
    /**
     * Holds the verified level, which the constructor sets on every path.
     */
    public INFO info = new INFO();

    public EkasaLicense(String licenseString, String ekasaName, String ico, String dic) {
        try {

            JSONObject jsonData = new JSONObject(licenseString);
            int level = jsonData.getInt("licenseLevel");
            String checkSum = jsonData.getString("checkSum");
            // The decimal level is appended directly: name K1, ico 123, dic 456 and level 5 hash
            // the string K11234565.
            String myCheckSum = md5(ekasaName + ico + dic + level);
            if (!myCheckSum.equals(checkSum)) {
                throw new Exception("Checksum failed.");
            }

            info.level = level;
        } catch (Exception e) {
            // Bad JSON, a missing key or a checksum mismatch all end here instead of throwing.
            info.level = LICENSE_NONE;
        }
    }

    /**
     * Returns at once; the fetch runs on a new thread, and only when Chdu is initialized. On
     * failure the stack trace is printed and nothing is written, so the previously stored license
     * stays.
     */
    public static void loadAndSaveLicenseInThread(final Context context) {
        //spusti se v samostatnem threadu
        new Thread() {
            public void run() {
                try {
                    if (Chdu.getInstance().isInitialized()) {
                        String message = loadLicense(context);
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("ekasaLicense", message).apply();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Identity is parsed from the xmlIdentity preference, which is an empty string if unset.
     * Network errors and a reply that is not JSON are thrown to the caller.
     */
    public static String loadLicense(Context context) throws IOException, KeyManagementException, NoSuchAlgorithmException, JSONException, XmlPullParserException {
        String identityDataXml = PreferenceManager.getDefaultSharedPreferences(context).getString("xmlIdentity", "");
        IdentityData identityData = new IdentityData(identityDataXml);

        JSONObject data = new JSONObject()
                .put("corporation", identityData.getCorporateBodyFullName())
                .put("ico", identityData.getIco())
                .put("dic", identityData.getDic())
                .put("cashRegisterCode", identityData.getCashRegisterCode())
                .put("chduLabel", Configuration.getChduLabel(context))
                .put("licenseCode", Configuration.getLicenseCode(context))
                .put("chduSerialNumber", Chdu.getInstance().getSerialNumber());

        SoapCommunicator soapCommunicator = new SoapCommunicator();
        String response = soapCommunicator.https(Configuration.getServerUrl(context, "http://license-server.example/ekasa/check_license_ekasa.php"), data.toString(), 15);

        //test, jestli je odpoved vubec spravne formatovana
        JSONObject jsonData = new JSONObject(response);

        return response;
    }

    /**
     * Returns lowercase hex of the MD5 digest; the width is twice the digest length, so 16 bytes
     * give %032x and leading zeros are kept.
     */
    private static String md5(final String s) throws NoSuchAlgorithmException {
        final String MD5 = "MD5";

        MessageDigest digest = MessageDigest.getInstance(MD5);
        digest.update(s.getBytes(Charset.forName("US-ASCII")), 0, s.length());
        byte[] magnitude = digest.digest();
        BigInteger bi = new BigInteger(1, magnitude);
        String hash = String.format("%0" + (magnitude.length << 1) + "x", bi);
        return hash;
    }


    /**
     * Non-static inner class, so each INFO is tied to its EkasaLicense.
     */
    public class INFO {
        public int level;
    }
}
