package cz.calnora.eet.babisjevul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import cz.calnora.FileInfo;
import cz.calnora.preference.AuthenticationPreference;
import cz.calnora.preference.EkasaLicensePreference;
import cz.calnora.preference.IdentityPreference;
import cz.calnora.preference.ListChduPreference;
import servers.StandInServers;
import sk.meldelor.ekasa.chdu.Chdu;
import sk.meldelor.ekasa.chdu.ChduFileInfo;

/**
 * eKasa on a Swissbit card (the stand-in card in the app's external files dir): CHDU, identity and
 * authentication chosen in the settings, the licence refresh, the REST server, the API client and
 * the CHDU tools. All Swissbit tests stay in this class (the card's native library loads once).
 */
@RunWith(RobolectricTestRunner.class)
public class EkasaTest {
    /**
     * Tax id that the identity preference's summary must contain once identity.xml has been
     * picked.
     */
    private static final String DIC = "2120123456";
    /**
     * Base URL on port 8080, the port startHttpServer waits for; it is set as apiUrl so the API
     * client sends to the app's own REST server.
     */
    private static final String REST = "http://127.0.0.1:8080/ekasa/v1";

    private Context context;
    private ActivityMain main;
    /**
     * Controllers are kept so tests can reach the activities. httpServer stays null unless
     * startHttpServer ran, which is why tearDown checks it.
     */
    private ActivityController<ActivitySettings> settings;
    private ActivityController<ActivityHttpServer> httpServer;

    @Before
    public void chooseSwissbitWithIdentityAndAuth() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TestServers.up(context);
        // Grants write access to external storage, where copyToStorage puts the files that the
        // file dialog lists.
        shadowOf((Application) context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main = Robolectric.buildActivity(ActivityMain.class).setup().get(); // the first start sets the defaults
        // the password of the authentication data, as typed in the settings
        prefs().edit().putString("certPassword", "heslo").apply();
        // the card is plugged in: a folder with WORMINFO.DAT among the external files
        File card = new File(context.getExternalFilesDir(null), "SWISSBIT");
        // Both calls must succeed, so the folder and WORMINFO.DAT are new for this test.
        assertTrue(card.mkdirs() && new File(card, "WORMINFO.DAT").createNewFile());
        copyToStorage("identity.xml");
        copyToStorage("auth.xml");

        // The card type is chosen before identity and authentication are picked, and the tests
        // read both back as files on the card.
        settings = Robolectric.buildActivity(ActivitySettings.class).setup();
        click(ListChduPreference.class);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // WORM Swissbit
        idle();
        click(IdentityPreference.class);
        pickFile("identity.xml");
        click(AuthenticationPreference.class);
        pickFile("auth.xml");
    }

    @After
    public void tearDown() {
        // Destroying the controller's activity runs its teardown for the REST server; the check
        // skips tests that never started one.
        if (httpServer != null) {
            httpServer.destroy();
        }
        StandInServers.stop();
    }

    @Test
    public void settingsWriteIdentityAndAuthToSwissbitCard() throws Exception {
        Chdu chdu = Chdu.getInstance();
        assertEquals("Swissbit", prefs().getString("chduDeviceId", ""));
        assertEquals(Chdu.CHDU_TYPE_SWISSBIT, chdu.getChduType());
        assertTrue(chdu.isInitialized());
        assertEquals(246, chdu.getVersion());
        // The preferences hold the names of the card files that identity and auth went to; read
        // back and decoded, those files must equal the resources.
        assertEquals(resource("identity.xml"), new String(chdu.readFile(prefs().getString("identityChduFile", ""))));
        assertEquals(resource("auth.xml"), new String(chdu.readFile(prefs().getString("authChduFile", ""))));
        assertTrue(preference(IdentityPreference.class).getSummary().toString().contains(DIC));
        assertTrue(preference(AuthenticationPreference.class).getSummary().toString().contains("88812345678900001"));

        // the authentication file is no identity: refused, nothing written
        int used = chdu.getRecordsCount();
        click(IdentityPreference.class);
        pickFile("auth.xml");
        // The settings activity shows the refusal as a dialogOk without waiting, and the unchanged
        // record count shows nothing reached the card.
        assertEquals(context.getString(R.string.Selected_file_does_not_contain_identification_data), dialogOkMessage(settings.get()));
        assertEquals(used, chdu.getRecordsCount());
    }

