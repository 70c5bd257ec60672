/*
 * Lets the user pick an XML file with authentication data, writes it to the CHDU and shows a
 * coloured summary of the certificate it holds. The CHDU file name is persisted under this
 * preference's key and the XML text under KEY_DATA_AUTH; createSummary reads both back, together
 * with identity data under "xmlIdentity". The summary is built in the constructor and again after
 * a successful selection, and onBindView only applies the cached copy. Clicking needs storage
 * permission and an initialized Chdu; the file dialog reports back through onFileSelected and is
 * reconnected after the activity is recreated.
 */
package cz.calnora.preference;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.View;

import cz.calnora.DialogFragmentOk;
import cz.calnora.DialogFragmentSelectFile;
import cz.calnora.Utils;
import cz.calnora.eet.babisjevul.R;

import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import sk.meldelor.ekasa.chdu.Chdu;
import sk.meldelor.ekasa.datamessages.AuthData;
import sk.meldelor.ekasa.datamessages.IdentityData;

public class AuthenticationPreference extends Preference
    implements DialogFragmentSelectFile.OnFileSelectedListener {

    public static final String KEY_DATA_AUTH = "xmlAuth";
    private static final String KEY_DATA_IDENTITY = "xmlIdentity";

    private String keyCertPass;
    private static final String TAG_FRAGMENT = "dialogSelectFile";
    private static final String MOBILECITYNS = "http://calnora.cz";
    private String mask = "*.xml";
    private CharSequence summary;

    /**
     * Constructor
     * @param context
     * @param attrs
     */
    public AuthenticationPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // keyCertPass is not the password itself but the name of another preference key, read from
        // a custom attribute; the value stored under that key is passed to AuthData as the
        // certificate password.
        keyCertPass = attrs.getAttributeValue(MOBILECITYNS, "keyCertPass");

        // createSummary catches its own parse errors, so this catch only covers failures outside
        // them; in that case summary stays null and onBindView sets a null summary.
        try {
            summary = createSummary();
        }
        catch(Exception e) {
        }
    }

    /**
     * Builds the summary text: a red prompt when nothing is stored, four coloured lines (DIC, cash
     * desk, serial number, validity) on success, or a single red error line.
     */
    private CharSequence createSummary() {
        int colorRed = 0xfff44336; // red 500
        int colorBlue = 0xff03a9f4; // light blue 500
        int colorPurple = 0xff9c27b0; // purple 500

        SpannableStringBuilder builder = new SpannableStringBuilder();

        try {
            // value is the CHDU file name persisted by onFileSelected, and certAuth is the XML
            // text saved there under KEY_DATA_AUTH.
            String value = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(getKey(), "");
            String certIdentity = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(KEY_DATA_IDENTITY, "");
            String certAuth = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(KEY_DATA_AUTH, "");
            String certPass= PreferenceManager.getDefaultSharedPreferences(getContext()).getString(keyCertPass, "");
            // Both the file name and the XML text must be present; if either is empty, only the
            // red selection prompt is returned.
            if ((value.isEmpty()) || (certAuth.isEmpty()))
                return builder.append(
                    PreferenceHelper.createFormattedText(getContext(),
                        getContext().getString(R.string.Select_XML_file_with_authentication_data_), colorRed));

            // A parse failure here skips every detail line and ends in one of the catch blocks
            // below, which appends one red message.
            AuthData authData = new AuthData(certAuth, certPass);

            String dic = null;
            String cashdeskCode = null;
            BigInteger serialNumber = null;
            long validUntil = 0;
            IdentityData identityData = null;


            dic = authData.getDic();
            cashdeskCode = authData.getCashRegisterCode();
            serialNumber = authData.getSerial();
            validUntil = authData.getDateUntil().getTime();

            String dicCertIdentity = null;
            String cashdeskCodeIdentity = null;
            // Identity data is optional; if it is missing or cannot be parsed, both identity
            // fields stay null and the DIC and cash desk lines below stay blue.
            try {
                identityData = new IdentityData(certIdentity);
                dicCertIdentity = identityData.getDic();
                cashdeskCodeIdentity = identityData.getCashRegisterCode();
            }
            catch(Exception e) {}

            // certificate details
            // DIC
            // pokud oddelane cert DIC <> overovaci DIC -> vypsat cervene
            int c = (dicCertIdentity != null && !dicCertIdentity.equals(dic)) ? colorRed : colorBlue;
            // The DIC is red only when identity data was read and its DIC differs from the
            // authentication DIC; with no identity data it is always blue.
            builder.append(
                PreferenceHelper.createFormattedText(getContext(),
                    getContext().getString(R.string.DIC) + "\t" + dic, c));
            // cashDesk code
            // pokud oddelane cert cashDesk code <> overovaci cashDesk code -> vypsat cervene
            c = (cashdeskCodeIdentity != null && !cashdeskCodeIdentity.equals(cashdeskCode)) ? colorRed : colorBlue;
            // The same rule as for the DIC applies: red only if the identity cash register code
            // exists and differs.
            builder.append(
                PreferenceHelper.createFormattedText(getContext(),
                    "\n" + getContext().getString(R.string.Cashdesk) + "\t" + cashdeskCode,
                    c));
            // number
            builder.append(PreferenceHelper.createFormattedText(getContext(),
                "\n" + getContext().getString(R.string.Number) + "\t" + serialNumber, colorBlue));
            // validity
            // pokud datum nizsi nez aktualni -> vypsat cervene
            // pokud zbyva mene nez cca 19.7 dni -> vypsat fialove
            c = colorBlue;
            // Red once the expiry time has passed; purple when it is less than 1702967296 ms
            // (about 19.7 days) away, because adding the negative constant moves the threshold
            // that much earlier. For example, 10 days left gives purple and 30 days left gives
            // blue.
            if (validUntil < System.currentTimeMillis())
                c = colorRed;
            else if (validUntil + -1702967296L < System.currentTimeMillis())
                c = colorPurple;

            builder.append(PreferenceHelper.createFormattedText(getContext(),
                "\n" + getContext().getString(R.string.Validity) + "\t" +
                    Utils.getDatetimeAsString(validUntil),
                c));
        }
        catch(IOException e) {
            // The catches run from the specific key and certificate errors down to the general
            // one, so each known failure gets its own message; only the general case appends the
            // exception text.
            String s = getContext().getString(R.string.Could_not_display_certificate_details);
            builder.append(
                PreferenceHelper.createFormattedText(getContext(), s, colorRed));
        }
        catch (KeyStoreException e) {
            String s = getContext().getString(R.string.Key_store_exception);
            builder.append(
                PreferenceHelper.createFormattedText(getContext(), s, colorRed));
        }
        catch (CertificateException e) {
            String s = getContext().getString(R.string.Certificate_exception);
            builder.append(
                PreferenceHelper.createFormattedText(getContext(), s, colorRed));
        }
        catch (NoSuchAlgorithmException e) {
            String s = getContext().getString(R.string.No_such_algorithm_exception);
            builder.append(
                PreferenceHelper.createFormattedText(getContext(), s, colorRed));
        }
        catch (Exception e) {
            String s = getContext().getString(R.string.Error_occured_) + e.getMessage();
            builder.append(
                PreferenceHelper.createFormattedText(getContext(), s, colorRed));
        }

        // On success the builder holds four lines; the separating newlines are part of each
        // appended text.
        return builder;
    }

    /**
     * After a screen rotation the FragmentManager recreates the file dialog without a listener.
     * Finding it by TAG_FRAGMENT and setting this as listener again lets the selection still reach
     * onFileSelected; any error, such as a context that is not an Activity, is ignored.
     */
    @Override
    protected void onAttachedToActivity() {
        super.onAttachedToActivity();

        try {
            // pripojit dialog (pokud existuje)... kvuli otoceni obrazovky
            DialogFragmentSelectFile dialog = (DialogFragmentSelectFile) ((Activity) getContext()).getFragmentManager()
                .findFragmentByTag(TAG_FRAGMENT);
            if (dialog != null)
                dialog.setListener(this);
        }
        catch(Exception e) {}
    }

    @Override
    protected void onBindView(View view) {
        // The cached summary is used, so the stored data is not parsed again on every bind.
        setSummary(summary);
        super.onBindView(view);
    }


    @Override
    protected void onClick() {
        super.onClick();

        // Without storage permission the click stops here; the helper gets request code 13 and the
        // user must click again after granting it.
        if (!PreferenceHelper.isStoragePermissionsGranted((Activity) getContext(), 13))
            return;

        // If the CHDU is not initialized, an info dialog is shown instead of the file picker.
        if (!Chdu.getInstance().isInitialized())
            DialogFragmentOk.newInstance("",
                getContext().getString(R.string.Connect_CHDU_)).show(
                ((Activity) getContext()).getFragmentManager(), "dialogOk");

        else {
            // show select file dialog and handle the result (onFileSelected)
            DialogFragmentSelectFile selectFileDialog = DialogFragmentSelectFile.newInstance(
                Environment.getExternalStorageDirectory() + "/", mask, false);
            // The listener is set before showing; onAttachedToActivity sets it again if the dialog
            // is recreated.
            selectFileDialog.setListener(this);
            selectFileDialog.show(((Activity) getContext()).getFragmentManager(), TAG_FRAGMENT);
        }
    }

    @Override
    public void onFileSelected(String path) {
        try {
            // The CHDU state is checked again at selection time, independently of the check in
            // onClick.
            if (!Chdu.getInstance().isInitialized())
                DialogFragmentOk.newInstance(getContext().getString(R.string.Error),
                    getContext().getString(R.string.CHDU_is_not_connected_)).show(
                    ((Activity) getContext()).getFragmentManager(), "dialogOk");

            else {
                // The whole file is read into memory and decoded with the platform default
                // charset.
                byte[] bytes = Utils.convertStreamToByteArray(new FileInputStream(path));
                String s = new String(bytes);
                boolean ok = false;
                // Validation: the text is parsed with a null password and getData() is touched.
                // Any exception, including null data, leaves ok false and the file is rejected.
                try {
                    // test it is xml with auth data
                    AuthData idata = new AuthData(s, null);
                    idata.getData().length();
                    ok = true;
                } catch (Exception e) {
                }

                if (ok) {
                    // Only validated XML is written to the CHDU; a null file name means the write
                    // failed, and nothing is persisted in that case.
                    String fileNameOnCHDU = Chdu.getInstance().writeFile(
                        (byte) 4, s.getBytes());
                    if (fileNameOnCHDU != null) {
                        // The name and the XML are stored before createSummary runs because it
                        // reads both back from shared preferences; apply() makes the new value
                        // visible in memory at once.
                        persistString(fileNameOnCHDU);
                        PreferenceManager.getDefaultSharedPreferences(getContext())
                            .edit().putString(KEY_DATA_AUTH, s).apply();
                        summary = createSummary();
                        setSummary(summary);
                    }
                    else
                        DialogFragmentOk.newInstance(getContext().getString(R.string.Error),
                            getContext().getString(R.string.Cannot_write_to_CDHU_)).show(
                            ((Activity) getContext()).getFragmentManager(), "dialogOk");
                } else
                    DialogFragmentOk.newInstance(getContext().getString(R.string.Error),
                        getContext().getString(R.string.Selected_file_does_not_contain_authentication_data)).show(
                        ((Activity) getContext()).getFragmentManager(), "dialogOk");
            }
        }
        catch(Exception e) {
            // File read and CHDU errors are logged and reported in a dialog.
            e.printStackTrace();
            DialogFragmentOk.newInstance(getContext().getString(R.string.Error),
                getContext().getString(R.string.Error_occured_) + e.getMessage()).show(
                ((Activity) getContext()).getFragmentManager(), "dialogOk");
        }
    }
}
