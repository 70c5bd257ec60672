/*
 * Settings row that, when clicked with storage permission granted, writes a backup file on a
 * background task and then reports the outcome in a dialog. When the XML attribute type is "all",
 * exportAll builds a zip holding the settings as XML plus receipts and items as JSON; any other
 * value writes only the settings XML. export picks the branch and turns the 0 or 1 result code
 * into a message, adding Utils.lastError on failure. exportAll is static, so the Gmail export
 * reuses it with its own target directory.
 */
package cz.calnora.preference;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import cz.calnora.DialogFragmentOk;
import cz.calnora.Utils;
import cz.calnora.eet.babisjevul.Configuration;
import cz.calnora.eet.babisjevul.DataHelper;
import cz.calnora.eet.babisjevul.EetDb;
import cz.calnora.eet.babisjevul.Item;
import cz.calnora.eet.babisjevul.Receipt;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ExportPreference extends Preference {

    private static final String MOBILECITYNS = "http://calnora.cz";
    private String type;
    private String namePrefix;
    private String keyStoragePath;

    public ExportPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // getAttributeValue returns null for an attribute missing from the custom namespace, so a
        // preference without type falls into the settings-only branch.
        keyStoragePath = attrs.getAttributeValue(MOBILECITYNS, "keyStoragePath");
        namePrefix = attrs.getAttributeValue(MOBILECITYNS, "namePrefix");
        type = attrs.getAttributeValue(MOBILECITYNS, "type");
    }

    private String export() {
        String dirPath = Configuration.getStoragePath(getContext(), false);
        String name;
        int res;
        // zip
        if ("all".equals(type)) {
            // The timestamp keeps successive backups from sharing a file name; the same base name
            // goes to the writer and is then replaced by its display form for the message.
            name = namePrefix + "_" + Utils.getFileTimestamp();
            res = exportAll(getContext(), dirPath, name);
            name = Utils.getDisplayName(dirPath, name, Utils.MIME_ZIP);
        } else { // xml
            name = namePrefix + "_" + Utils.getFileTimestamp();
            res = exportPreferences(getContext(), dirPath, name);
            name = Utils.getDisplayName(dirPath, name, Utils.MIME_XML);
        }
        // Only 0 counts as success; on failure the text ends with the message that exportAll or
        // Utils.saveFile left in Utils.lastError.
        return res == 0 ? "Soubor se úspěšně vytvořil\n" + name : "Nastala chyba při vytváření souboru\n" + name + "\n\n" + Utils.lastError;
    }

    /*
        all data do zipu
     */
    public static int exportAll(Context context, String dirPath, String name) {
        // zip for all data & settings
        int res = 0;
        try {
            OutputStream stream = Utils.openFile(context, dirPath, name, Utils.MIME_ZIP);

            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(stream);
            ZipOutputStream zos = new ZipOutputStream(bufferedOutputStream);

            // nastavení, xml
            String xmlAsString = PreferenceHelper.getXmlByPreferences(PreferenceManager.getDefaultSharedPreferences(context));
            zos.putNextEntry(new ZipEntry("nastaveni.xml"));
            zos.setComment("Nastavení aplikace.");
            zos.write(xmlAsString.getBytes());
            zos.closeEntry();

            // uctenky, json
            ArrayList<Receipt> receipts = new ArrayList<>();
            (new EetDb()).getReceiptsWithItems(context, receipts, null, 0L, Long.MAX_VALUE, null);
            String receiptsAsString = DataHelper.getReceiptsAsJsonString(receipts);
            zos.putNextEntry(new ZipEntry("uctenky.json"));
            zos.setComment("Účtenky.");
            zos.write(receiptsAsString.getBytes());
            zos.closeEntry();

            // zbozi, json
            List<Item> items = (new EetDb()).getItemsByType(context, 2);
            // Items of type 2 come first and type 1 items are appended to the same list, so the
            // list returned by getItemsByType must accept additions.
            items.addAll((new EetDb()).getItemsByType(context, 1));
            String itemsAsString = DataHelper.getItemsAsJsonString(items);
            zos.putNextEntry(new ZipEntry("zbozi.json"));
            zos.setComment("Zboží včetně kategorií.");
            zos.write(itemsAsString.getBytes());
            zos.closeEntry();

            // Closing the zip stream writes the archive's central directory and flushes the
            // buffered stream; without it the file would not open as a zip.
            zos.close();

        } catch (Exception e) {
            System.out.println(e.getMessage());
            Utils.lastError = e.getMessage();
            res = 1;
        }
        return res;
    }

    private int exportPreferences(Context context, String dirPath, String name) {
        String xmlAsString = PreferenceHelper.getXmlByPreferences(PreferenceManager.getDefaultSharedPreferences(getContext()));
        return Utils.saveFile(context, dirPath, name, Utils.MIME_XML, xmlAsString);
    }

    private class ExportTask extends AsyncTask<String, Integer, String> {

        private ProgressDialog dialog;

        /**
         * Runs off the UI thread, so the database and file work in export() does not block the
         * screen; its text is handed to onPostExecute.
         */
        @Override
        protected String doInBackground(String... sUrl) {
            return export();
        }

        @Override
        protected void onPostExecute(String text) {
            // The progress dialog from onPreExecute is closed before the result dialog is shown;
            // the cast below requires the preference to live in an Activity context.
            dialog.dismiss();

            DialogFragmentOk dlg = DialogFragmentOk.newInstance(
                    "all".equals(type) ? "Kompletní záloha" : "Záloha nastavení",
                    text
            );
            dlg.show(((Activity) getContext()).getFragmentManager(), "dialogOk");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog = new ProgressDialog(getContext());
            // Not cancelable, so the user cannot dismiss the progress dialog while the export is
            // still running.
            dialog.setCancelable(false);
            dialog.setMessage("Probíhá...");
            dialog.show();
        }
    }

    @Override
    protected void onClick() {
        super.onClick();

        // When the permission check returns false, nothing is exported on this click.
        if(!PreferenceHelper.isStoragePermissionsGranted((Activity) getContext(), 13)) {
            return;
        }

        ExportTask task = new ExportTask();
        task.execute();
    }
}