    @Test
    public void ekasaLicenceRefreshIsRefusedSoChduIsNotLicensed() throws Exception {
        click(EkasaLicensePreference.class);
        // Waits for the background refresh to end and takes the refusal text from its result
        // dialog.
        assertEquals("Licence pro tuto pokladnu nebyla nalezena.", waitForDialogOk(settings.get()));
        assertTrue(prefs().getString("ekasaLicense", "").contains("\"licenseLevel\":0"));
        assertTrue(preference(EkasaLicensePreference.class).getSummary().toString().contains("Aktivní licence: žádná."));

        // an eKasa special receipt (deposit) is stopped by the licence check
        int used = Chdu.getInstance().getRecordsCount();
        // A deposit of 10, with every optional argument null.
        main.onClickOkEkasaSpecialReceipt(DialogFragmentEkasaSpecialReceipt.TYPE_DEPOSIT, "10", "", null, null, null,
                null, null, null, null, null, null);
        idle();
        // The licence check stops the deposit before anything happens: no receipt in EetDb and no
        // new record on the card.
        assertEquals(context.getString(R.string.Registration_required), dialogOkMessage(main));
        assertEquals(null, new EetDb().getLastReceipt(context));
        assertEquals(used, Chdu.getInstance().getRecordsCount());
    }

    @Test
    public void restServerRegistersReceiptRefusesOneWithoutAmountAndPrintsReport() throws Exception {
        startHttpServer();
        String answer = http("POST", "/ekasa/v1/receipts", resource("receipt.xml"));
        assertTrue(answer, answer.startsWith("201 "));
        String receiptId = StandInServers.issued().get(StandInServers.issued().size() - 1);
        assertTrue(answer, answer.contains("<receiptId>" + receiptId + "</receiptId>"));
        Receipt stored = new EetDb().getLastReceipt(context);
        assertEquals(receiptId, stored.getReceiptId());
        assertEquals(6.30, stored.getSum(), 0.001);

        // With the Amount attribute removed, the server must answer 400 with an error element and
        // store nothing, so the newest receipt is still the first one.
        answer = http("POST", "/ekasa/v1/receipts", resource("receipt.xml").replace(" Amount=\"6.30\"", ""));
        assertTrue(answer, answer.startsWith("400 ") && answer.contains("<error>"));
        assertEquals(stored.getId(), new EetDb().getLastReceipt(context).getId());

        // the day's report goes to the CHDU's printer and is kept on the card as print data
        int used = Chdu.getInstance().getRecordsCount();
        assertTrue(http("GET", "/ekasa/v1/reports/print/today", null).startsWith("200 "));
        // Record positions are passed as strings; position used is the first record written after
        // the count was taken, here the report's, of type 64.
        assertEquals(64, Chdu.getInstance().readFileInfo(used + "").type);
    }

    @Test
    public void restReceiptIsPrintedAndPrintLastPrintsItAgainAsCopy() throws Exception {
        // A printer set as name, newline and device address, so that registered receipts are also
        // sent for printing.
        prefs().edit().putString("bluetoothPrinter", "Tiskárna\n00:11:22:33:44:55").apply();
        startHttpServer();
        Chdu chdu = Chdu.getInstance();
        int used = chdu.getRecordsCount();
        assertTrue(http("POST", "/ekasa/v1/receipts", resource("receipt.xml")).startsWith("201 "));
        String printed = printed();
        assertTrue(printed, printed.contains("Chlieb") && printed.contains("Mydlo") && printed.contains("EUR CELKOM     6.30"));
        // the receipt's records on the card end with its print record
        ChduFileInfo last = null;
        // Steps from the old count by each record's block count, because one record can take
        // several positions. With used at 10, a 3-block record at 10 and a 1-block one at 13
        // (count 14), last ends on the record at 13.
        for (int pos = used; pos < chdu.getRecordsCount(); pos += last.blocks) {
            last = chdu.readFileInfo(pos + "");
        }
        assertEquals(64, last.type);

        used = chdu.getRecordsCount();
        // Printing the last receipt again writes one more record of type 64 at the old count and
        // sends the text with the KÓPIA mark.
        assertTrue(http("GET", "/ekasa/v1/receipts/print/last", null).startsWith("200 "));
        assertEquals(64, chdu.readFileInfo(used + "").type);
        printed = printed();
        assertTrue(printed, printed.contains("Mydlo") && printed.contains("EUR CELKOM     6.30") && printed.contains(" - KÓPIA"));
    }

    /** The data of the last print request the app sent to the Bluetooth printer's service. */
    private String printed() {
        Intent print = PrintingTest.startedService((Application) context, BluetoothPrinterService.class, "PRINT");
        // Decoded as UTF-8, so accented item names compare as written.
        return new String(print.getByteArrayExtra("DATA"), StandardCharsets.UTF_8);
    }

