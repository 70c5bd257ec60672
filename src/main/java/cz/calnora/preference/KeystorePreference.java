/*
 * Lets the user pick a PKCS#12 file from external storage, stores its bytes Base64-encoded under
 * this preference's key and its bare file name under a second key, then shows certificate details
 * in the summary. The summary is built by createSummary() from those stored values plus a stored
 * password, once at construction and again after each file selection, and onBindView() pushes the
 * cached text into the view. Selection runs through DialogFragmentSelectFile, whose listener is
 * set on click and set again in onAttachedToActivity() when the dialog survives an activity
 * recreation.
 */
package cz.calnora.preference;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.TabStopSpan;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.View;

import cz.calnora.DialogFragmentSelectFile;
import cz.calnora.Utils;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;

/**
 * Store setting for PKCS
 */
public class KeystorePreference extends Preference implements DialogFragmentSelectFile.OnFileSelectedListener {

    /**
     * Filter passed to the file dialog, so only files ending in .p12 are listed.
     */
    private String mask = "*.p12";
    private static final String MOBILECITYNS = "http://calnora.cz";
    private static final String TAG_FRAGMENT = "dialogSelectFile";
    /**
     * Preference keys read from the XML attributes: keyCertName holds the key under which the
     * chosen file name is saved, keyCertPass the key of the stored keystore password.
     */
    private String keyCertName;
    private String keyCertPass;
    private CharSequence summary;

