/*
 * Shows which eKasa license features are active and refreshes the license when clicked.
 * createSummary decodes the persisted license string, along with the cash register code, CHDU
 * label and hardware id, into a feature list coloured light blue. A click starts LicenseTask:
 * onPreExecute locks the screen orientation and shows a progress dialog, doInBackground checks the
 * CHDU, loads and persists the license and rebuilds the summary, and onPostExecute applies the
 * summary, swaps the progress dialog for the result dialog and unlocks the orientation.
 */
package cz.calnora.preference;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.os.AsyncTask;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;

import cz.calnora.DialogFragmentOk;
import cz.calnora.DialogFragmentProgress;
import cz.calnora.Utils;
import cz.calnora.eet.babisjevul.Configuration;
import cz.calnora.eet.babisjevul.EkasaLicense;

import org.json.JSONObject;

import sk.meldelor.ekasa.chdu.Chdu;
import sk.meldelor.ekasa.datamessages.IdentityData;

public class EkasaLicensePreference extends Preference {

    private CharSequence summary;

    public EkasaLicensePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        try {
            summary = createSummary();
        }
        catch(Exception e) {
        }
    }

    private CharSequence createSummary() {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // sLicense is the persisted license text, or an empty string before any license has been
        // loaded.
        String sLicense = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(getKey(), "");
        String cashdeskCode = null;
        String chduLabel = null;
        String hardwareId = null;

        // If the identity data or configuration cannot be read, the remaining values stay null and
        // are still passed to EkasaLicense.
        try {
            String certIdentity = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("xmlIdentity", "");
            IdentityData id = new IdentityData(certIdentity);

            cashdeskCode = id.getCashRegisterCode();
            chduLabel = Configuration.getChduLabel(getContext());
            hardwareId = Configuration.getLicenseCode(getContext());
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        EkasaLicense license = new EkasaLicense(sLicense, cashdeskCode, chduLabel, hardwareId);
        String sFeatures = "";
        String summary  = "Aktivní licence: ";

        // Entry i stands for bit i-1 of the level; entry 0 is used only when the level is 0, and
        // empty entries are bits that add nothing to the text.
        final String[] FEATURES = new String[] {
            "žádná", "základní", "SumUp", "REST API", "", "", "", "", "",
            "CommTax2", "", "", "", "CHDÚ Swissbit", "Internal CHDÚ", "BT+USB printer"
        };


        int level = license.info.level;
        // Level 2 is treated as 3, so it shows both "základní" and "SumUp".
        if (level == 2)
            level = 3;

        // detect licence level
        if (level == 0)
            sFeatures = FEATURES[0];
        else {
            int bit = 1;
            // bit doubles on each pass. For example, level 5 (binary 101) matches i=1 and i=3,
            // giving "základní, REST API".
            for (int i = 1; i < FEATURES.length; i++, bit = bit << 1) {
                if ((level & bit) > 0) {
                    if (!FEATURES[i].isEmpty())
                        sFeatures += (sFeatures.isEmpty() ? "" : ", ") + FEATURES[i];
                }
            }
        }
        summary += sFeatures + ".";


        builder.append("Klikněte pro aktualizaci...\n\n");
        // Only the feature line is coloured light blue; the click hint above it keeps the default
        // colour.
        SpannableString spannable = new SpannableString(summary);
        spannable.setSpan(new ForegroundColorSpan(0xff03a9f4), 0, spannable.length(), 0);
        builder.append(spannable);


        return builder;
    }

    @Override
    protected void onBindView(View view) {
        setSummary(summary);
        super.onBindView(view);
    }


    @Override
    protected void onClick() {
        super.onClick();
        // A new task is made on each click because an AsyncTask can run only once.
        LicenseTask task = new LicenseTask();
        task.execute();
    }

    private class LicenseTask extends AsyncTask<String, Integer, String> {
        private static final String TAG_FRAGMENT = "dialogProgress";

        @Override
        protected String doInBackground(String... prms) {
            String result = null;
            try {
                // Throwing here sends the CHDU message through the catch, so it ends up in the
                // result dialog.
                if (!Chdu.getInstance().isInitialized())
                    throw new Exception("CHDÚ není připojené.");
                String s = EkasaLicense.loadLicense(getContext());
                // The license is persisted before createSummary because createSummary reads it
                // back from shared preferences under getKey().
                persistString(s);
                summary = createSummary();
                // If the response has no "message" field, the error text is shown, although the
                // license has already been persisted.
                result = new JSONObject(s).getString("message");
            }
            catch(Exception e) {
                result = "Nastala chyba. Licenci nelze ověřit.\n\n" + e.getMessage();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // The summary rebuilt in the background is applied here, on the UI thread.
            setSummary(summary);

            // remove progress dialog a display of result dialog
            FragmentManager fm = ((Activity) getContext()).getFragmentManager();
            DialogFragmentProgress dialog = (DialogFragmentProgress) fm.findFragmentByTag(TAG_FRAGMENT);
            // commitAllowingStateLoss lets the progress dialog be removed even after the activity
            // has saved its state.
            fm.beginTransaction().remove(dialog).commitAllowingStateLoss();

            try {
                DialogFragmentOk.newInstance("Licence", result).show(fm, "dialogOk");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The orientation lock set in onPreExecute is released only after the dialogs have
            // been handled.
            Utils.unlockScreenOrientation((Activity) getContext());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The orientation stays locked while the task runs and is unlocked in onPostExecute.
            Utils.lockScreenOrientation((Activity) getContext());

            FragmentManager fm = ((Activity) getContext()).getFragmentManager();
            DialogFragmentProgress dialogProgress = DialogFragmentProgress.newInstance(
                "Probíhá komunikace s axis-distribution.eu...");
            dialogProgress.show(fm, TAG_FRAGMENT);
        }
    }
}