    @Test
    public void apiClientSendsReceiptToRestServerAtApiUrl() throws Exception {
        startHttpServer();
        prefs().edit().putString("apiUrl", REST).apply();
        // The size before the call is also the index of the code the call will add, as used at the
        // get(issued) below.
        int issued = StandInServers.issued().size();
        Receipt receipt = new Receipt();
        List<Item> items = new ArrayList<>();
        // The total expected below is 4.80, two times 2.40.
        items.add(new Item("Mydlo", 2, 2.40, 20));
        receipt.setItems(items);

        EetSenderTask task = new EetSenderTask(settings.get(), receipt, null);
        task.onPreExecute(); // the task's progress dialog, as when it runs as a task
        // An empty string from the call means no error was reported; exactly one new code must
        // then have been issued.
        assertEquals("", task.processEkasaReceiptViaApi(settings.get(), receipt));
        assertEquals(issued + 1, StandInServers.issued().size());
        Receipt stored = new EetDb().getLastReceipt(context);
        assertEquals(StandInServers.issued().get(issued), stored.getReceiptId());
        assertEquals(4.80, stored.getSum(), 0.001);

        // a name with an ampersand reaches the server as written
        receipt = new Receipt();
        items = new ArrayList<>();
        items.add(new Item("Mydlo & šampón", 1, 3.50, 20));
        receipt.setItems(items);
        assertEquals("", task.processEkasaReceiptViaApi(settings.get(), receipt));
        stored = new EetDb().getLastReceipt(context);
        // Reads the stored receipt's item rows back from EetDb to compare the name.
        assertEquals("Mydlo & šampón", new EetDb().getItemsByTypeAndParentId(context, EetDb.ITEM_TYPE_RECEIPT, stored.getId()).get(0).name);
    }

    @Test
    public void chduToolsFindIdentityAndAuth() throws Exception {
        // Kept so the values the tools find can be compared with those the settings wrote.
        String identityFile = prefs().getString("identityChduFile", "");
        String authFile = prefs().getString("authChduFile", "");
        // Removing all four preferences means only a search of the card can bring them back.
        prefs().edit().remove("xmlIdentity").remove("xmlAuth").remove("identityChduFile").remove("authChduFile").apply();

        ActivityChdu chduTools = Robolectric.buildActivity(ActivityChdu.class).setup().get();
        chduTools.findViewById(R.id.button_findAI).performClick();
        String message = waitForDialogOk(chduTools);
        assertTrue(message, message.contains("Identifikační údaje: OK") && message.contains("Autentifikační údaje: OK"));
        assertEquals(identityFile, prefs().getString("identityChduFile", ""));
        assertEquals(authFile, prefs().getString("authChduFile", ""));
        assertEquals(resource("identity.xml"), prefs().getString("xmlIdentity", ""));
        assertEquals(resource("auth.xml"), prefs().getString("xmlAuth", ""));
    }

