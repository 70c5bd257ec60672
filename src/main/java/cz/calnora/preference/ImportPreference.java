package cz.calnora.preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import cz.calnora.DialogFragmentSelectFile;
import cz.calnora.Utils;
import cz.calnora.eet.babisjevul.Configuration;
import cz.calnora.eet.babisjevul.DataHelper;
import cz.calnora.eet.babisjevul.EetDb;
import cz.calnora.eet.babisjevul.Item;
import cz.calnora.eet.babisjevul.R;
import cz.calnora.eet.babisjevul.Receipt;
import cz.calnora.eet.babisjevul.TaskLongOperation;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Preference pro import komponent z SD karty.
 */
public class ImportPreference extends Preference implements DialogFragmentSelectFile.OnFileSelectedListener {

    /**
     * XML namespace of the custom attributes namePrefix and type that the constructor reads.
     */
    private static final String MOBILECITYNS = "http://calnora.cz";
    private static final String TAG_FRAGMENT = "dialogSelectFile";

    private String namePrefix;
    private String type;
    /**
     * Static, so the background import and onPostExecute share it. It is written by importAll or
     * importSettings and read afterwards to decide whether to show the dialog or recreate the
     * activity.
     */
    private static boolean isRefresh;

    /**
     * Settup preference
     * 1. Load namePrefix.
     * 2. Load type of data to import.
     *
     * @param context - Activity context
     * @param attrs - attrs from xml
     */
    public ImportPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Missing attributes come back as null. A type of "all" selects the ZIP import; any other
        // value, null included, selects the XML settings import.
        namePrefix = attrs.getAttributeValue(MOBILECITYNS, "namePrefix");
        type = attrs.getAttributeValue(MOBILECITYNS, "type");
    }

    /**
     * Import all data to application.
     * Data type: Settings(XML), Wares(json), Receipts(json)
     *
     * Every data type has own strategy:
     * - Import settings: Replace settings. Max counter numbers.
     * - Import waes: Delete old wares and insert
     * - Import Receipts: Replace receipts
     *
     * @param context   Activity context
     * @param zipFIleName   Input file of all data types in ZIP format
     * @return Report with complete information about import and how many items of data type bopy to app
     */
    public static String importAll(Context context, String zipFIleName) {
        // Never throws: any failure is returned as an error text, and isRefresh is set to false.
        String ret;
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(zipFIleName);
            final Enumeration<? extends ZipEntry> entries = zipFile.entries();

            // Records counters for report.
            int receiptsCount = 0;
            int itemsCount = 0;
            int prefCount = 0;

            // Read filas from zip and importe data.
            while (entries.hasMoreElements()) {
                // Entries are matched by exact name only, so files in subfolders or with other
                // names are read but ignored. If a name repeats, the last entry's count wins.
                final ZipEntry entry = entries.nextElement();
                final String fileName = entry.getName();
                String content;

                final InputStream zipInputStream = zipFile.getInputStream(entry);

                // Load file from zip.
                final StringBuilder fileContent = new StringBuilder(1024);
                // Each entry is read whole into memory. Every line, the last one included, ends
                // with "\n" whatever the original line endings were.
                final BufferedReader streamReader = new BufferedReader(new InputStreamReader(zipInputStream, "UTF8"));

                for (String line; (line = streamReader.readLine()) != null; ) {
                    fileContent.append(line).append("\n");
                }

                streamReader.close();
                content = fileContent.toString();

                switch (fileName) {
                    // Load settins to app.
                    case "nastaveni.xml":
                        // The report shows "OK" only when this returns 1.
                        prefCount = setPreferences(context, content);
                        break;

                    // Load receipts to app.
                    case "uctenky.json":
                        receiptsCount = setReceipts(context, content);
                        break;

                    // Load wares to app.
                    case "zbozi.json":
                        itemsCount = setWares(context, content);
                        break;
                }
            }
            // Close zip file.
            zipFile.close();

            // Create report.
            ret = "Obnoveno ze souboru " + zipFIleName + "\n\n" +
                    "Nastavení ............... " + (prefCount == 1 ? "OK" : "neobnoveno") + "\n" +
                    "Účtenky ................... " +receiptsCount + "\n" +
                    "Zboží a kategorie ... " + itemsCount;

            // Tells onPostExecute to show the report dialog, which exits the app on confirm.
            isRefresh = true;

        } catch (Exception e) {
            // Steps already done for earlier entries stay applied. For example, settings stay
            // imported when the receipts entry fails.
            ret = context.getString(R.string.Error_occured_) + "\n\n" + e.getMessage();
            isRefresh = false;
            // Closing the zip file also closes the stream of the entry being read.
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (Exception ignored) {
                }
            }
        }

        return ret;
    }

    /**
     * Import Settings in application.
     *
     * @param context Activity context
     * @param fileName Input file with settings.
     */
    private void importSettings(Context context, String fileName) {

        // Load file.
        String fileContent = Utils.loadFile(fileName);

        // An empty file leaves the settings untouched, and the activity is not recreated.
        if (fileContent.length() > 0) {
            // Save settings and refresh View.
            setPreferences(context, fileContent);
            isRefresh = true;
        } else {
            isRefresh = false;
        }
    }

    /**
     * Set file as XML into Shared preferences.
     *
     * @param context   Activity context
     * @param content   XML as string, that will parse to application.
     */
    private static int setPreferences(Context context, String content) {
        // Load actual numbers,because we want use maximu of old one and new one
        String numberPrev = Configuration.getNextReceiptNumber(context);
        // Both counters are read before the XML overwrites them, so the next receipt numbers never
        // go backwards. Example: a current value of "120" and an imported "100" keep 120.
        // Non-numeric values make parseInt throw NumberFormatException out of this method.
        String numberNoPrev = Configuration.getNextNoregReceiptNumber(context);

        // Set preferences from XML to shared preferences
        PreferenceHelper.setPreferencesByXml(PreferenceManager.getDefaultSharedPreferences(context), content);

        // Get number from shared preference. It is newly import numbers.
        String numberNew = Configuration.getNextReceiptNumber(context);

        // Restore numbers if old one are greather than new import numbers.
        if (Integer.parseInt(numberPrev) > Integer.parseInt(numberNew)) {
            Configuration.setNextReceiptNumber(context, numberPrev);
        }
        String numberNoNew = Configuration.getNextNoregReceiptNumber(context);
        if (Integer.parseInt(numberNoPrev) > Integer.parseInt(numberNoNew)) {
            Configuration.setNextNoregReceiptNumber(context, numberNoPrev);
        }

        // Always 1. importAll treats it as "settings restored".
        return 1;
    }

    /**
     * Import receipts to database.
     *
     * @param context       Activity context
     * @param content        Receipts same as JSON.
     *
     * @return  How many reecords has imported in receipts db.
     */
    private static int setReceipts(Context context, String content) {

        // Creates lis of receipts
        List<Receipt> listReceipts = new ArrayList<>();
        // Parse impoerted string content to list.
        DataHelper.setReceiptsByJsonString(content, listReceipts);


        // Do DB operation
        EetDb db = new EetDb();

        // Removes old receipts to replace all.
        db.deleteReceipts(context);
        // Items of type 0 are removed with the receipts; types 1 and 2 are left to setWares.
        // Parsing runs before these deletes, so if parsing throws, the old data stays.
        db.deleteItemsByType(context, 0);

        // Insert parsed receipts to database.
        db.insertListReceipts(context, listReceipts);

        // This is the number of parsed receipts, not a count confirmed by the database.
        return listReceipts.size();
    }

    /**
     * Import wares to application.
     *
     * @param context       Activity context
     * @param content       Wares under JSON format
     *
     * @return              How many of items (categories and wares) has inserted to db.
     */
    private static int setWares(Context context, String content) {

        // Wares and categories to add to db.
        List<Item> listItems = DataHelper.getItemsByJsonString(content);


        EetDb db = new EetDb();

        // Delete old related records
        db.deleteItemsByType(context, 1);
        // Types 1 and 2 are replaced as a whole; type 0 items are left alone.
        db.deleteItemsByType(context, 2);

        // Insert new records
        db.insertListItems(context, listItems);

        return listItems.size();
    }

    /**
     * Start import specific data.
     *
     * @param context   Activity context
     * @param fileName  Input file for data import.
     */
    private void startImportAll(Context context, String fileName) {

        // Exection asunc task.
        (new TaskLongOperation(context, R.string.Complete_backup) {
            /**
             * Data mporting in background task
             */
            @Override
            protected String doInBackground(String... params) {
                // Uses the preference's own context rather than the one captured by the task.
                return ImportPreference.importAll(ImportPreference.this.getContext(), fileName);
            }

            /**
             * Show report about imported data. Confirming the report closes the application.
             */
            @Override
            protected void onPostExecute(String result) {

                // Only a successful import shows the report dialog. Otherwise the error text goes
                // to the base handling.
                if (isRefresh) {
                    // Show rrport about impoet. Aftwhich close the application..
                    ImportPreference.DialogFragmentDone dialog = ImportPreference.DialogFragmentDone.newInstance(context.getString(R.string.Complete_backup), result, isRefresh);
                    // Requires the context to be an Activity.
                    FragmentManager fm = ((Activity) context).getFragmentManager();
                    dialog.show(fm, "dialog");
                } else {
                    super.onPostExecute(result);
                }
            }
        }).execute();
    }

    /**
     * Start import settings.
     *
     * @param context   Activity context
     * @param fileName  Input file for settings import.
     */
    private void startImportSettings(Context context, String fileName) {

        (new TaskLongOperation(context, R.string.Settings) {

            /**
             * Do background operation.
             */
            @Override
            protected String doInBackground(String... params) {
                importSettings(ImportPreference.this.getContext(), fileName);
                // The result is not used; isRefresh carries the outcome.
                return null;
            }

            /**
             * Refesh view after import.
             */
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // Recreating the activity makes the screen show the newly imported settings.
                if (isRefresh) {
                    ((Activity)context).recreate();
                }
            }
        }).execute();

    }

    /**
     * Catch attachet activity event.
     * - Reattach listener to the file list, if shown before app rotate.
     */
    @Override
    protected void onAttachedToActivity() {
        super.onAttachedToActivity();
        try {
            // After rotation the fragment manager restores the file dialog but not its listener,
            // so it is reattached here. Any exception, such as a context that is not an Activity,
            // is ignored.
            DialogFragmentSelectFile f = (DialogFragmentSelectFile) ((Activity) getContext()).getFragmentManager().findFragmentByTag(TAG_FRAGMENT);
            if (f != null) {
                f.setListener(this);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Open for choose file for import data.
     *
     */
    @Override
    protected void onClick() {
        super.onClick();

        // Check permission for read file.
        if (!PreferenceHelper.isStoragePermissionsGranted((Activity)getContext(), 13)) return;

        // Configuration for list file for import data.
        String filter;
        if ("all".equals(type)) {
            // Example: namePrefix "zaloha" gives "zaloha*.zip". A missing prefix is concatenated
            // as "null".
            filter = namePrefix + "*.zip";
        } else {
            filter = namePrefix + "*.xml";
        }

        // Show list of files .
        DialogFragmentSelectFile dialog = DialogFragmentSelectFile.newInstance(Environment.getExternalStorageDirectory() + "/", filter, false);
        dialog.setListener(this);
        FragmentManager fm = ((Activity) getContext()).getFragmentManager();
        dialog.show(fm, TAG_FRAGMENT);
    }

    /**
     * Execute selected import type.
     *
     * @param fileName Selected file
     */
    @Override
    public void onFileSelected(String fileName) {
        // Must use the same type test as onClick, so the chosen file matches the mask that was
        // offered.
        if ("all".equals(type)) {
            startImportAll(getContext(), fileName);
        } else {
            startImportSettings(getContext(), fileName);
        }
    }

    /**
     * Show report.
     */
    public static class DialogFragmentDone extends DialogFragment {

        /**
         * Values go through the Bundle so they survive recreation of the fragment.
         */
        public static DialogFragmentDone newInstance(String title, String message, boolean refresh) {
            DialogFragmentDone frag = new DialogFragmentDone();
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("message", message);
            args.putBoolean("isRefresh", refresh);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String title = getArguments().getString("title");
            String message = getArguments().getString("message");

            final boolean refresh = getArguments().getBoolean("isRefresh");

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (refresh) {
                        // Ends the process so the app starts again with the imported data. This
                        // only happens when refresh was passed as true.
                        System.exit(0);
                    }
                }
            };

            return new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("OK", listener)
                    .create();
        }

    }
}
