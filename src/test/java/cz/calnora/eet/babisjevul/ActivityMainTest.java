/*
 * Drives the main selling activity under Robolectric: each test creates it with start(), acts
 * through its views, menu and dialogs, and reads the result from the action bar title and
 * subtitle, the row layout and EetDb. Before each test TestServers.up starts the servers the app
 * talks to, and StandInServers.stop shuts them afterwards, so a payment can obtain a FIK that
 * StandInServers.issued() records. Preferences that change the screen are written before start(),
 * so the activity is created with them. Dialogs and fragment commits only settle after idle()
 * drains the main looper, and a payment is awaited by polling in paidReceipt.
 */
package cz.calnora.eet.babisjevul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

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
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cz.calnora.Utils;
import servers.StandInServers;

/** The launcher, the main selling screen: wares, typed rows, discount, voucher, comment, open receipts, pay, reports of the past day, taximeter, menu. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {

    private Context context;
    /**
     * Set by start(); taximeterReceiptFillsScreen uses it to hand a new intent to the running
     * activity.
     */
    private ActivityController<ActivityMain> controller;
    /**
     * The activity under test; null until start() runs, so every helper below needs start() first.
     */
    private ActivityMain main;

    @Before
    public void upServers() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Tests that change preferences or insert receipts do so after this and before start().
        TestServers.up(context);
    }

    @After
    public void stopServers() {
        StandInServers.stop();
    }

    private void start() {
        // setup() takes the activity through create, start, resume and visible, so its views and
        // menu exist on return.
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        main = controller.get();
    }

    private void idle() {
        // Runs the tasks queued on the main looper, such as posted dialog shows and fragment
        // commits; without it a freshly requested dialog is not there yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String total() {
        // The title carries the receipt total, e.g. "17 Kč total".
        return main.getSupportActionBar().getTitle().toString();
    }

    private LinearLayout rows() {
        return main.findViewById(R.id.linearLayout_items);
    }

    /**
     * Reads the EditText with the given id in the row at that index; an index past the last row
     * makes getChildAt return null and the call throws.
     */
    private String field(int row, int id) {
        return ((EditText) rows().getChildAt(row).findViewById(id)).getText().toString();
    }

    private void tapWare(String name) {
        RecyclerView grid = main.findViewById(R.id.recyclerView_ware);
        // Only the grid's current child views are searched, so the ware must be among the buttons
        // already laid out.
        for (int i = 0; i < grid.getChildCount(); i++) {
            Button button = grid.getChildAt(i).findViewById(R.id.button_name);
            if (name.equals(button.getText().toString())) {
                button.performClick();
                return;
            }
        }
        // Fails the test when no laid-out button carries the name, instead of silently tapping
        // nothing.
        throw new AssertionError("no button " + name);
    }

    /** Types into the last row; with next, IME Next on the price adds a new row. */
    private void typeRow(String name, String price, boolean next) {
        // Always edits the last row, so after an IME Next the following call fills the newly added
        // row.
        View row = rows().getChildAt(rows().getChildCount() - 1);
        ((EditText) row.findViewById(R.id.editText_itemName)).setText(name);
        EditText priceField = row.findViewById(R.id.editText_itemPrice);
        priceField.setText(price);
        if (next) {
            priceField.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        }
    }

    /** Opens a dialog from the menu and returns it as shown. */
    private AlertDialog menuDialog(int menuId, String tag) {
        // The click goes through the activity's shadow, which runs the activity's own options-item
        // handling.
        shadowOf(main).clickMenuItem(menuId);
        idle();
        // The dialog is found by its tag in the platform fragment manager, not the support one.
        DialogFragment fragment = (DialogFragment) main.getFragmentManager().findFragmentByTag(tag);
        assertNotNull(fragment);
        return (AlertDialog) fragment.getDialog();
    }

    private void ok(AlertDialog dialog) {
        // Idling after the click lets the resulting row and title updates land before the test
        // reads them.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void wareTappedInGridLandsOnReceipt() {
        start();
        tapWare("Malá zmrzlina");

        assertEquals(1, rows().getChildCount());
        assertEquals("Malá zmrzlina", field(0, R.id.editText_itemName));
        // The price 17 comes from the ware's button, not from typing.
        assertEquals("17", field(0, R.id.editText_itemPrice));
        assertEquals("17 Kč total", total());
    }

    @Test
    public void typedRowsSumUp() {
        start();
        typeRow("Oběd", "120", true);
        // 120 + 35.50 = 155.50, shown as "156 Kč total": the title shows the sum without decimals.
        typeRow("Polévka", "35.50", false);

        assertEquals(2, rows().getChildCount());
        assertEquals("156 Kč total", total());
        // With priced rows present the pay button is enabled.
        assertTrue(main.findViewById(R.id.button_done).isEnabled());
    }

    @Test
    public void discountOnPurchaseLowersTotal() {
        start();
        typeRow("Oběd", "200", false);
        // A 10 % purchase discount on 200 adds a second row priced -20.00, leaving 180.
        AlertDialog dialog = menuDialog(R.id.action_discount_purchase, "discount");
        ((EditText) dialog.findViewById(R.id.editText)).setText("10");
        ok(dialog);

        assertEquals(2, rows().getChildCount());
        assertEquals("-20.00", field(1, R.id.editText_itemPrice));
        assertEquals("180 Kč total", total());
    }

    @Test
    public void emptyDiscountTextAddsNothing() {
        start();
        typeRow("Oběd", "200", false);
        AlertDialog dialog = menuDialog(R.id.action_discount_item, "discount");
        ((EditText) dialog.findViewById(R.id.editText)).setText("");
        ok(dialog);

        assertEquals(1, rows().getChildCount());
        assertEquals("200 Kč total", total());
        assertEquals("10", Configuration.getDiscount(main));
    }

    @Test
    public void voucherLowersTotal() {
        start();
        typeRow("Oběd", "200", false);
        AlertDialog dialog = menuDialog(R.id.action_voucher, "voucher");
        ((EditText) dialog.findViewById(R.id.editText_price)).setText("50");
        ((EditText) dialog.findViewById(R.id.editText_voucherNumber)).setText("V123");
        ok(dialog);

        assertEquals("Poukaz V123", field(1, R.id.editText_itemName));
        assertEquals("-50", field(1, R.id.editText_itemPrice));
        assertEquals("150 Kč total", total());
    }

    @Test
    public void commentShownAndKept() {
        start();
        AlertDialog dialog = menuDialog(R.id.action_comment, "comment");
        ((EditText) dialog.findViewById(R.id.editText)).setText("Stůl 5");
        ok(dialog);

        assertEquals("Stůl 5", main.getSupportActionBar().getSubtitle().toString());
        assertEquals("Stůl 5", Configuration.getComment(main));
    }

    @Test
    public void parkThenRecallReceipt() {
        // Turns open receipts on before the activity is created, which makes the park and
        // open-receipts menu items visible.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isOpenReceiptsEnabled", true).apply();
        start();
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.action_park_receipt).isVisible() && menu.findItem(R.id.action_open_receipts).isVisible());
        typeRow("Pivo", "40", false);

        // Parking stores the current rows as an open receipt named by the typed text and empties
        // the screen.
        AlertDialog park = menuDialog(R.id.action_park_receipt, "openReceipt");
        ((EditText) park.findViewById(R.id.editText)).setText("Stůl 3");
        ok(park);
        assertEquals("0 Kč total", total());
        List<Receipt> open = new ArrayList<>();
        // With true the query selects open receipts and returns how many it put into the list,
        // here the one parked.
        assertEquals(1, new EetDb().getReceiptsByType(main, open, true));

        AlertDialog list = menuDialog(R.id.action_open_receipts, "openReceipts");
        // Picking the first entry loads it back onto the screen with its subtitle and removes it
        // from the open receipts.
        shadowOf(list).clickOnItem(0);
        idle();

        assertEquals("Pivo", field(0, R.id.editText_itemName));
        assertEquals("40 Kč total", total());
        assertEquals("Stůl 3", main.getSupportActionBar().getSubtitle().toString());
        assertEquals(0, new EetDb().getReceiptsByType(main, new ArrayList<Receipt>(), true));
    }

    @Test
    public void payInCashRegistersReceiptWithFikAndClearsScreen() throws Exception {
        start();
        tapWare("Velká zmrzlina");
        // With no extra preferences set, pay goes straight to registration, with no payment
        // dialog.
        main.findViewById(R.id.button_done).performClick();

        Receipt receipt = paidReceipt();
        // The stored FIK must be one handed out by the servers, so the receipt went through them.
        assertTrue(StandInServers.issued().contains(receipt.getFik()));
        assertEquals(22.0, receipt.getSum(), 0.001);
        assertEquals("Velká zmrzlina", new EetDb().getItemsByTypeAndParentId(main, EetDb.ITEM_TYPE_RECEIPT, receipt.getId()).get(0).name);
        // No "dialogOk" fragment is left once the screen has been cleared.
        assertNull(main.getFragmentManager().findFragmentByTag("dialogOk"));
        assertEquals("0 Kč total", total());
        // A cleared screen still holds one empty row for the next entry.
        assertEquals(1, rows().getChildCount());
    }

    /** Waits until the sale is registered and the screen cleared; the one receipt stored. */
    private Receipt paidReceipt() throws InterruptedException {
        List<Receipt> receipts = new ArrayList<>();
        // Registration finishes asynchronously, so the loop polls for up to 30 seconds, draining
        // the main looper on each pass.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            idle();
            receipts = new EetDb().getReceipts(main);
            // Done only when the first stored receipt has a FIK and the title is back to zero;
            // either can be seen before the other.
            if (!receipts.isEmpty() && receipts.get(0).getFik() != null && "0 Kč total".equals(total())) {
                break;
            }
            Thread.sleep(50);
        }
        // A timeout also ends here, and fails unless exactly one receipt was stored.
        assertEquals(1, receipts.size());
        return receipts.get(0);
    }

    @Test
    public void returnedWareGoesBackToStock() throws Exception {
        // Stock counting must be on for a sale to change the ware's amount.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isStockSupported", true).apply();
        start();
        double stock = new EetDb().getWareItemByName(main, "Velká zmrzlina").amount;
        tapWare("Velká zmrzlina");
        ((EditText) rows().getChildAt(0).findViewById(R.id.editText_itemAmount)).setText("-2");
        main.findViewById(R.id.button_done).performClick();

        assertEquals(-44.0, paidReceipt().getSum(), 0.001);
        assertEquals(stock + 2, new EetDb().getWareItemByName(main, "Velká zmrzlina").amount, 0.001);
    }

    @Test
    public void combinedPaymentStoresTypedReceivedAmount() throws Exception {
        // With both settings the payment dialog shows a received-amount field and the print shows
        // what was paid and what was returned.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("receivedAmount", true).putBoolean("printReceivedAmount", true).apply();
        start();
        typeRow("Oběd", "84", false);
        main.findViewById(R.id.button_done).performClick();
        idle();
        // The payment dialog is a support-library fragment, so it is looked up in the support
        // fragment manager.
        Dialog payment = ((android.support.v4.app.DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("dialogPayment")).getDialog();
        EditText received = payment.findViewById(R.id.editText_receivedAmount);
        assertEquals(View.VISIBLE, received.getVisibility());
        ((EditText) payment.findViewById(R.id.editText_receivedCash)).setText("50");
        ((EditText) payment.findViewById(R.id.editText_receivedCard)).setText("40");
        received.setText("90");
        payment.findViewById(R.id.button_pay).performClick();

        Receipt receipt = paidReceipt();
        // A split between cash and card is stored as payment method -1.
        assertEquals(-1, receipt.getPaymentMethod());
        assertEquals(90.0, receipt.getReceivedAmount(), 0.001);
        receipt.setItems(new EetDb().getItemsByTypeAndParentId(main, EetDb.ITEM_TYPE_RECEIPT, receipt.getId()));
        String text = ReceiptHelper.getReceiptPrintByConfig(main, receipt);
        // The print states 90.00 paid and 90 - 84 = 6.00 returned, in fixed-width columns.
        assertTrue(text, text.contains("Placeno    90.00\n") && text.contains("Vráceno     6.00\n"));
    }

    @Test
    public void firstStartOfTheDaySavesYesterdaysOverviewOnce() throws Exception {
        // With saveReports on, the first start of a day writes the previous day's overview as a
        // text file.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("saveReports", true).apply();
        Receipt receipt = new Receipt();
        // Dated 24 hours back, so the receipt falls into the previous day's overview.
        receipt.setDatetime(System.currentTimeMillis() - 24 * 3600 * 1000L);
        receipt.setSum(150);
        new EetDb().insertReceipt(context, receipt);

        start();
        File report = new File(Environment.getExternalStorageDirectory(),
                "prehled_" + Utils.getFileTimestampDay(receipt.getDatetime()) + ".txt");
        String text = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("150.00 Kč"));

        assertTrue(report.delete());
        // A second start after the file was deleted must not write it again, so the overview is
        // saved once per day.
        start();
        assertFalse(report.exists());
    }

    @Test
    public void firstStartOfTheDayMailsYesterdaysOverviewToTheAddressSet() throws Exception {
        // Signs the app in and sets a recipient; with these, the first start of the day mails the
        // previous day's overview.
        TestServers.signInToGmail(context, "pokladna@gmail.com");
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("gmailReportsTo", "ucetni@example.cz").apply();
        Receipt receipt = new Receipt();
        receipt.setDatetime(System.currentTimeMillis() - 24 * 3600 * 1000L);
        receipt.setSum(150);
        new EetDb().insertReceipt(context, receipt);

        start();
        long end = System.currentTimeMillis() + 20000;
        // Mailing is asynchronous, so the loop waits up to 20 seconds for the recipient's first
        // mail.
        while (TestServers.mails("ucetni@example.cz").isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        String mail = TestServers.mails("ucetni@example.cz").get(0);
        // The mail begins with the Report_ string followed by the day, and carries the 150.00 sum.
        assertTrue(mail, mail.startsWith(context.getString(R.string.Report_) + Utils.getFileTimestampDay(receipt.getDatetime()))
                && mail.contains("150.00 Kč"));
    }

    @Test
    public void taximeterReceiptFillsScreen() {
        start();
        // An ACTION_PROCESS_RECEIPT intent carries items as a JSON string and a comment.
        Intent intent = new Intent(context, ActivityMain.class);
        intent.setAction("ACTION_PROCESS_RECEIPT");
        intent.putExtra("items", DataHelper.getItemsAsJsonString(
                Arrays.asList(new Item("Cestovné sadzba č.1", 1.0d, 250.0, 20), new Item("Čakanie", 1.0d, 30.0, 20))));
        intent.putExtra("comment", "JAZDA KM     12,300 km");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Delivered to the running activity through newIntent, not by starting a second one.
        controller.newIntent(intent);
        idle();

        assertEquals(2, rows().getChildCount());
        assertEquals("Cestovné sadzba č.1", field(0, R.id.editText_itemName));
        // The items are 250 and 30, so the total is 280; the comment becomes the subtitle.
        assertEquals("280 Kč total", total());
        assertEquals("JAZDA KM     12,300 km", main.getSupportActionBar().getSubtitle().toString());
    }

    /** Data for the taximeter that comes before the service is started is dropped, without a crash. */
    @Test
    public void taximeterServiceDropsDataSentBeforeItsStart() {
        // A SEND with one byte of data, given to the service in its very first command.
        Intent send = new Intent(context, BluetoothServiceCommtax2.class).setAction("SEND").putExtra("DATA", new byte[]{0x05});
        // The service is created, given the command and destroyed; the test passes if none of this
        // throws.
        Robolectric.buildService(BluetoothServiceCommtax2.class, send).create().startCommand(0, 1).destroy();
    }

    @Test
    public void menuOpensEveryOtherScreen() {
        start();
        // LinkedHashMap keeps insertion order, so a failure names the first screen in that order
        // that did not open.
        Map<Integer, Class<?>> screens = new LinkedHashMap<>();
        screens.put(R.id.action_receipts, ActivityReceipts.class);
        screens.put(R.id.action_calculator, ActivityCalculator.class);
        screens.put(R.id.action_reports, ActivityReports.class);
        screens.put(R.id.action_wares, ActivityWares2.class);
        screens.put(R.id.action_chdu, ActivityChdu.class);
        screens.put(R.id.action_http_server, ActivityHttpServer.class);
        screens.put(R.id.action_about, ActivityAbout.class);
        screens.put(R.id.action_settings, ActivitySettings.class);
        for (Map.Entry<Integer, Class<?>> screen : screens.entrySet()) {
            assertTrue(shadowOf(main).clickMenuItem(screen.getKey()));
            // getNextStartedActivity removes the intent from the queue, so each pass sees only the
            // screen it just opened.
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(screen.getValue().getName(), started.getComponent().getClassName());
        }
    }
}