    @Test
    public void chduToolsExportNotSentAndFindLastReceipt() throws Exception {
        // the eKasa server cannot be reached: the receipt is kept on the card as not sent
        StandInServers.stop();
        startHttpServer();
        String answer = http("POST", "/ekasa/v1/receipts", resource("receipt.xml"));
        assertTrue(answer, answer.startsWith("201 "));
        // The answer's okp is cut out from between its tags, 5 being the length of "<okp>"; the
        // exported file must contain it.
        String okp = answer.substring(answer.indexOf("<okp>") + 5, answer.indexOf("</okp>"));
        // With the numbering removed, only the search for the last receipt below can set it again.
        prefs().edit().remove("nextReceiptNumber").remove("lastReceiptNumberReset").apply();

        ActivityChdu chduTools = Robolectric.buildActivity(ActivityChdu.class).setup().get();
        chduTools.findViewById(R.id.button_exportNotSent).performClick();
        String message = waitForDialogOk(chduTools);
        assertTrue(message, message.startsWith("Bylo uloženo 1 neodeslaných zpráv do "));
        // The export folder is taken from the message after " do " (4 characters long); the unsent
        // file lies in its Neodoslané subfolder.
        File[] exported = new File(message.substring(message.indexOf(" do ") + 4), "Neodoslané").listFiles();
        assertEquals(1, exported.length);
        assertTrue(new String(Files.readAllBytes(exported[0].toPath()), StandardCharsets.UTF_8).contains(okp));

        chduTools.findViewById(R.id.button_findLastReceipt).performClick();
        message = waitForDialogOk(chduTools);
        // The last number found is 1 and has a date, so the next number is stored as "2" and the
        // reset time as a positive value.
        assertTrue(message, message.contains("Číslo poslední účtenky: 1\n") && !message.contains("Datum: ?"));
        assertEquals("2", prefs().getString("nextReceiptNumber", ""));
        assertTrue(prefs().getLong("lastReceiptNumberReset", 0) > 0);
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads a test resource from /ekasa/ on the classpath in 4 KB chunks and decodes it only at
     * the end, so UTF-8 characters split across two chunks still decode whole.
     */
    private static String resource(String name) throws Exception {
        try (InputStream in = EkasaTest.class.getResourceAsStream("/ekasa/" + name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, which stops the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    private static void copyToStorage(String name) throws Exception {
        // Writes to the root of external storage, the folder whose files the file dialog lists.
        Files.write(new File(Environment.getExternalStorageDirectory(), name).toPath(), resource(name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns the first row of the settings list whose item is of the given preference class, and
     * fails the test if there is none.
     */
    private <T extends Preference> T preference(Class<T> cls) {
        ListAdapter adapter = settings.get().getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (cls.isInstance(adapter.getItem(i))) {
                return cls.cast(adapter.getItem(i));
            }
        }
        throw new AssertionError(cls.getSimpleName() + " not in the settings");
    }

    /** A tap on the preference's row in the settings list. */
    private void click(Class<? extends Preference> cls) {
        ListView list = settings.get().getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (cls.isInstance(adapter.getItem(i))) {
                // getView with no recycled view builds a row for the click; the looper then runs
                // so the dialog the preference opens is shown.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError(cls.getSimpleName() + " not in the settings");
    }

    /** Picks a file in the file dialog the preference opened (external storage). */
    private void pickFile(String name) {
        // The file dialog is found by its fragment tag and the file by its exact name in the
        // FileInfo rows; a missing dialog or file fails the test.
        DialogFragment dialog = (DialogFragment) settings.get().getFragmentManager().findFragmentByTag("dialogSelectFile");
        assertNotNull(dialog);
        ListView list = (ListView) dialog.getDialog().findViewById(R.id.listView_files);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (name.equals(((FileInfo) adapter.getItem(i)).name)) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError(name + " not in the file dialog");
    }

    /** Starts the REST server from its screen and waits until it listens on port 8080. */
    private void startHttpServer() throws Exception {
        httpServer = Robolectric.buildActivity(ActivityHttpServer.class).setup();
        // Tries to connect every 50 ms for up to 10 seconds; a successful probe is closed at once
        // by try-with-resources, and after the deadline the last connection error is thrown.
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(50)) {
            try (Socket socket = new Socket("127.0.0.1", 8080)) {
                return;
            } catch (java.io.IOException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
    }

    /**
     * Sends a request as a network may deliver it, the body in a later packet than the header;
     * returns the HTTP status, a space and the body.
     */
    private static String http(String method, String path, String body) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", 8080)) {
            // A read that gets no data for 30 seconds throws instead of hanging the test.
            socket.setSoTimeout(30000);
            // Content-Length counts the UTF-8 bytes, not the characters, so accented bodies are
            // announced at their true length.
            byte[] data = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            OutputStream out = socket.getOutputStream();
            out.write((method + " " + path + " HTTP/1.1\r\nHost: 127.0.0.1:8080\r\nContent-Type: application/xml\r\n"
                    + "Content-Length: " + data.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            // The pause makes the header and body arrive separately, so the server must keep
            // reading past the header to get the body.
            Thread.sleep(100);
            out.write(data);
            out.flush();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads until the server closes the connection.
            for (int n; (n = socket.getInputStream().read(buffer)) > 0; ) {
                answer.write(buffer, 0, n);
            }
            String response = answer.toString("UTF-8");
            // "HTTP/1.1 " is 9 characters, so characters 9 to 11 are the status code, as in "201";
            // the body starts after the first blank line.
            return response.substring(9, 12) + " " + response.substring(response.indexOf("\r\n\r\n") + 4);
        }
    }

    /** Waits for a task's result dialog (background work, then the main looper), takes its text and closes it. */
    private static String waitForDialogOk(Activity activity) throws Exception {
        // Polls for up to 30 seconds, running the main looper each time so a result posted from
        // the background can show its dialogOk.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            idle();
            DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("dialogOk");
            if (dialog != null) {
                // The looper runs after dismiss so the fragment is actually removed, and a later
                // wait cannot find the same dialog again.
                dialog.dismiss();
                idle();
                return dialog.getArguments().getString("message");
            }
        }
        throw new AssertionError("no result dialog");
    }

    /**
     * Reads a dialogOk that is already showing, without waiting or dismissing it; returns null if
     * there is none.
     */
    private static String dialogOkMessage(Activity activity) {
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("dialogOk");
        return dialog == null ? null : dialog.getArguments().getString("message");
    }
}
