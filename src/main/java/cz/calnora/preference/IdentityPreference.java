/*
 * Settings row that loads identification data from an XML file into the Chdu device and summarizes
 * it. Four shared preferences are involved: the file id returned by Chdu under the preference key,
 * the identity XML under KEY_DATA_IDENTITY, the auth XML under KEY_DATA_AUTH and its password
 * under the key named by the keyCertPass attribute. createSummary reads them in the constructor
 * and again after a new file is written, caching the text in summary for onBindView. A click needs
 * storage permission and an initialized Chdu and opens a picker limited to *.xml; onFileSelected
 * validates the file, writes it to Chdu, stores the id and XML, then rebuilds the summary.
 */
package cz.calnora.preference;

import android.app.Activity;
import android.app.FragmentManager;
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

import sk.meldelor.ekasa.chdu.Chdu;
import sk.meldelor.ekasa.datamessages.AuthData;
import sk.meldelor.ekasa.datamessages.IdentityData;

public class IdentityPreference extends Preference implements DialogFragmentSelectFile.OnFileSelectedListener {

    private static final String MOBILECITYNS = "http://calnora.cz";
    private static final String TAG_FRAGMENT = "dialogSelectFile";
    public static final String KEY_DATA_IDENTITY = "xmlIdentity";
    private static final String KEY_DATA_AUTH = "xmlAuth";
    private String keyCertPass;
    /**
     * Cached summary text; it is rebuilt only by the constructor and onFileSelected, not on each
     * bind.
     */
    private CharSequence summary;
    private String mask = "*.xml";

    public IdentityPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        keyCertPass = attrs.getAttributeValue(MOBILECITYNS, "keyCertPass");

