/*
 * Settings row that e-mails a backup through Gmail after Utils.checkGmailPermissions passes.
 * GmailTask locks the screen orientation and shows a tagged progress fragment, then in the
 * background writes the backup into the app's private files directory, either as a zip from
 * ExportPreference.exportAll when type is "all" or as the settings XML otherwise, and sends it as
 * an attachment using one address for both ends. The attachment file is then deleted, and
 * onPostExecute removes the progress fragment, shows a message for result code 0, 1 or 2 and
 * unlocks the orientation. The fields subject, errorMessage and attachmentFilename carry state
 * from the background step to the result step.
 */
package cz.calnora.preference;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import cz.calnora.DialogFragmentOk;
import cz.calnora.DialogFragmentProgress;
import cz.calnora.Utils;
import cz.calnora.eet.babisjevul.Configuration;
import cz.calnora.email.GoogleMail;

import java.io.File;
import java.io.IOException;

import javax.mail.MessagingException;

public class ExportToGmailPreference extends Preference {

    private static final String MOBILECITYNS = "http://calnora.cz";
    private String type;
    private String namePrefix;

    public ExportToGmailPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        namePrefix = attrs.getAttributeValue(MOBILECITYNS, "namePrefix");
        type = attrs.getAttributeValue(MOBILECITYNS, "type");
    }

    @Override
    protected void onClick() {
        super.onClick();

        if(!Utils.checkGmailPermissions(getContext(), 13)) {
            return;
        }

        GmailTask task = new GmailTask();
        task.execute();
    }

    private class GmailTask extends AsyncTask<String, Integer, Integer> {

        private static final String TAG_FRAGMENT = "dialogProgress";
        private String attachmentFilename;
        private String subject;
        private String errorMessage;

        private void exportToGmail() throws IOException, MessagingException {
            String accountId = GoogleSignIn.getLastSignedInAccount(getContext()).getEmail();
            // The trailing slash lets dirPath + name + ext form the full attachment path further
            // down.
            String dirPath = getContext().getFilesDir() + "/";

            subject = namePrefix + Utils.getDatetimeAsFixedString(System.currentTimeMillis());
            // When the signed-in Google account has no e-mail, the address from Configuration is
            // used instead.
            String email = accountId != null ? accountId : Configuration.getEmail(getContext());

            String name;
            String body;
            String ext;
            int res;
            // zip
            if ("all".equals(type)) {
                // The complete backup puts a dot before the timestamp, the settings file an
                // underscore; the extension is added only when the attachment path is built.
                name = "kompletni_zaloha." + Utils.getFileTimestamp();
                res = ExportPreference.exportAll(getContext(), dirPath, name);
                body = "Účtenky, zboží, nastavení.";
                ext = ".zip";
            } else { // xml
                name = "nastaveni_"    + Utils.getFileTimestamp();
                String xmlAsString = PreferenceHelper.getXmlByPreferences(PreferenceManager.getDefaultSharedPreferences(getContext()));
                res = Utils.saveFile(getContext(), dirPath, name, Utils.MIME_XML, xmlAsString);
                body = "Nastavení.";
                ext = ".xml";
            }
            // A failed write becomes an IOException carrying Utils.lastError, so doInBackground
            // reports it as code 2 with that message.
            if (res != 0) {
                throw new IOException(Utils.lastError);
            }

            // Set only after the file was written successfully, so the cleanup in doInBackground
            // has nothing to delete when the export failed earlier.
            attachmentFilename = dirPath + name + ext;
            GoogleMail googleMail = new GoogleMail();
            googleMail.init(getContext(), email);
            // The same address is passed for both address arguments.
            googleMail.sendMessageAsText( email, email, subject, body, attachmentFilename );
        }

        @Override
        protected Integer doInBackground(String... sUrl) {
            int res;
            try {
                exportToGmail();
                res = 0;
            } catch (UserRecoverableAuthIOException userAuthEx) {
                Intent recoverIntent = userAuthEx.getIntent();
                getContext().startActivity(recoverIntent);
                res = 1;
            } catch (Exception e) {
                e.printStackTrace();
                errorMessage = Utils.getExceptionMessage(e);
                res = 2;
            }

            // remove the attachment file after sending
            if(attachmentFilename != null) {
                new File(attachmentFilename).delete();
            }

            return res;
        }

        @Override
        protected void onPostExecute(Integer res) {
            FragmentManager fm = ((Activity) getContext()).getFragmentManager();
            DialogFragmentProgress dlgProgress = (DialogFragmentProgress) fm.findFragmentByTag(TAG_FRAGMENT);
            // commitAllowingStateLoss lets the removal go through even if the activity has already
            // saved its state.
            fm.beginTransaction().remove(dlgProgress).commitAllowingStateLoss();

            String text;
            switch (res) {
                case 0:
                    text = "Odeslána na Gmail jako:\n" + subject;
                    break;
                case 1:
                    text = "Nebyla odeslána kvůli chybějícímu oprávnění. Pokud je nyní oprávnění povolené, zkuste akci znovu.";
                    break;
                default:
                    text = "Nastala chyba při ukládání souboru " + subject + "\n\n" + errorMessage;
            }

            // Any error while showing the result is swallowed so that the orientation is still
            // unlocked below.
            try {
                DialogFragmentOk dlg = DialogFragmentOk.newInstance(
                        "Záloha nastavení",
                        text
                );
                dlg.show(fm, "dialogOk");
            } catch (Exception ex) {
                // ignored
            }

            Utils.unlockScreenOrientation((Activity)getContext());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Locking keeps a rotation from recreating the activity while the task still uses this
            // context; onPostExecute unlocks it.
            Utils.lockScreenOrientation((Activity) getContext());

            FragmentManager fm = ((Activity) getContext()).getFragmentManager();
            DialogFragmentProgress dlgProgress = DialogFragmentProgress.newInstance("Probíhá komunikace s Gmailem...");
            // Shown under TAG_FRAGMENT so onPostExecute can find and remove it.
            dlgProgress.show(fm, TAG_FRAGMENT);
        }
    }
}
