/*
 * Tests the stored-receipts screen by first paying sales on the main screen and then building
 * ActivityReceipts over the receipts this leaves in EetDb. Each test calls pay, which starts the
 * servers and can stop them again so the sales are stored without a FIK; a test that resends
 * starts them again before opening the list. Row texts are read through the list's adapter, the
 * receipt dialog is reached by clicking a row, and slow work is awaited with PrintingTest.waitFor.
 * The servers are stopped after each test.
 */
package cz.calnora.eet.babisjevul;

import static cz.calnora.eet.babisjevul.PrintingTest.sell;
import static cz.calnora.eet.babisjevul.PrintingTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import servers.StandInServers;

/**
 * Issue "ActivityReceipts": the list of stored receipts and the dialog of one receipt (save, share
 * PDF, resend to EET, storno behind the operator PIN).
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityReceiptsTest {

    /**
     * Application context, set before each test and used for preferences and database queries.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServers() {
        StandInServers.stop();
    }

    /** Pays one sale per price on the sale screen; with servers down the receipts stay without FIK. */
    private void pay(boolean serversUp, String... prices) throws Exception {
        // The servers are always started first; stopping them again makes the payments fail to
        // register.
        TestServers.up(app);
        if (!serversUp) {
            StandInServers.stop();
        }
        // Sales are made on a real main activity, so the receipts are stored the way the app
        // stores them.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        for (String price : prices) {
            sell(main, "Kava", price);
        }
    }

    private ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.listView_receipts);
    }

    private String rowText(ActivityReceipts activity, int position, int viewId) {
        ListView listView = list(activity);
        // Asks the adapter for a fresh view of the row, with no view to reuse, so the text does
        // not depend on the list being laid out.
        return ((TextView) listView.getAdapter().getView(position, null, listView).findViewById(viewId)).getText().toString();
    }

    /** Taps the row and returns the receipt dialog. */
    private DialogFragment openDialog(ActivityReceipts activity, int position) {
        ListView listView = list(activity);
        // Clicking through the list runs the activity's item-click listener, which opens the
        // dialog; idling then commits the fragment.
        listView.performItemClick(listView.getAdapter().getView(position, null, listView), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialogReceipts");
        assertNotNull(dialog);
        return dialog;
    }

    private List<Receipt> storedReceipts() {
        List<Receipt> receipts = new ArrayList<>();
        // false selects receipts that are not open ones; the returned count is ignored.
        new EetDb().getReceiptsByType(app, receipts, false);
        return receipts;
    }

    @Test
    public void paidReceiptIsListedAndItsDialogSavesTxtAndSharesPdf() throws Exception {
        pay(true, "42");
        Receipt stored = storedReceipts().get(0);
        ActivityReceipts activity = Robolectric.buildActivity(ActivityReceipts.class).setup().get();

        assertEquals(1, list(activity).getAdapter().getCount());
        assertEquals(stored.getNumber(), rowText(activity, 0, R.id.textView_number));
        // A receipt that has a FIK shows the text "FIK" in its row.
        assertEquals("FIK", rowText(activity, 0, R.id.textView_fik));

        DialogFragment dialog = openDialog(activity, 0);
        dialog.getView().findViewById(R.id.button_save).performClick();
        File[] saved = Environment.getExternalStorageDirectory()
                .listFiles((dir, name) -> name.startsWith("uctenka_") && name.endsWith("_" + stored.getNumber() + ".txt"));
        assertEquals(1, saved.length);
        String txt = new String(Files.readAllBytes(saved[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(txt.contains("Kava"));
        assertTrue(txt.contains("KČ CELKEM    42.00"));

        dialog.getView().findViewById(R.id.button_sharePdf).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", share.getType());
        // The shared content URI names the PDF written to the storage root.
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        File shared = new File(Environment.getExternalStorageDirectory(), uri.getLastPathSegment());
        // ISO-8859-1 maps each byte to one char, so the PDF bytes can be searched as text.
        String pdf = new String(Files.readAllBytes(shared.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF"));
        assertTrue(pdf.contains("Kava"));
        // In the PDF the total is written without diacritics, "KC" instead of "KČ".
        assertTrue(pdf.contains("KC CELKEM    42.00"));
    }

    @Test
    public void receiptWithoutFikIsResentFromItsDialog() throws Exception {
        // The sale is stored while the servers are down, so its row shows "bez FIK".
        pay(false, "42");
        TestServers.up(app);
        ActivityReceipts activity = Robolectric.buildActivity(ActivityReceipts.class).setup().get();
        assertEquals("bez FIK", rowText(activity, 0, R.id.textView_fik));

        DialogFragment dialog = openDialog(activity, 0);
        dialog.getView().findViewById(R.id.button_resend).performClick();
        // A resend ends with a "dialogOk" fragment in the platform fragment manager; waitFor polls
        // until it appears.
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("dialogOk") != null);

        assertEquals("FIK", rowText(activity, 0, R.id.textView_fik));
        // Once a FIK is obtained the dialog's resend button is disabled.
        assertFalse(dialog.getView().findViewById(R.id.button_resend).isEnabled());
        // The stored FIK is the latest one the servers issued.
        assertEquals(StandInServers.issued().get(StandInServers.issued().size() - 1), storedReceipts().get(0).getFik());
    }

    @Test
    public void resendAllSendsEveryReceiptWithoutFik() throws Exception {
        pay(false, "42", "17");
        TestServers.up(app);
        ActivityReceipts activity = Robolectric.buildActivity(ActivityReceipts.class).setup().get();

        // Resend-all from the menu sends both receipts that lack a FIK in one run.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_resend_all));
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("dialogOk") != null);

        assertEquals("FIK", rowText(activity, 0, R.id.textView_fik));
        assertEquals("FIK", rowText(activity, 1, R.id.textView_fik));
        for (Receipt receipt : storedReceipts()) {
            assertTrue(StandInServers.issued().contains(receipt.getFik()));
        }
    }

    @Test
    public void stornoBehindOperatorPinStoresNegatedReceipt() throws Exception {
        pay(true, "42");
        // The operator PIN is set after paying, so only the storno is behind it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pinOperator", "1234").apply();
        ActivityReceipts activity = Robolectric.buildActivity(ActivityReceipts.class).setup().get();
        String number = storedReceipts().get(0).getNumber();

        DialogFragment dialog = openDialog(activity, 0);
        dialog.getView().findViewById(R.id.button_storno).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment pin = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("storno");
        // The PIN dialog reacts to the typed text itself; no button is pressed.
        EditText pinText = (EditText) pin.getDialog().findViewById(R.id.editText);
        pinText.setText("9999");
        shadowOf(Looper.getMainLooper()).idle();
        // A wrong PIN starts no activity and leaves the dialog open.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(pin.getDialog().isShowing());
        // a cleared field is no match for the administrator PIN that was never set
        pinText.setText("");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(pin.getDialog().isShowing());

        pinText.setText("1234");
        shadowOf(Looper.getMainLooper()).idle();
        // The matching PIN starts ActivityStorno with an intent that identifies the receipt.
        Intent stornoIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityStorno.class.getName(), stornoIntent.getComponent().getClassName());

        // The storno screen is built from that same intent.
        ActivityController<ActivityStorno> controller = Robolectric.buildActivity(ActivityStorno.class, stornoIntent).setup();
        ActivityStorno storno = controller.get();
        // The storno screen fills in the receipt's item with its price negated, 42 becoming -42.
        assertEquals(-42.0, storno.getItems().get(0).price, 0.001);
        storno.findViewById(R.id.button_done).performClick();
        // Completing the storno registers it and finishes the activity; waitFor polls until it is
        // finishing.
        waitFor(storno::isFinishing);

        List<Receipt> receipts = storedReceipts();
        assertEquals(2, receipts.size());
        Receipt stornoReceipt = receipts.get(1);
        // The new receipt, second in the list, records the number of the receipt it cancels, a sum
        // of -42 and a FIK of its own.
        assertEquals(number, stornoReceipt.getStornoNumber());
        assertEquals(-42.0, stornoReceipt.getSum(), 0.001);
        assertNotNull(stornoReceipt.getFik());

        // Hands the storno's result back to the list screen, which then shows both receipts.
        shadowOf(activity).receiveResult(stornoIntent, Activity.RESULT_OK, shadowOf(storno).getResultIntent());
        assertEquals(2, list(activity).getAdapter().getCount());
    }
}
