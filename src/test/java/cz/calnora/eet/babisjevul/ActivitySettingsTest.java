/*
 * Drives the settings screen through Robolectric the way a user would: each test opens it from the
 * main screen's menu, taps preference rows, fills dialogs or picks files, then checks what
 * Configuration, the preferences, the database or the Gmail mailbox hold afterwards. Setup brings
 * the servers up through TestServers, and teardown stops them after every test. Exports, imports
 * and the licence check finish in the background, so tests poll with waitFor while the main looper
 * runs. They detect the end by a dialog fragment appearing under a known tag, or by the activity
 * being replaced. Helpers read the current activity through settings() on every call because an
 * import recreates it.
 */
package cz.calnora.eet.babisjevul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

import com.google.api.services.gmail.model.Message;
import com.google.api.services.gmail.model.MessagePart;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import cz.calnora.FileInfo;
import servers.GmailStandIn;
import servers.StandInServers;

/** The settings screen opened from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class ActivitySettingsTest {

    private Application context;
    private SharedPreferences prefs;
    /**
     * Built in setup from the intent the main screen started; settings() reads the activity from
     * it each time.
     */
    private ActivityController<ActivitySettings> controller;

    @Before
    public void openFromMainScreen() throws Exception {
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Brings up the servers the screen talks to during the test; StandInServers.stop in
        // teardown closes them again.
        TestServers.up(context);
        // the licence is checked here by hand, not by the main screen's start
        prefs.edit().putBoolean("licenseAutoCheck", false).apply();
        // setup() takes the main screen through create, start and resume so its menu can be
        // clicked.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // Under Robolectric the menu click only records the started intent, so it is checked to
        // target ActivitySettings and then used to build the settings screen.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivitySettings.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(ActivitySettings.class, intent).setup();
    }

    @After
    public void stopServers() {
        // Runs even after a failed test, so one test's servers never carry over into the next.
        StandInServers.stop();
    }

    /** The screen shown now (an import recreates it). */
    private ActivitySettings settings() {
        // Not cached: an import recreates the activity, and tests compare the returned instance
        // with one saved earlier to see that it happened.
        return controller.get();
    }

    private static void idle() {
        // Runs every task posted to the main thread, so dialogs and preference updates are in
        // place before the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a background task, running the main looper meanwhile. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Gives up after 20 s; e.g. a task that never finishes costs about 400 polls of 50 ms plus
        // looper time before the final assert fails.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Results posted to the main thread are only delivered while the looper is idled here,
            // so without it the condition could never turn true.
            idle();
            Thread.sleep(50);
        }
        // One last idle delivers work posted just as the condition became true; the assert then
        // reports "timed out" if the 20 s ran out.
        idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** A tap on the preference's row in the settings list. */
    private Preference click(String key) {
        Preference preference = settings().findPreference(key);
        ListView list = settings().getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The adapter's items are the Preference objects themselves, so the row is found by
            // identity with the one looked up by key.
            if (adapter.getItem(i) == preference) {
                // Going through performItemClick with a freshly built row reaches the preference
                // the same way a real tap does, opening its dialog or toggling it.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                idle();
                return preference;
            }
        }
        // A key with no row on screen fails the test here instead of returning null to the caller.
        fail("no row for " + key);
        return null;
    }

    private void typeInto(String key, String text) {
        EditTextPreference preference = (EditTextPreference) click(key);
        // The text is set directly and OK is pressed; an EditTextPreference only stores the value
        // on the positive button, so without the click the old value would stay.
        preference.getEditText().setText(text);
        ((AlertDialog) preference.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Picks a file by name in the file dialog the preference opened. */
    private void pickFile(String name) {
        pick("dialogSelectFile", name);
    }

    private FileInfo pick(String tag, String name) {
        // Finds the chooser fragment by tag; the Gmail import list under dialogSelect uses the
        // same list layout, so this helper serves both.
        DialogFragment dialog = (DialogFragment) settings().getFragmentManager().findFragmentByTag(tag);
        assertNotNull(dialog);
        ListView list = dialog.getDialog().findViewById(R.id.listView_files);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            FileInfo file = (FileInfo) list.getAdapter().getItem(i);
            // Matches the FileInfo name exactly, so e.g. muj_certifikat.p12 is found only by its
            // full name.
            if (name.equals(file.name)) {
                // Passes a null view and uses the position as id; the chooser acts on the position
                // alone.
                list.performItemClick(null, i, i);
                idle();
                return file;
            }
        }
        fail("no file " + name);
        return null;
    }

    private static File storage() {
        return Environment.getExternalStorageDirectory();
    }

    private static File newestFile(String prefix, String suffix) {
        // Keeps the match with the latest modification time; >= lets a later entry win a tie, and
        // null comes back when nothing matches or the directory cannot be listed.
        File newest = null;
        File[] files = storage().listFiles();
        for (File f : files == null ? new File[0] : files) {
            if (f.getName().startsWith(prefix) && f.getName().endsWith(suffix)
                    && (newest == null || f.lastModified() >= newest.lastModified())) {
                newest = f;
            }
        }
        return newest;
    }

    private String okDialogMessage() {
        // The text of the one-button dialog is read from the fragment's arguments under "message",
        // not from the shown view.
        DialogFragment ok = (DialogFragment) settings().getFragmentManager().findFragmentByTag("dialogOk");
        assertNotNull(ok);
        return ok.getArguments().getString("message");
    }

    @Test
    public void changedSettingsAreReadByConfiguration() {
        // typeInto goes through the real dialog, so this checks both the value Configuration reads
        // and the summary the screen refreshes.
        typeInto("shopId", "42");
        assertEquals("42", Configuration.getShopId(context));
        assertEquals("42", settings().findPreference("shopId").getSummary().toString());

        assertFalse(Configuration.isConfirm(context));
        // A checkbox-style row flips on a single tap, with no dialog to confirm.
        click("confirm");
        assertTrue(Configuration.isConfirm(context));
    }

    /** The device's Google account chosen in the settings; Export to Gmail's first tap signs it in. */
    private void chooseAccountAndSignIn(String exportKey) {
        // The AccountManager shadow starts with no accounts, so a Google-type account is added for
        // the chooser to return.
        shadowOf(AccountManager.get(context)).addAccount(new Account("pokladna@gmail.com", "com.google"));
        click("gmailAccount");
        // The chooser is started for a result; the test answers it with the account name as the
        // system picker would.
        Intent chooser = shadowOf(settings()).getNextStartedActivityForResult().intent;
        shadowOf(settings()).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "pokladna@gmail.com"));
        assertEquals("pokladna@gmail.com", Configuration.getEmail(context));
        click(exportKey);
        // No result dialog yet, because this first tap only signs in.
        assertNull(settings().getFragmentManager().findFragmentByTag("dialogOk"));
    }

    /** The second tap sends: waits for the result and returns the message as it stands in the mailbox. */
    private Message exportToGmail(String exportKey, String subjectPrefix) throws Exception {
        click(exportKey);
        // dialogOk appears when sending ends, whether it succeeded or failed, so the message
        // prefix checked next tells which.
        waitFor(() -> settings().getFragmentManager().findFragmentByTag("dialogOk") != null);
        assertTrue(okDialogMessage(), okDialogMessage().startsWith("Odeslána na Gmail jako:\n" + subjectPrefix));
        List<Message> mailbox = GmailStandIn.mailbox("pokladna@gmail.com");
        // Exactly one message after a single send; it is both sent and received by the same
        // account, hence the SENT and INBOX labels checked by the caller.
        assertEquals(1, mailbox.size());
        return mailbox.get(0);
    }

    /** Import from Gmail lists the messages by subject and date; picks the one with that subject. */
    private void importFromGmail(String importKey, String subject) throws Exception {
        click(importKey);
        // Fetching the message list is awaited like an export, ending when the dialogSelect
        // fragment shows.
        waitFor(() -> settings().getFragmentManager().findFragmentByTag("dialogSelect") != null);
        FileInfo listed = pick("dialogSelect", subject);
        // The listed time must be within 60 s of now, e.g. a time of 0 would fail, so it is taken
        // from the message just sent.
        assertTrue(Math.abs(System.currentTimeMillis() - listed.time) < 60000);
    }

    @Test
    public void settingsExportedToGmailAreImportedBack() throws Exception {
        // Granted up front so the export is not held up by a permission request.
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        prefs.edit().putString("shopName", "Stánek U Lípy").apply();
        chooseAccountAndSignIn("exportSettingsGmail");
        Message sent = exportToGmail("exportSettingsGmail", "nastaveni_");
        assertTrue(sent.getLabelIds().containsAll(Arrays.asList("SENT", "INBOX")));
        // decodeData turns the Gmail body's base64url text back into bytes, read as UTF-8 so the
        // accented shop name matches.
        String xml = new String(sent.getPayload().getBody().decodeData(), StandardCharsets.UTF_8);
        assertTrue(xml, xml.startsWith("<?xml") && xml.contains("Stánek U Lípy"));

        // Changed after the export, so only the import can bring the old name back.
        prefs.edit().putString("shopName", "Jiný název").apply();
        ActivitySettings before = settings();
        // The subject is read back from the stored message, since it has more after the nastaveni_
        // prefix.
        importFromGmail("importSettingsGmail", TestServers.header(sent, "Subject"));
        // the screen is recreated with the imported settings
        waitFor(() -> settings() != before);
        assertEquals("Stánek U Lípy", Configuration.getShopName(context));
    }

    /** A receipt of 2 Rohlík for 6 Kč, with FIK "fik-1". */
    private void storeReceipt(EetDb db) {
        Receipt receipt = new Receipt();
        receipt.setItems(new ArrayList<>(Collections.singletonList(new Item("Rohlík", 2, 3, 15))));
        receipt.setSum(6);
        receipt.setNumber("1");
        receipt.setFik("fik-1");
        receipt.setDatetime();
        db.insertReceipt(context, receipt);
    }

    @Test
    public void fullBackupExportedToGmailBringsBackAReceipt() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EetDb db = new EetDb();
        storeReceipt(db);
        chooseAccountAndSignIn("exportAllGmail");
        Message sent = exportToGmail("exportAllGmail", "kompletni_zaloha_");
        // Part 1 holds the zip, which Gmail stores as an attachment referenced by id.
        MessagePart zip = sent.getPayload().getParts().get(1);
        assertTrue(zip.getFilename(), zip.getFilename().startsWith("kompletni_zaloha.") && zip.getFilename().endsWith(".zip"));
        assertNotNull(zip.getBody().getAttachmentId());

        // Receipts and their receipt-type item rows both go, so only the import can restore them.
        db.deleteReceipts(context);
        db.deleteItemsByType(context, EetDb.ITEM_TYPE_RECEIPT);
        importFromGmail("importAllGmail", TestServers.header(sent, "Subject"));
        List<Receipt> receipts = new ArrayList<>();
        waitFor(() -> {
            // The time range 0..Long.MAX_VALUE takes in any stored receipt, whenever it was dated.
            db.getReceiptsWithItems(context, receipts, null, 0L, Long.MAX_VALUE, null);
            return !receipts.isEmpty();
        });
        assertEquals("fik-1", receipts.get(0).getFik());
        assertEquals("Rohlík", receipts.get(0).getItems().get(0).name);
    }

    @Test
    public void exportedSettingsAreImportedBackKeepingTheHigherReceiptNumber() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The receipt counter is 5 at export and raised to 9 later; the import must not take it
        // back to 5, or numbers 5 to 8 would be issued twice.
        prefs.edit().putString("shopName", "Stánek U Lípy").putString("nextReceiptNumber", "5").apply();
        click("exportSettings");
        waitFor(() -> settings().getFragmentManager().findFragmentByTag("dialogOk") != null);
        // The export name has more after nastaveni_, so the newest matching .xml is taken as the
        // one just written.
        File exported = newestFile("nastaveni_", ".xml");
        assertNotNull(exported);
        assertTrue(okDialogMessage().startsWith("Soubor se úspěšně vytvořil"));
        assertTrue(new String(Files.readAllBytes(exported.toPath()), "UTF-8").contains("Stánek U Lípy"));

        // later: the shop is renamed and receipts up to 8 are issued
        prefs.edit().putString("shopName", "Jiný název").putString("nextReceiptNumber", "9").apply();
        ActivitySettings before = settings();
        click("importSettings");
        pickFile(exported.getName());
        // the screen is recreated with the imported settings
        waitFor(() -> settings() != before);
        assertEquals("Stánek U Lípy", Configuration.getShopName(context));
        // Shop name comes from the file but the counter stays at 9, the higher of 5 and 9.
        assertEquals("9", Configuration.getNextReceiptNumber(context));
    }

    @Test
    public void fullBackupRestoresReceiptsAndWares() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EetDb db = new EetDb();
        db.insertItem(context, new Item(EetDb.ITEM_TYPE_WARE_CATEGORY, 0, 1, "Pečivo", 0, 15, ""));
        db.insertItem(context, new Item(EetDb.ITEM_TYPE_WARE, 1, 2, "Rohlík", 3, 15, ""));
        storeReceipt(db);
        // Captured before the export, so the restore is compared with everything stored then, not
        // only the two rows added here.
        List<String> wares = wareNames(db);

        click("exportAll");
        waitFor(() -> settings().getFragmentManager().findFragmentByTag("dialogOk") != null);
        File zip = newestFile("kompletni_zaloha_", ".zip");
        assertNotNull(zip);

        // all is lost
        db.deleteReceipts(context);
        db.deleteItemsByType(context, EetDb.ITEM_TYPE_RECEIPT);
        db.deleteItemsByType(context, EetDb.ITEM_TYPE_WARE);
        db.deleteItemsByType(context, EetDb.ITEM_TYPE_WARE_CATEGORY);

        click("importAll");
        pickFile(zip.getName());
        // A successful full import ends in a report dialog tagged "dialog", not dialogOk; the
        // refusal test checks this tag stays absent.
        waitFor(() -> settings().getFragmentManager().findFragmentByTag("dialog") != null);
        String report = ((DialogFragment) settings().getFragmentManager().findFragmentByTag("dialog"))
                .getArguments().getString("message");
        // The report lines up labels with runs of dots, so the exact spacing is part of the match.
        assertTrue(report, report.contains("Nastavení ............... OK"));
        assertTrue(report, report.contains("Účtenky ................... 1"));
        // The count must equal the names captured before export, e.g. 2 when only Pečivo and
        // Rohlík were stored.
        assertTrue(report, report.contains("Zboží a kategorie ... " + wares.size()));

        List<Receipt> receipts = new ArrayList<>();
        db.getReceiptsWithItems(context, receipts, null, 0L, Long.MAX_VALUE, null);
        assertEquals(1, receipts.size());
        assertEquals("fik-1", receipts.get(0).getFik());
        assertEquals("Rohlík", receipts.get(0).getItems().get(0).name);
        // The sum is a floating value, so it is compared within 0.001.
        assertEquals(6.0, receipts.get(0).getSum(), 0.001);
        assertTrue(wares.contains("Rohlík") && wares.contains("Pečivo"));
        assertEquals(wares, wareNames(db));
    }

    private List<String> wareNames(EetDb db) {
        List<String> names = new ArrayList<>();
        for (Item item : db.getItemsByType(context, EetDb.ITEM_TYPE_WARE_CATEGORY)) {
            names.add(item.name);
        }
        for (Item item : db.getItemsByType(context, EetDb.ITEM_TYPE_WARE)) {
            names.add(item.name);
        }
        // Sorted, so the comparison ignores storage order and the split into categories and wares.
        Collections.sort(names);
        return names;
    }

    @Test
    public void fileThatIsNoBackupIsRefused() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        prefs.edit().putString("shopName", "Stánek U Lípy").apply();
        File notSettings = new File(storage(), "nastaveni_seznam.xml");
        // A plain text file under a settings-like name: the chooser lists it, but its content must
        // be refused.
        Files.write(notSettings.toPath(), "Rohlík;3\nChleba;30\n".getBytes("UTF-8"));
        ActivitySettings before = settings();
        click("importSettings");
        pickFile(notSettings.getName());
        // The screen is still recreated after the failed import, yet the shop name keeps the value
        // set above.
        waitFor(() -> settings() != before);
        assertEquals("Stánek U Lípy", Configuration.getShopName(context));

        EetDb db = new EetDb();
        List<String> wares = wareNames(db);
        File notZip = new File(storage(), "kompletni_zaloha_x.zip");
        // The same for the full backup: a file named like a backup zip that is not a zip archive.
        Files.write(notZip.toPath(), "není to zip".getBytes("UTF-8"));
        click("importAll");
        pickFile(notZip.getName());
        waitFor(() -> settings().getFragmentManager().findFragmentByTag("dialogOk") != null);
        // A broken archive ends in dialogOk with the app's error text and no report dialog, and
        // the wares stay as they were.
        assertTrue(okDialogMessage().startsWith(context.getString(R.string.Error_occured_)));
        assertNull(settings().getFragmentManager().findFragmentByTag("dialog"));
        assertEquals(wares, wareNames(db));
    }

    @Test
    public void pairedBluetoothPrinterIsStored() {
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("MPT-II");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));

        click("bluetoothPrinter");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // One bonded device yields two rows in the picker, and row 0 is the printer.
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        shadowOf(dialog).clickOnItem(0);
        idle();
        // Stored and shown as the device name and address joined by a newline.
        assertEquals("MPT-II\n00:11:22:33:44:55", Configuration.getBtPrinter(context));
        assertEquals("MPT-II\n00:11:22:33:44:55", settings().findPreference("bluetoothPrinter").getSummary().toString());
    }

    @Test
    public void licenceRefreshAgainstRefusingServerShowsNoPremium() throws Exception {
        Preference license = click("license");
        // Done only when licence JSON has been stored and the dialogProgress fragment has closed;
        // waiting on just one of them could read the summary before it is refreshed.
        waitFor(() -> !prefs.getString("license", "").isEmpty()
                && settings().getFragmentManager().findFragmentByTag("dialogProgress") == null);
        // The refused licence is stored with premiumTo 0; summary and DataHelper both report no
        // premium, and no error dialog is shown.
        assertTrue(prefs.getString("license", "").contains("\"premiumTo\":0"));
        assertTrue(license.getSummary().toString(), license.getSummary().toString().contains("Prémiové funkce  \t:  ne"));
        assertFalse(DataHelper.isPremiumAllowed(context));
        assertNull(settings().getFragmentManager().findFragmentByTag("dialogOk"));
    }

    @Test
    public void pickedCertificateIsStoredAndItsDicShown() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Removed first, so the stored name and data can only come from the pick below.
        prefs.edit().remove("certData").remove("certName").apply();
        File certificate = new File(storage(), "muj_certifikat.p12");
        // Copies a keystore shipped as a raw resource into storage so the file chooser can list
        // it.
        try (InputStream in = context.getResources().openRawResource(R.raw.keystore);
             FileOutputStream out = new FileOutputStream(certificate)) {
            byte[] buffer = new byte[4096];
            // read returns -1 at end of stream, which stops the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }

        Preference preference = click("certData");
        pickFile("muj_certifikat.p12");
        assertEquals("muj_certifikat.p12", prefs.getString("certName", ""));
        // The file bytes are kept as Base64 without line breaks, so they must equal the file
        // encoded the same way.
        assertEquals(Base64.encodeToString(Files.readAllBytes(certificate.toPath()), Base64.NO_WRAP),
                Configuration.getCertData(context));
        String summary = preference.getSummary().toString();
        assertTrue(summary, summary.startsWith("muj_certifikat.p12"));
        // Besides the file name, the summary lists the DIČ found for this keystore.
        assertTrue(summary, summary.contains("DIČ      \tCZ1212121218"));
    }
}
