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
import android.text.style.TabStopSpan;
import android.util.AttributeSet;
import android.view.View;

import cz.calnora.DialogFragmentOk;
import cz.calnora.DialogFragmentProgress;
import cz.calnora.EetUtil;
import cz.calnora.Utils;
import cz.calnora.eet.babisjevul.License;
import cz.calnora.eet.babisjevul.ReceiptHelper;

/**
 * Show licence info stored in preferences.
 * This preference view contains activation, support, premium and last check dates.
 */
public class LicensePreference extends Preference {

    /**
     * Written in doInBackground on a worker thread and applied in onPostExecute.
     */
    private CharSequence summary;

    public LicensePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            summary = createSummary();
        } catch ( Exception ignored) {
        }
    }

    private CharSequence createSummary() {
        CharSequence summary;
        SpannableStringBuilder spanText = new SpannableStringBuilder();


        // Load licence info from preferences.
        String strLicence = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(getKey(), "");

        String dic = null;
        try {
            // If the certificate cannot be loaded, dic stays null and the licence is still parsed
            // with it.
            dic = EetUtil.getDic(ReceiptHelper.loadCertificate(getContext()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Parse licence.
        License licence = new License(strLicence, dic);

        // Create formated text for view.
        String s = "Licence je aktivní\t: " + licence.info.activeFromAsString + "\n" +
                "Technická podpora\t: " + licence.info.supportToAsString + "\n" +
                "Prémiové funkce  \t: " + licence.info.premiumToAsString + "\n" +
                "Poslední ověření \t: " + licence.info.lastCheckAsString;

        int color =  0xFF03A9F4;
        final float scale = getContext().getResources().getDisplayMetrics().densityDpi / 160.0F;
        // 132 dp in pixels: at 480 dpi the scale is 3, giving 396 px.
        int tabtarget = (int) (132 * scale);

        SpannableString ss = new SpannableString(s);
        ss.setSpan(new ForegroundColorSpan(color), 0, ss.length(), 0);
        ss.setSpan(new TabStopSpan.Standard(tabtarget), 0, ss.length(), 0);

        spanText.append(ss);
        summary = spanText;
        return summary;
    }

    /**
     * Display summary when the view is bound.
     */
    @Override
    protected void onBindView(View view) {
        setSummary(summary);
        super.onBindView(view);
    }

    /**
     * Get actual licence from licence address.
     *
     */
    @Override
    protected void onClick() {
        super.onClick();
        LicenseTask licenseTask = new LicenseTask();
        licenseTask.execute();
    }

    /**
     * Load Licence and show message if not success.
     * After all the licence has stored in preferences.
     */
    private class LicenseTask extends AsyncTask<String, Integer, Integer> {

        /**
         * onPreExecute shows the progress dialog under this tag and onPostExecute looks it up by
         * the same tag.
         */
        private static final String TAG_FRAGMENT = "dialogProgress";

        @Override
        protected Integer doInBackground(String... params) {
            // 0 means success, 1 a failure, and 9 a failure whose message mentions PKCS12, which
            // gets the certificate error text.
            int ret = 0;
            try {
                // Load from licence address.
                final String strLicence = License.loadLicense(getContext());
                // Save licence to preferences.
                persistString(strLicence);
                // Ceeate summary info.
                summary = createSummary();
            } catch (Exception e) {
                ret = 1;
                if (e.getMessage() != null && e.getMessage().contains("PKCS12")) {
                    ret = 9;
                }
            }
            return ret;
        }

        /**
         * After loading licence, refresh summary and show error dialog if is necessary.
         *
         * @param res Status of operation.
         */
        @Override
        protected void onPostExecute(Integer res) {
            // Refresh licence info.
            setSummary(summary);

            // Close dialog with progress
            android.app.FragmentManager fm = ((Activity) getContext()).getFragmentManager();
            DialogFragmentProgress dialogProgress = (DialogFragmentProgress) fm.findFragmentByTag(TAG_FRAGMENT);
            // commitAllowingStateLoss lets the dialog be removed even after the activity has saved
            // its state.
            fm.beginTransaction().remove(dialogProgress).commitAllowingStateLoss();


            // Show message about error.
            if (res != 0) {
                try {
                    String title = "Chyba komunikace";
                    if (res == 9) {
                        title = "Chyba certifikátu";
                    }
                    String msg = "Nastala chyba u kontroly certifikátu.";
                    if (res != 9) {
                        msg = "Nastala chyba u komunikace s licence-server.example.";
                    }
                    msg += " Licenci nelze ověřit";
                    DialogFragmentOk dialog = DialogFragmentOk.newInstance(title, msg);
                    fm = ((Activity) getContext()).getFragmentManager();
                    dialog.show(fm, "dialogOk");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Get orientation back.
            Utils.unlockScreenOrientation((Activity) getContext());
        }

        /**
         * Disable orientation and show progress before executing.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Lock scrreen for rotaton
            Utils.lockScreenOrientation((Activity) getContext());
            FragmentManager fm = ((Activity) getContext()).getFragmentManager();

            // Dialog with progress on communiction
            DialogFragmentProgress dialogProgress = DialogFragmentProgress.newInstance("Probíhá komunikace s licence-server.example...");
            dialogProgress.show(fm, TAG_FRAGMENT);
        }


    }
}
