/*
 * Parses a license JSON, checks its MD5 checksum against the DIC and three timestamps, and turns
 * the timestamps into milliseconds and display strings. loadLicense fetches the license text from
 * the server using the DIC from the certificate. loadAndSaveLicenseInThread does the same fetch
 * off the calling thread and stores the raw response in the default shared preferences under
 * "license".
 */
package cz.calnora.eet.babisjevul;

import android.content.Context;
import android.preference.PreferenceManager;

import cz.calnora.EetUtil;
import cz.calnora.SoapCommunicator;
import cz.calnora.Utils;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import org.json.JSONException;
import org.json.JSONObject;

public class License {
    /**
     * Timestamps are in milliseconds, and a value of 0 is shown as a fixed word instead of a date.
     */
    public class INFO
    {
        public long activeFrom;
        public long supportTo;
        public long premiumTo;
        public long lastCheck;

        public String activeFromAsString;
        public String supportToAsString;
        public String premiumToAsString;
        public String lastCheckAsString;
    }

    public INFO info;

    /**
     * The constructor never throws. Bad JSON, a missing key or a checksum mismatch all reset every
     * field to 0 and the fallback strings.
     */
    public License(String license, String dic)
    {
        info = new INFO();
        try {
            JSONObject json = new JSONObject(license);
            long activeFrom = json.getLong("activeFrom");
            long supportTo = json.getLong("supportTo");
            long premiumTo = json.getLong("premiumTo");
            long lastCheck = json.getLong("lastCheck");
            String checkSum = json.getString("checkSum");
            // The checksum covers the DIC, activeFrom, premiumTo and supportTo in that order, and
            // lastCheck is not included. For example, DIC "X" with 1, 2 and 3 hashes the string
            // "X123".
            String raw = dic + activeFrom + premiumTo + supportTo;
            String vsum = md5(raw);
            if (!vsum.equals(checkSum))
                throw new Exception("Checksum failed.");

            // For example, 1500000000 seconds becomes 1500000000000 ms.
            info.activeFrom = activeFrom * 1000L; // prevod ze sekund na milisekundy
            info.supportTo = supportTo * 1000L;
            info.premiumTo = premiumTo * 1000L;
            info.lastCheck = lastCheck * 1000L;

            info.activeFromAsString = info.activeFrom==0?"ano":"od " + Utils.getDateAsString(info.activeFrom);
            info.supportToAsString = info.supportTo==0? "ne":"do " + Utils.getDateAsString(info.supportTo);
            info.premiumToAsString = info.premiumTo==0? "ne":"do " + Utils.getDateAsString(info.premiumTo);
            info.lastCheckAsString = Utils.getDatetimeAsStringWithoutSeconds(info.lastCheck);

        } catch (Exception e) {
            info.activeFrom = 0;
            info.premiumTo = 0;
            info.supportTo = 0;
            info.lastCheck = 0;

            info.activeFromAsString = "ano";
            info.supportToAsString = " ne";
            info.premiumToAsString = " ne";
            info.lastCheckAsString = "  ?";
        }
    }



    public static String loadLicense(Context context) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException, JSONException {
        JSONObject request = new JSONObject();
        KeyStore keyStore = ReceiptHelper.loadCertificate(context);
        request.put("dic", EetUtil.getDic(keyStore));
        SoapCommunicator hrc = new SoapCommunicator();
        // The request body is {"dic": ...}. The response is parsed only to check that it is valid
        // JSON, so an invalid reply throws JSONException and is never returned.
        String response = hrc.https(Configuration.getServerUrl(context, "https://license.example/eet/check_license.php"),request.toString(),15);
        new JSONObject(response); // overeni, ze odpoved je platny JSON
        return response;
    }

    /**
     * On any failure the exception is only printed and the stored preference is left as it was.
     * apply() writes asynchronously.
     */
    public static void loadAndSaveLicenseInThread(final Context context)
    {
        new Thread() {

            @Override
            public void run() {
                try {
                    String license = License.loadLicense(context);
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("license", license).apply(); // Pokusime se do configu ulozit aktualni data...
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }


    /**
     * Returns lowercase hex padded to 32 characters, because 16 digest bytes shifted left by one
     * gives a width of 32. The signum of 1 keeps the value non-negative, so leading zero bytes
     * come out as padded zeros.
     */
    private static String md5(String input) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(input.getBytes(Charset.forName("US-ASCII")), 0, input.length());
        byte[] magnitude = md.digest();
        BigInteger bi = new BigInteger(1, magnitude);
        String hash = String.format("%0" + (magnitude.length << 1) + "x", bi);
        return hash;
    }

}