    public KeystorePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.keyCertName = attrs.getAttributeValue(MOBILECITYNS, "keyCertName");
        this.keyCertPass = attrs.getAttributeValue(MOBILECITYNS, "keyCertPass");
        try {
            // Any failure here leaves summary null, so the preference then shows no certificate
            // details until a file is chosen.
            this.summary = createSummary();
        } catch (Exception ignored) {
        }
    }

    /**
     * Starts the text with the stored file name and appends one colored block: certificate details
     * on success, or an error message chosen by exception type, so each catch branch ends with the
     * same file name prefix.
     */
    private CharSequence createSummary() {
        CharSequence summary;
        SpannableStringBuilder spanText = new SpannableStringBuilder();
        String fileName ;

        fileName = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(keyCertName, "");

        spanText.append(fileName);

        try {
            String password = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(keyCertPass, "");
            // The keystore bytes are stored under this preference's own key by onFileSelected(),
            // and the password must have been saved under keyCertPass for the load to succeed.
            String keyEncode = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(getKey(), "");


            InputStream is = new ByteArrayInputStream(Base64.decode(keyEncode, Base64.DEFAULT));
            KeyStore ks = KeyStore.getInstance("pkcs12");
            ks.load(is, password.toCharArray());

            Enumeration en = ks.aliases();
            // Only the first alias is used. With no aliases, a CertificateException is thrown
            // and reported by its handler below.
            if (!en.hasMoreElements()) throw new CertificateException("Keystore has no entries");
            // When the keystore has several entries, only the certificate of the first alias is
            // shown.
            String aliasKey = (String) en.nextElement();


            X509Certificate cert = (X509Certificate) ks.getCertificate(aliasKey);
            BigInteger sn = cert.getSerialNumber();
            Date from = cert.getNotBefore();
            Date to = cert.getNotAfter();

            // Get DIC from CN.
            String dic = "";
            // Scans the comma-separated subject name for the part containing "CN=CZ" and keeps
            // everything after "CN=", e.g. "CN=CZ12345678" gives "CZ12345678"; if no part matches,
            // the DIČ line is left empty.
            String dn = cert.getSubjectX500Principal().getName();
            String[] parts = dn.split(",");
            for (String part : parts) {
                int dicStart = part.indexOf("CN=CZ");
                if (dicStart >= 0) {
                    dic = part.substring(dicStart + "CN=".length()).trim();
                    break;
                }
            }

            int color = 0xFF03A9F4;
            String s = "\n\nČíslo    \t" + sn + "\n" +
                    "Platnost \t" +  Utils.getDateAsString(from.getTime()) + " - "  + Utils.getDateAsString(to.getTime()) + "\n" +
                    "DIČ      \t" + dic;
            SpannableString ss = new SpannableString(s);
            ss.setSpan(new ForegroundColorSpan(color), 0, ss.length(), 0);

            // Converts dp to pixels using Android's 160 dpi baseline, e.g. densityDpi 320 gives
            // scale 2 and a tab stop at 160 px, so the values after each label line up on any
            // screen.
            final float scale = getContext().getResources().getDisplayMetrics().densityDpi / 160.0F;
            int tabtarget = (int) (80 * scale);
            ss.setSpan(new TabStopSpan.Standard(tabtarget), 0, ss.length(), 0);

            spanText.append(ss);
            summary = spanText;

        } catch (IOException e) {
            // A wrong password or a damaged file both surface from ks.load() as IOException, which
            // is why one message covers both.
            int color = 0xFFF44336;
            String s = "\n\nDetaily certifikátu nelze zobrazit. Nesouhlasí heslo nebo je soubor poškozený.";
            SpannableString ss = new SpannableString(s);
            ss.setSpan(new ForegroundColorSpan(color), 0, ss.length(), 0);

            final float scale = getContext().getResources().getDisplayMetrics().densityDpi / 160.0F;
            int tabtarget = (int) (80 * scale);
            ss.setSpan(new TabStopSpan.Standard(tabtarget), 0, ss.length(), 0);

            spanText.append(ss);

            summary = spanText;
        } catch (KeyStoreException e) {
            int color = 0xFFF44336;
            String s = "\n\nChyba: Váš systém nepodporuje úložiště PKCS12.";
            SpannableString ss = new SpannableString(s);
            ss.setSpan(new ForegroundColorSpan(color), 0, ss.length(), 0);

            final float scale = getContext().getResources().getDisplayMetrics().densityDpi / 160.0F;
            int tabtarget = (int) (80 * scale);
            ss.setSpan(new TabStopSpan.Standard(tabtarget), 0, ss.length(), 0);

            spanText.append(ss);
            summary = spanText;
        } catch (CertificateException e) {
            int color = 0xFFF44336;
            String s = "\n\nChyba: Nelze přistupovat k certifikátu v úložišti.";
            SpannableString ss = new SpannableString(s);
            ss.setSpan(new ForegroundColorSpan(color), 0, ss.length(), 0);

            final float scale = getContext().getResources().getDisplayMetrics().densityDpi / 160.0F;
            int tabtarget = (int) (80 * scale);
            ss.setSpan(new TabStopSpan.Standard(tabtarget), 0, ss.length(), 0);

            spanText.append(ss);
            summary = spanText;
        } catch (NoSuchAlgorithmException e) {
            int color = 0xFFF44336;
            String s = "\n\nChyba: Váš systém nepodporuje algoritmus pro kontrolu integrity úložiště.";
            SpannableString ss = new SpannableString(s);
            ss.setSpan(new ForegroundColorSpan(color), 0, ss.length(), 0);

            final float scale = getContext().getResources().getDisplayMetrics().densityDpi / 160.0F;
            int tabtarget = (int) (80 * scale);
            ss.setSpan(new TabStopSpan.Standard(tabtarget), 0, ss.length(), 0);

            spanText.append(ss);
            summary = spanText;
        }
        return summary;
    }


    @Override
    protected void onAttachedToActivity() {
        super.onAttachedToActivity();
        try {
            DialogFragmentSelectFile f = (DialogFragmentSelectFile) ((Activity) getContext()).getFragmentManager().findFragmentByTag(TAG_FRAGMENT);
            if (f != null) {
                f.setListener(this);
            }
        } catch (Exception ignored) {}
    }

    @Override
    protected void onBindView(View view) {
        // Set before super.onBindView() so the view is bound with the current cached summary.
        setSummary(summary);
        super.onBindView(view);
    }

    @Override
    protected void onClick() {
        super.onClick();
        // Returns without opening the dialog when storage permission is not yet granted; the user
        // has to click again after granting it.
        if (!PreferenceHelper.isStoragePermissionsGranted((Activity)getContext(), 13)) return;

        DialogFragmentSelectFile dialog = DialogFragmentSelectFile.newInstance(Environment.getExternalStorageDirectory() + "/", this.mask, false);
        dialog.setListener(this);
        FragmentManager fm = ((Activity) getContext()).getFragmentManager();
        dialog.show(fm, TAG_FRAGMENT);
    }

    /**
     * Called by the file dialog with the full path of the chosen file.
     */
    @Override
    public void onFileSelected(String fileName) {
        try {
            // Get bytes of file and save it as Base64.
            String b64 = Base64.encodeToString(Utils.convertStreamToByteArray(new FileInputStream(fileName)), Base64.NO_WRAP);

            // The bytes are persisted before createSummary() runs, because that method reads them
            // back from preferences under getKey().
            persistString(b64);
            // Only the part after the last slash is kept, e.g. "/sdcard/cert.p12" becomes
            // "cert.p12", which then heads the summary.
            fileName = fileName.substring(fileName.lastIndexOf('/') + 1);
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString(this.keyCertName, fileName).apply();

            this.summary = createSummary();
            setSummary(summary);

        } catch (Exception e) {
            // On any failure the exception is only printed and the previous summary stays on
            // screen.
            e.printStackTrace();
        }
    }
}