        // getKey already holds the key set from XML by the superclass constructor; if building
        // fails here, summary stays null and the row shows no summary.
        try {
            summary = createSummary();
        } catch (Exception e) {
            // ignored
        }
    }

    private CharSequence createSummary() {
        SpannableStringBuilder text = new SpannableStringBuilder();

        try {
            String cduFileId = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(getKey(), "");
            String xmlIdentity = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(KEY_DATA_IDENTITY, "");
            String xmlAuth = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(KEY_DATA_AUTH, "");
            String pass = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(keyCertPass, "");

            // Without both a stored file id and identity XML, only a prompt to pick the file is
            // shown, using -769226, the value the method also uses for mismatches and errors.
            if(cduFileId.isEmpty() || xmlIdentity.isEmpty()) {
                text.append(PreferenceHelper.createFormattedText(getContext(), getContext().getString(R.string.Select_XML_file_with_identification_data_), -769226));
                return text;
            }

            // dataIdentity
            IdentityData identityData = new IdentityData(xmlIdentity);
            String dic = identityData.getDic();
            String ico = identityData.getIco();
            String icdph = identityData.getIcDph();
            String cashDeskCode = identityData.getCashRegisterCode();
            String company = identityData.getCorporateBodyFullName();

            // The address line is postal code then municipality; the street goes on its own line
            // above it.
            String address = identityData.getPhysicalAddress().getPostalCode() + " " + identityData.getPhysicalAddress().getMunicipality();
            String street = identityData.getPhysicalAddress().getStreetNameWithNumbers();

            // dataAuth
            String dicAuth = null;
            String cashDeskCodeAuth = null;
            // Auth data serves only as a cross-check; if it cannot be read, both auth values stay
            // null and the identity values are shown as matching.
            try {
                AuthData dataAuth = new AuthData(xmlAuth, pass);
                dicAuth = dataAuth.getDic();
                cashDeskCodeAuth = dataAuth.getCashRegisterCode();
            } catch (Exception e) {
                // auth data could not be read, skip the comparison
            }

            // The DIC gets -16537100 when there is no auth value or it equals the identity DIC,
            // and -769226 when they differ; the cash desk line below follows the same rule.
            text.append(PreferenceHelper.createFormattedText(getContext(), getContext().getString(R.string.DIC) + "\t" + dic, dicAuth == null || dicAuth.equals(dic) ? -16537100 : -769226));

            // The ICO and IC DPH lines appear only when the identity XML provides them.
            if(ico != null) {
                text.append(PreferenceHelper.createFormattedText(getContext(), "\n" + getContext().getString(R.string.ICO) + "\t" + ico, -16537100));
            }

            if(icdph != null) {
                text.append(PreferenceHelper.createFormattedText(getContext(), "\n" + getContext().getString(R.string.IC_DPH) + "\t" + icdph, -16537100));
            }
            text.append(PreferenceHelper.createFormattedText(getContext(), "\n" + getContext().getString(R.string.Cashdesk) + "\t" + cashDeskCode, cashDeskCodeAuth == null || cashDeskCodeAuth.equals(cashDeskCode) ? -16537100 : -769226));
            text.append(PreferenceHelper.createFormattedText(getContext(), "\n" + getContext().getString(R.string.Company) + "\t" + company, -16537100));
            // The fixed spaces in front of the tab line the street and address up under the
            // company value.
            text.append(PreferenceHelper.createFormattedText(getContext(), "\n           \t" + street, -16537100));
            text.append(PreferenceHelper.createFormattedText(getContext(), "\n           \t" + address, -16537100));

            // store whether the identity has an IC DPH
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("isTaxable", icdph != null).apply();

        } catch (Exception e) {
            // Lines already appended stay in the text and the error message is added after them.
            String msg = getContext().getString(R.string.Error_occured_) + e.getMessage();
            text.append(PreferenceHelper.createFormattedText(getContext(), msg, -769226));
        }

        return text;
    }

    @Override
    protected void onAttachedToActivity() {
        super.onAttachedToActivity();

        try {
            // The dialog may already exist (e.g. after screen rotation), reattach the listener
            FragmentManager fm = ((Activity) getContext()).getFragmentManager();
            DialogFragmentSelectFile dlg = (DialogFragmentSelectFile) fm.findFragmentByTag(TAG_FRAGMENT);
            if (dlg != null) {
                dlg.setListener(this);
            }
        } catch (Exception e) {
            // ignored
        }
    }

    @Override
    protected void onBindView(View view) {
        // Uses the cached text, so identity or auth changes made elsewhere show only after the
        // next file selection or in a new instance.
        setSummary(summary);
        super.onBindView(view);
    }

    @Override
    protected void onClick() {
        super.onClick();

        if(!PreferenceHelper.isStoragePermissionsGranted((Activity) getContext(), 13)) {
            return;
        }

        // Without an initialized Chdu the picker is not offered and a message asks for the
        // connection first.
        if(!Chdu.getInstance().isInitialized()) {
            DialogFragmentOk dlg = DialogFragmentOk.newInstance(
                    "",
                    getContext().getString(R.string.Connect_CHDU_)
            );
            dlg.show(((Activity)getContext()).getFragmentManager(), "dialogOk");
        } else {
            DialogFragmentSelectFile dlg = DialogFragmentSelectFile.newInstance(Environment.getExternalStorageDirectory() + "/", mask, false);
            dlg.setListener(this);
            // This tag equals TAG_FRAGMENT, which onAttachedToActivity uses to reattach the
            // listener.
            dlg.show(((Activity) getContext()).getFragmentManager(), "dialogSelectFile");
        }

    }

    @Override
    public void onFileSelected(String file) {
        try {
            // Checked again because the file is chosen some time after the click, when Chdu may no
            // longer be initialized.
            if(!Chdu.getInstance().isInitialized()) {
                DialogFragmentOk dlg = DialogFragmentOk.newInstance(
                        getContext().getString(R.string.Error),
                        getContext().getString(R.string.CHDU_is_not_connected_)
                );
                dlg.show(((Activity) getContext()).getFragmentManager(), "dialogOk");
            } else {

                FileInputStream in = new FileInputStream(file);
                // The whole file is read into memory and turned into a string before validation.
                byte[] buf = Utils.convertStreamToByteArray(in);
                String xmlData = new String(buf);

                // test file as IdentityData
                boolean isOk = true;
                // The file counts as identity data only if it parses and has a cash register code;
                // a null code makes length() throw, which rejects the file.
                try {
                    IdentityData identityData = new IdentityData(xmlData);
                    String cashDeskCode = identityData.getCashRegisterCode();
                    cashDeskCode.length();
                } catch (Exception e) {
                    isOk = false;
                }

                if(isOk) {
                    // write to cdhu
                    String newFileId = Chdu.getInstance().writeFile((byte) 5, xmlData.getBytes());
                    if(newFileId != null) {
                        // The id and the XML are both stored before createSummary runs, because it
                        // reads them back from the shared preferences.
                        persistString(newFileId);

                        // store file content
                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString(KEY_DATA_IDENTITY, xmlData).apply();

                        summary = createSummary();
                        setSummary(summary);
                    } else {
                        DialogFragmentOk dlg = DialogFragmentOk.newInstance(
                                getContext().getString(R.string.Error),
                                getContext().getString(R.string.Cannot_write_to_CDHU_)
                        );
                        dlg.show(((Activity) getContext()).getFragmentManager(), "dialogOk");
                    }
                } else {
                    DialogFragmentOk dlg = DialogFragmentOk.newInstance(
                            getContext().getString(R.string.Error),
                            getContext().getString(R.string.Selected_file_does_not_contain_identification_data)
                    );
                    dlg.show(((Activity) getContext()).getFragmentManager(), "dialogOk");
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
