package cz.calnora.eet.babisjevul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import servers.StandInServers;

/** The Item field rules of ItemsActivity (selling screen) and DialogFragmentEditWare (wares). */
@RunWith(RobolectricTestRunner.class)
public class ItemsRulesTest {

    /**
     * The Robolectric application, kept so tests can write default shared preferences before they
     * build an activity.
     */
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TestServers.up(context);
    }

    @After
    public void stopServers() {
        StandInServers.stop();
    }

    /** Types name, price, amount (and VAT if given) into the last row; Next on the price adds a row. */
    private static void typeRow(ActivityMain main, String name, String price, String amount, String vat, boolean next) {
        // Always the last child, so after a Next from the previous call the row typed into is the
        // one that Next added.
        View row = main.layoutItems.getChildAt(main.layoutItems.getChildCount() - 1);
        ((EditText) row.findViewById(R.id.editText_itemName)).setText(name);
        ((EditText) row.findViewById(R.id.editText_itemAmount)).setText(amount);
        // null leaves the row's VAT field as the screen filled it, which the tax test relies on
        // for its default rate.
        if (vat != null) {
            ((EditText) row.findViewById(R.id.editText_itemTax)).setText(vat);
        }
        // The price is typed last because the Next action is sent from this field, after the other
        // fields already hold their values.
        EditText priceField = row.findViewById(R.id.editText_itemPrice);
        priceField.setText(price);
        if (next) {
            priceField.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        }
    }

    private static String title(ActivityMain main) {
        return main.getSupportActionBar().getTitle().toString();
    }

    @Test
    public void typedRowsAndDiscountsMakeTheTotal() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();

        typeRow(main, "Rohlík", "25", "3", null, true);
        typeRow(main, "Mléko", "20", "2", null, false);
        // Only the first call pressed Next, so there are just the two typed rows and no empty row
        // after them.
        assertEquals(2, main.layoutItems.getChildCount());
        // 25 x 3 + 20 x 2 = 75 + 40 = 115.
        assertEquals("115 Kč total", title(main));
        assertTrue(main.findViewById(R.id.button_done).isEnabled());

        // 10 % off the last row (20 x 2), then 20 % off the purchase (111)
        main.onClickOkDiscount("10", Item.TYPE_DISCOUNT_ON_ITEM);
        // Worked through: 10 % of 40 is 4, giving 111; 20 % of 111 is 22.20; 111 - 22.20 = 88.80,
        // which the title shows as 89.
        main.onClickOkDiscount("20", Item.TYPE_DISCOUNT_ON_PURCHASE);
        assertEquals("89 Kč total", title(main));
        // Row 0 and row 1 are the typed rows, row 2 is the discount on the last item and row 3 is
        // the discount on the purchase.
        View purchaseRow = main.layoutItems.getChildAt(3);
        assertEquals("Sleva na nákup 20 %", ((EditText) purchaseRow.findViewById(R.id.editText_itemName)).getText().toString());
        assertEquals("-22.20", ((EditText) purchaseRow.findViewById(R.id.editText_itemPrice)).getText().toString());
        assertEquals("-4.00", ((EditText) main.layoutItems.getChildAt(2).findViewById(R.id.editText_itemPrice)).getText().toString());
    }

    @Test
    public void excludeTaxPricesRowFromNetPriceWithVat() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("isTaxable", true).putBoolean("excludeTax", true).apply();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();

        // default VAT 21: 100 net x 2 = 242; a row typed with VAT 15: 200 net = 230
        typeRow(main, "Káva", "100", "2", null, true);
        // 100 x 2 x 1.21 = 242 and 200 x 1.15 = 230, so the two rows add up to 472.
        typeRow(main, "Kniha", "200", "1", "15", false);
        assertEquals("472 Kč total", title(main));
        // With excludeTax on, the typed 100 is expected in priceExclTax while price stays 0.
        Item first = main.getItems().get(0);
        assertEquals(100, first.priceExclTax, 0.001);
        assertEquals(0, first.price, 0.001);
    }

    private static Dialog wareDialog(ActivityWares2 wares) {
        // Idling the main looper runs the pending fragment transaction; before that, the dialog
        // cannot yet be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment fragment = (DialogFragment) wares.getFragmentManager().findFragmentByTag("dialogEditWare");
        return fragment.getDialog();
    }

    private static Item storedWare(Context context) {
        // Wares are stored as type 1 under parent 0, and exactly one is expected, so a second save
        // must update that ware rather than add another.
        List<Item> stored = new EetDb().getItemsByTypeAndParentId(context, 1, 0);
        assertEquals(1, stored.size());
        return stored.get(0);
    }

    @Test
    public void wareDialogStoresPriceWithVatAndItsNetPrice() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isTaxable", true).apply();
        ActivityWares2 wares = Robolectric.buildActivity(ActivityWares2.class).setup().get();

        // a new ware from the FAB, its price typed with VAT
        wares.findViewById(R.id.fab).performClick();
        Dialog dialog = wareDialog(wares);
        ((EditText) dialog.findViewById(R.id.editText_itemName)).setText("Chléb");
        ((EditText) dialog.findViewById(R.id.editText_itemPrice)).setText("121");
        ((EditText) dialog.findViewById(R.id.editText_itemTax)).setText("21");
        dialog.findViewById(R.id.button_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Item ware = storedWare(context);
        assertEquals("Chléb", ware.name);
        assertEquals(1, ware.type);
        assertEquals(121, ware.price, 0.001);
        assertEquals(21, ware.vat, 0.001);

        // with prices shown without tax, the ware reads back with its net price by its VAT rate
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("excludeTax", true).apply();
        // 121 with VAT 21 reads back as 121 / 1.21 = 100 once excludeTax is on.
        assertEquals(100, WaresHelper.getItemsByCategory(context, 0).get(0).priceExclTax, 0.001);

        // tapping the ware shows that net price; saving stores it beside the price with VAT
        wares = Robolectric.buildActivity(ActivityWares2.class).setup().get();
        ListView list = wares.findViewById(R.id.listView_wares);
        // Tapping the first list row opens the same edit dialog for the stored ware.
        list.performItemClick(list.getChildAt(0), 0, 0);
        dialog = wareDialog(wares);
        EditText price = dialog.findViewById(R.id.editText_itemPrice);
        // The decimal comma is swapped for a dot, so the check accepts either separator in the
        // shown price.
        assertEquals(100, Double.parseDouble(price.getText().toString().replace(',', '.')), 0.001);
        dialog.findViewById(R.id.button_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // storedWare still finds exactly one ware, so the save edited it in place; it now holds
        // the net 100 beside the 121 with VAT.
        ware = storedWare(context);
        assertEquals(100, ware.priceExclTax, 0.001);
        assertEquals(121, ware.price, 0.001);
    }
}
