/*
 * Sells one item on the sale screen and follows the receipt to two outputs: bytes written to a
 * Robolectric Bluetooth socket, and a PDF produced by the PrintDocumentAdapter the app hands to
 * PrintManager. ShadowRecordingPrintManager replaces PrintManager.print and keeps its arguments in
 * static fields, which setUp clears before each test. waitFor idles the main looper until a
 * condition holds, and sell uses it to wait until the sale is done. startedService drains the
 * queued service starts and picks the intent that the test then feeds to a BluetoothPrinterService
 * it builds by hand.
 */
package cz.calnora.eet.babisjevul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import servers.StandInServers;

/**
 * Issue "Printing": a receipt paid on the sale screen goes to the Bluetooth printer as ESC/POS
 * bytes, and with the print manager setting on its PDF goes to the Android print manager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrintingTest.ShadowRecordingPrintManager.class)
public class PrintingTest {

    /**
     * Written into the "bluetoothPrinter" setting and used to make the socket, so the START intent
     * must carry this same address.
     */
    private static final String PRINTER_MAC = "00:11:22:33:44:55";
    private Application app;

    /** Keeps what the app hands to PrintManager.print (the platform has no print service here). */
    @Implements(PrintManager.class)
    public static class ShadowRecordingPrintManager {
        /**
         * Static because Robolectric creates the shadow instance itself; the tests read the last
         * call through the class.
         */
        static String title;
        static PrintDocumentAdapter adapter;

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            title = printJobName;
            adapter = documentAdapter;
            // No print job is created, so the app receives null.
            return null;
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestServers.up(app);
        // Cleared so that a value recorded by an earlier test cannot satisfy this test's asserts.
        ShadowRecordingPrintManager.title = null;
        ShadowRecordingPrintManager.adapter = null;
    }

    @After
    public void stopServers() {
        StandInServers.stop();
    }

    /** Idles the main looper until done, so AsyncTask results arrive. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Gives up after 30000 ms with a "timed out" failure instead of looping forever.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives background threads time to make progress between idles.
            Thread.sleep(20);
        }
        // One more idle delivers anything posted by the work that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types one row into the sale screen, pays and waits until the screen is cleared for the next sale. */
    static void sell(final ActivityMain activity, String name, String price) throws InterruptedException {
        View row = ((LinearLayout) activity.findViewById(R.id.linearLayout_items)).getChildAt(0);
        ((EditText) row.findViewById(R.id.editText_itemName)).setText(name);
        ((EditText) row.findViewById(R.id.editText_itemPrice)).setText(price);
        activity.findViewById(R.id.button_done).performClick();
        // The first row's price returns to 0 only once the screen is reset for the next sale,
        // which marks the end of this sale.
        waitFor(() -> activity.getItems().get(0).price == 0);
    }

    /** The last service start the app asked for with that class and action (the others are dropped). */
    static Intent startedService(Application app, Class<?> cls, String action) {
        Intent found = null;
        Intent intent;
        // Each call drains the whole queue of started services, so a later call sees only the
        // starts made after it; when several intents match, the last one wins.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (cls.getName().equals(intent.getComponent().getClassName()) && action.equals(intent.getAction())) {
                found = intent;
            }
        }
        assertNotNull(action + " for " + cls.getSimpleName(), found);
        return found;
    }

    @Test
    public void paidReceiptGoesToBluetoothPrinterAsEscPos() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("bluetoothPrinter", "Tiskárna\n" + PRINTER_MAC).apply();
        // The printer: Robolectric hands every RFCOMM connection the same socket; its output goes to a pipe here.
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PRINTER_MAC)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        // A buffer of 1 << 20 = 1048576 bytes lets the service write the whole receipt without
        // blocking, because nothing reads the pipe until printing is over.
        PipedInputStream printed = new PipedInputStream(1 << 20);
        shadowOf(socket).setOutputStream(new PipedOutputStream(printed));

        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        Intent start = startedService(app, BluetoothPrinterService.class, "START");
        assertEquals(PRINTER_MAC, start.getStringExtra("ADDRESS"));
        // The service is built with the exact START intent the app asked for, and its command runs
        // with start id 1.
        final ServiceController<BluetoothPrinterService> printer =
                Robolectric.buildService(BluetoothPrinterService.class, start).create().startCommand(0, 1);
        // Polls until the service's getState returns 4, before any sale is made.
        waitFor(() -> printer.get().getState() == 4);

        sell(activity, "Kava", "42");
        // The PRINT intent that the sale queued goes to the same running service as start id 2.
        printer.withIntent(startedService(app, BluetoothPrinterService.class, "PRINT")).startCommand(0, 2);

        // available() counts everything written so far, so a single read takes the whole receipt.
        byte[] bytes = new byte[printed.available()];
        printed.read(bytes);
        // ISO-8859-1 maps each byte to exactly one char, so control bytes and text can be compared
        // byte for byte.
        String sent = new String(bytes, StandardCharsets.ISO_8859_1);
        assertTrue(sent.startsWith("\u001b@"));
        assertTrue(sent.contains("Kava"));
        // The total line writes the currency as KC, with four spaces before 42.00.
        assertTrue(sent.contains("KC CELKEM    42.00"));
        printer.destroy();
    }

    @Test
    public void withPrintManagerTheReceiptPdfGoesToIt() throws Exception {
        // Only this setting differs from the Bluetooth test; no printer address is stored.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isPrintManager", true).apply();
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();

        sell(activity, "Kava", "42");

        assertEquals("EET účtenka", ShadowRecordingPrintManager.title);
        // The print service asks the adapter for the document: it gets the receipt's PDF.
        File out = new File(app.getCacheDir(), "printed.pdf");
        ParcelFileDescriptor destination = ParcelFileDescriptor.open(out,
                ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE);
        // Acts as the print service: the adapter writes all pages into the file, and the callback
        // overrides nothing.
        ShadowRecordingPrintManager.adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, destination,
                new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                });
        // Read as ISO-8859-1 so the PDF's bytes can be searched as plain text.
        String pdf = new String(Files.readAllBytes(out.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF"));
        assertTrue(pdf.contains("Kava"));
        assertTrue(pdf.contains("KC CELKEM    42.00"));
    }
}
