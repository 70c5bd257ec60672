/*
 * Tests the reports screen over sales made beforehand on the main screen: the @Before method
 * stores categories and wares, taps them into two receipts and waits until both are registered,
 * then each test opens ActivityReports from the main menu. A report is read as the text of the
 * AlertDialog that a list row opens, and row sums are read from the laid-out list, so the helpers
 * force a layout first; the tall screen set by @Config leaves room for the rows tested. Row 0 is
 * today, row 1 yesterday, row 2 asks for the operator PIN when one is set, and row 10 is a date
 * range chosen with two pickers.
 */
package cz.calnora.eet.babisjevul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import servers.StandInServers;

/**
 * The reports screen opened from the main screen, over receipts paid there against the EET
 * stand-in: a beer (121 Kč, 21 %) in the drinks / draught subcategory and a bread (115 Kč, 15 %)
 * with no category; two receipts, 2 beers + bread and one beer, 478 Kč in all.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1600dp")
public class ActivityReportsTest {

    /**
     * Application context, set before each test.
     */
    private Application app;
    /**
     * Kept alive so tests can sell more on it and open the reports from its menu.
     */
    private ActivityMain main;

    @Before
    public void payTwoReceipts() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestServers.up(app);
        // a VAT payer, not the first start (no sample assortment)
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("isTaxable", true).putBoolean("initialized", true).apply();
        // Two category entries, with Točené under Nápoje, and two wares; Pivo sits in Točené and
        // Chleba at the top level, reached after tapping All.
        EetDb db = new EetDb();
        db.insertItem(app, new Item(2, 0, 1, "Nápoje", 0, 0, "#607D8B"));
        db.insertItem(app, new Item(2, 1, 2, "Točené", 0, 0, "#607D8B"));
        db.insertItem(app, new Item(1, 2, 0, "Pivo", 121, 21, "#2196F3"));
        db.insertItem(app, new Item(1, 0, 0, "Chleba", 115, 15, "#4CAF50"));

        // Counts the FIKs issued so far, so the check below only looks at what these two payments
        // add.
        int issued = StandInServers.issued().size();
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Tapping Nápoje and then Točené walks down to the subcategory where Pivo's button shows.
        tap("Nápoje");
        tap("Točené");
        tap("Pivo");
        tap("Pivo");
        // The All button goes back to the top level, where Chleba is shown.
        tap(app.getString(R.string.All));
        tap("Chleba");
        // First receipt: 2 × 121 + 115 = 357.
        pay();
        tap("Nápoje");
        tap("Točené");
        tap("Pivo");
        // Second receipt: one beer, 121; the day totals 357 + 121 = 478.
        pay();
        assertEquals(issued + 2, StandInServers.issued().size());
    }

    @After
    public void stopServers() {
        StandInServers.stop();
    }

    @Test
    public void dayOverviewHoldsTotalsAndVatSplit() {
        ActivityReports reports = openReports();
        // Row 0 holds today's sales, shown as a whole number.
        assertEquals("478", rowSum(reports, 0));

        String text = openReport(reports, 0);
        assertTrue(text, text.contains("Tržba CELKEM 478.00 Kč\n"));
        // rate, base, VAT, total: 3 beers and one bread
        assertTrue(text, text.contains("  15%   100.00    15.00   115.00\n"));
        // 121 with 21 % included splits into base 100 and VAT 21, so three beers give 300, 63 and
        // 363; the bread's 115 at 15 % gives 100, 15 and 115.
        assertTrue(text, text.contains("  21%   300.00    63.00   363.00\n"));
        assertTrue(text, text.contains("CELKEM      478.00\n"));
        // yesterday had no sales
        assertEquals("0", rowSum(reports, 1));
    }

    @Test
    public void eachReportTypeFromTheMenuGivesItsOwnReport() {
        ActivityReports reports = openReports();
        // Idling lets the activity finish building its toolbar menu before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) reports.findViewById(R.id.toolbar)).getMenu();
        // One menu item per report type, eight in all.
        assertEquals(8, menu.size());
        String line = "\n--------------------------------\n";
        // Mark i belongs to menu item i; the second is the first receipt, base 200 + 100 = 300,
        // VAT 42 + 15 = 57, total 357.
        String[] marks = {
                "Kč\n" + line + "Sazba",                           // overview: VAT table only
                "        300.00    57.00   357.00\n",             // receipts with their VAT
                "Celkem\n        Kusů x Položka",                 // items sold, receipt by receipt
                "Pivo               3      363.00\n",            // sales summed per item
                "Nápoje - Točené" + line + "Účtenka",             // items by category path
                "Nápoje - Točené" + line + "Položka",             // sales by category path
                "\nNápoje" + line + "Položka",                    // sales by main category
                "Účtenka Datum        Částka"};                  // registered receipts
        Set<String> texts = new HashSet<>();
        for (int i = 0; i < menu.size(); i++) {
            // Choosing an item switches the report type, stores the item's index in Configuration
            // and retitles the action bar.
            menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
            assertTrue(menu.getItem(i).isChecked());
            assertEquals(i, Configuration.getReportType(app));
            assertEquals(menu.getItem(i).getTitle(), reports.getSupportActionBar().getTitle());
            String text = openReport(reports, 0);
            assertTrue(i + ": " + text, text.contains(marks[i]));
            texts.add(text);
        }
        // Eight distinct texts show that no two report types gave the same report.
        assertEquals(8, texts.size());
    }

    @Test
    public void registeredReceiptsLeaveOutASaleNotRegistered() throws Exception {
        // Enables sales that are not registered; the noreg menu item then switches the next sale
        // to that mode.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("noregEnabled", true).apply();
        shadowOf(main).clickMenuItem(R.id.action_noreg);
        tap(app.getString(R.string.All));
        tap("Chleba");
        // pay(0): this sale must not add a FIK to the issued list.
        pay(0);

        ActivityReports reports = openReports();
        // The day now shows 478 + 115 = 593, with 115 listed as not registered.
        assertEquals("593", rowSum(reports, 0));
        String overview = openReport(reports, 0);
        assertTrue(overview, overview.contains("Tržba CELKEM 593.00 Kč\nNeevidováno  115.00 Kč\n"));

        shadowOf(Looper.getMainLooper()).idle();
        ((Toolbar) reports.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_registered_receipts, 0);
        String registered = openReport(reports, 0);
        assertTrue(registered, registered.contains("Tržba CELKEM 478.00 Kč\n\n"));
        assertTrue(registered, registered.contains("   121.00 \n---"));
        assertTrue(registered, registered.contains("CELKEM      478.00\n"));
    }

    @Test
    public void customDateRangeSumsTheChosenDays() {
        ActivityReports reports = openReports();
        // The custom-range row shows no sum until both dates are chosen.
        assertEquals("", rowSum(reports, 10));
        Calendar today = Calendar.getInstance();
        pickDate(reports, R.id.textView_from, today);
        // only one bound: still no sum
        assertEquals("", rowSum(reports, 10));
        pickDate(reports, R.id.textView_to, today);
        // From today to today takes in both receipts, 478.
        assertEquals("478", rowSum(reports, 10));

        String text = openReport(reports, 10);
        assertTrue(text, text.contains("Tržba CELKEM 478.00 Kč\n"));

        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        pickDate(reports, R.id.textView_to, yesterday);
        // With today as the start and yesterday as the end no day falls in the range, so the sum
        // is 0.
        assertEquals("0", rowSum(reports, 10));
    }

    @Test
    public void rowsPastTheFirstTwoAskForTheOperatorPin() {
        // With an operator PIN set, row 2 shows "---" instead of its sum until the PIN is given.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pinOperator", "1234").apply();
        ActivityReports reports = openReports();
        assertEquals("478", rowSum(reports, 0));
        assertEquals("---", rowSum(reports, 2));

        // a wrong PIN keeps the sums hidden and opens no report
        ShadowAlertDialog.reset();
        shadowOf((ListView) reports.findViewById(R.id.listView_reports)).performItemClick(2);
        shadowOf(Looper.getMainLooper()).idle();
        // The PIN dialog is a support fragment tagged with the clicked row's position.
        EditText pin = pinField(reports, "2");
        pin.setText("9999");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("---", rowSum(reports, 2));
        // No report dialog appeared: the latest AlertDialog holds no receipt text view.
        assertNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.textView_receipt));

        // the right one opens the clicked week's report and shows every sum
        pin.setText("1234");
        shadowOf(Looper.getMainLooper()).idle();
        TextView report = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.textView_receipt);
        assertTrue(report.getText().toString(), report.getText().toString().contains("Tržba CELKEM 478.00 Kč"));
        assertEquals("478", rowSum(reports, 2));
    }

    @Test
    public void printSaveTxtAndSharePdfOfAReport() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("bluetoothPrinter", "Tiskárna\n00:11:22:33:44:55").apply();
        ActivityReports reports = openReports();
        File storage = Environment.getExternalStorageDirectory();

        String text = openReport(reports, 0);
        // Earlier services are cleared, so getNextStartedService returns the print request.
        shadowOf(app).clearStartedServices();
        clickInReport(R.id.button_print);
        Intent print = shadowOf(app).getNextStartedService();
        assertEquals(BluetoothPrinterService.class.getName(), print.getComponent().getClassName());
        assertEquals("PRINT", print.getAction());
        // the printer gets the report's lines (without diacritics, as set by default)
        String printed = new String(print.getByteArrayExtra("DATA"), Charset.forName("ISO-8859-1"));
        assertTrue(printed, printed.contains("Trzba CELKEM 478.00 Kc\n"));
        assertTrue(printed, printed.contains("  21%   300.00    63.00   363.00\n"));

        // Each button dismisses the dialog, so the report is opened again before the next one.
        openReport(reports, 0);
        clickInReport(R.id.button_save);
        File[] saved = storage.listFiles((dir, name) -> name.startsWith("prehled_") && name.endsWith(".txt"));
        assertEquals(1, saved.length);
        // The saved file holds exactly the text shown in the dialog.
        assertEquals(text, new String(Files.readAllBytes(saved[0].toPath()), "UTF-8"));
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        // Saving ends with a message dialog confirming the new file.
        assertTrue(shadowOf(done).getMessage().toString().startsWith("Soubor se úspěšně vytvořil"));

        openReport(reports, 0);
        clickInReport(R.id.button_sharePdf);
        Intent chooser = shadowOf(reports).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", share.getType());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
        // The shared PDF is written as prehled.pdf in the storage root; its first four bytes must
        // be the PDF signature.
        byte[] pdf = Files.readAllBytes(new File(storage, "prehled.pdf").toPath());
        assertEquals("%PDF", new String(pdf, 0, 4, "US-ASCII"));
    }

    // ---------------------------------------------------------------- the user's steps

    /** Taps the button of the main screen's category row or wares grid that shows this text. */
    private void tap(String text) {
        // Searches the category row before the wares grid; the first button with the text wins.
        for (int id : new int[] {R.id.recyclerView_categories, R.id.recyclerView_ware}) {
            RecyclerView grid = main.findViewById(id);
            // RecyclerView creates child views only during layout, so the layout is forced before
            // its children are read.
            layout(grid);
            for (int i = 0; i < grid.getChildCount(); i++) {
                Button button = grid.getChildAt(i).findViewById(R.id.button_name);
                if (button.getText().toString().equals(text)) {
                    button.performClick();
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
            }
        }
        // Fails when neither list shows a button with the text.
        throw new AssertionError("No button " + text);
    }

    private static void layout(View view) {
        View root = view.getRootView();
        // Measures the whole view tree at its current size exactly and lays it out again, so
        // pending adapter changes turn into child views.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
    }

    /** Taps Pay and waits until the receipt went through the EET stand-in and the screen is clear. */
    private void pay() throws InterruptedException {
        pay(1);
    }

    private void pay(int registered) throws InterruptedException {
        // The FIK count expected once this payment ends: one more for a registered sale, unchanged
        // for pay(0).
        int issued = StandInServers.issued().size() + registered;
        main.findViewById(R.id.button_done).performClick();
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Done when the expected FIKs were issued and the screen holds no named rows.
            if (StandInServers.issued().size() == issued && !hasRows()) {
                return;
            }
            Thread.sleep(20);
        }
        // Reached after 20 seconds without both conditions.
        throw new AssertionError("Payment did not finish");
    }

    private boolean hasRows() {
        for (Item item : main.getItems()) {
            // A row with an empty name or the name Položka counts as empty.
            if (!item.name.isEmpty() && !item.name.equals("Položka")) {
                return true;
            }
        }
        return false;
    }

    private ActivityReports openReports() {
        shadowOf(main).clickMenuItem(R.id.action_reports);
        // The menu click only records the intent; the activity is built from it here.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityReports.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ActivityReports.class, intent).setup().get();
    }

    private static View row(ActivityReports reports, int position) {
        ListView list = reports.findViewById(R.id.listView_reports);
        layout(list);
        // getChildAt counts from the first visible row, so the position must be on screen after
        // the layout.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String rowSum(ActivityReports reports, int position) {
        return ((TextView) row(reports, position).findViewById(R.id.textView_sum)).getText().toString();
    }

    /** Taps a row and returns the text of the report dialog it opens. */
    private static String openReport(ActivityReports reports, int position) {
        // Forgets earlier dialogs, so getLatestAlertDialog returns the one this click opens.
        ShadowAlertDialog.reset();
        shadowOf((ListView) reports.findViewById(R.id.listView_reports)).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.textView_receipt);
        return text.getText().toString();
    }

    private static void clickInReport(int buttonId) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Every report button is expected to close its dialog.
        assertTrue(shadowOf(dialog).hasBeenDismissed());
    }

    private static void pickDate(ActivityReports reports, int fieldId, Calendar day) {
        // Clicking the from or to field of row 10 opens a DatePickerDialog.
        row(reports, 10).findViewById(fieldId).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // Confirming the date applies it to the row and recomputes the row's sum.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static EditText pinField(ActivityReports reports, String tag) {
        // The tag is the row's position as text, as passed by the caller.
        DialogFragment pin = (DialogFragment) reports.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(pin);
        return pin.getDialog().findViewById(R.id.editText);
    }
}
