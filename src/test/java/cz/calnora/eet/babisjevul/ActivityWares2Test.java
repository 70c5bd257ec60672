/*
 * Drives the wares screen opened from the main screen under Robolectric on a 600 by 1200 dp
 * configuration. Tests seed items in EetDb, open the screen through the main menu and act on its
 * list, dialogs, search, menu and drag gestures. They then check both the visible rows and the
 * stored items. Some tests go back to the main screen and tap its category and ware grids to see
 * that changes reach selling. While the wares screen is open the main activity is paused and
 * stopped, then restarted when the test returns to it. Rows are read from laid-out views, so
 * helpers force a measure and layout of the window before reading children.
 */
package cz.calnora.eet.babisjevul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import servers.StandInServers;

/** The wares screen opened from the main screen: the assortment the main screen sells from. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h1200dp")
public class ActivityWares2Test {

    private Application app;
    private ActivityController<ActivityMain> mainController;
    /**
     * Replaced each time openWares runs; the EUR test opens the screen twice.
     */
    private ActivityWares2 wares;

    @Before
    public void openFromMainScreen() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestServers.up(app);
        // Granted so CSV backup and restore work without a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // not the first start: the sample assortment is not added
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("initialized", true).apply();
        // Built once and kept through openWares and backToMain, so the grids it shows must pick up
        // changes made on the wares screen.
        mainController = Robolectric.buildActivity(ActivityMain.class).setup();
    }

    @After
    public void stopServers() {
        StandInServers.stop();
    }

    @Test
    public void addedCategoryAndWareShowInTheMainScreenGrid() {
        openWares();
        addFromFab(true, "Nápoje", "");
        // Type 2 holds categories and type 1 wares, as the asserts in these tests read them.
        assertEquals(1, new EetDb().getItemsByType(app, 2).size());
        // open the new category in the tree, then add a ware into it
        shadowOf((ListView) wares.findViewById(R.id.listView_tree)).performItemClick(1);
        addFromFab(false, "Pivo", "45");
        assertEquals(listOf("Pivo"), wareNames());
        assertEquals("45", rowText(0, R.id.textView_itemPrice));
        Item category = new EetDb().getItemsByType(app, 2).get(0);
        Item ware = new EetDb().getItemsByType(app, 1).get(0);
        assertEquals(category.itemId, ware.parentId);
        assertEquals(45.0, ware.price, 0);
        // VAT 21 is never typed in addFromFab; the ware gets it without input.
        assertEquals(21.0, ware.vat, 0);

        backToMain();
        tapInMain("Nápoje");
        tapInMain("Pivo");
        // After one tap on Pivo the title starts with its price, 45 Kč.
        assertTrue(mainController.get().getSupportActionBar().getTitle().toString().startsWith("45 Kč"));
    }

    @Test
    public void editedPriceIsStoredAndSold() {
        new EetDb().insertItem(app, new Item(1, 0, 0, "Pivo", 45, 21, "#2196F3"));
        openWares();
        shadowOf(waresList()).performItemClick(0);
        EditText price = editDialog().findViewById(R.id.editText_itemPrice);
        assertEquals("45", price.getText().toString());
        price.setText("52.5");
        saveEditDialog();
        // A price with a fraction shows two decimals, 52.5 as 52.50, where 45 showed as 45.
        assertEquals("52.50", rowText(0, R.id.textView_itemPrice));
        assertEquals(52.5, new EetDb().getItemsByType(app, 1).get(0).price, 0);

        backToMain();
        tapInMain("Pivo");
        // The main screen's title rounds to whole crowns: 52.5 shows as 53.
        assertTrue(mainController.get().getSupportActionBar().getTitle().toString().startsWith("53 Kč"));
    }

    @Test
    public void draggingAWareMovesItButNotOntoACategory() {
        EetDb db = new EetDb();
        db.insertItem(app, new Item(2, 0, 1, "Nápoje", 0, 0, "#607D8B"));
        db.insertItem(app, new Item(1, 0, 0, "Pivo", 45, 21, "#2196F3"));
        db.insertItem(app, new Item(1, 0, 0, "Rum", 80, 21, "#2196F3"));
        openWares();
        assertEquals(listOf("Nápoje", "Pivo", "Rum"), wareNames());

        // Rows 1 and 2 are the two wares; dragging Pivo onto Rum swaps them, and the new order is
        // stored.
        drag(1, 2);
        assertEquals(listOf("Nápoje", "Rum", "Pivo"), wareNames());
        assertEquals(listOf("Rum", "Pivo"), storedNames(1));

        // wares swap only with wares
        drag(1, 0);
        // Dropping a ware on row 0, the category, leaves both the shown and the stored order
        // unchanged.
        assertEquals(listOf("Nápoje", "Rum", "Pivo"), wareNames());
        assertEquals(listOf("Rum", "Pivo"), storedNames(1));
    }

    @Test
    public void searchFindsWaresByNameInAnyCategory() throws Exception {
        EetDb db = new EetDb();
        db.insertItem(app, new Item(2, 0, 1, "Nápoje", 0, 0, "#607D8B"));
        db.insertItem(app, new Item(1, 1, 0, "Pivo světlé", 45, 21, "#2196F3"));
        db.insertItem(app, new Item(1, 1, 0, "Rum", 80, 21, "#2196F3"));
        db.insertItem(app, new Item(1, 0, 0, "Pivo tmavé", 48, 21, "#2196F3"));
        openWares();
        SearchView search = wares.findViewById(R.id.searchview);

        // An upper-case query against mixed-case names shows matching ignores case, and it finds
        // wares at the root and inside Nápoje.
        search.setQuery("PIVO", false);
        // Filtered rows fill in asynchronously, so the looper is polled for up to 10 s until two
        // rows appear.
        long end = System.currentTimeMillis() + 10000;
        while (wareNames().size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(listOf("Pivo tmavé", "Pivo světlé"), wareNames());
        // While searching, the category tree is emptied.
        assertEquals(0, ((ListView) wares.findViewById(R.id.listView_tree)).getAdapter().getCount());

        // clearing the query brings back the tree and the open category
        search.setQuery("", false);
        shadowOf(Looper.getMainLooper()).idle();
        // The unfiltered root returns: the category row and the single root ware.
        assertEquals(listOf("Nápoje", "Pivo tmavé"), wareNames());
        assertEquals(2, ((ListView) wares.findViewById(R.id.listView_tree)).getAdapter().getCount());
    }

    @Test
    public void contextMenuDeletesAWareOrACategoryWithItsContent() {
        EetDb db = new EetDb();
        db.insertItem(app, new Item(2, 0, 1, "Nápoje", 0, 0, "#607D8B"));
        db.insertItem(app, new Item(2, 1, 2, "Točené", 0, 0, "#607D8B"));
        db.insertItem(app, new Item(1, 2, 0, "Pivo", 45, 21, "#2196F3"));
        db.insertItem(app, new Item(1, 0, 0, "Chleba", 30, 15, "#2196F3"));
        openWares();
        assertEquals(listOf("Nápoje", "Chleba"), wareNames());

        // The context menu offers one entry, titled by the string resource followed by the item
        // name.
        deleteByContextMenu(1, app.getString(R.string.Delete_ware) + "Chleba");
        assertEquals(listOf("Nápoje"), wareNames());
        assertEquals(listOf("Pivo"), storedNames(1));

        // Deleting Nápoje also removes its subcategory Točené and the Pivo inside it, so no items
        // of either type remain.
        deleteByContextMenu(0, app.getString(R.string.Delete_group) + "Nápoje");
        assertEquals(listOf(), wareNames());
        assertEquals(listOf(), storedNames(1));
        assertEquals(listOf(), storedNames(2));
        // Only the tree's fixed first row is left.
        assertEquals(1, ((ListView) wares.findViewById(R.id.listView_tree)).getAdapter().getCount());
    }

    @Test
    public void backupToCsvAndRestoreFromIt() throws Exception {
        EetDb db = new EetDb();
        db.insertItem(app, new Item(2, 0, 1, "Nápoje", 0, 0, "#607D8B"));
        // A comma and a degree sign in the name check that such text survives the round trip
        // through CSV.
        db.insertItem(app, new Item(1, 1, 0, "Pivo, 10°", 45, 21, "#2196F3"));
        db.insertItem(app, new Item(1, 0, 0, "Chleba", 30, 15, "#4CAF50"));
        openWares();

        menu(R.id.action_backup);
        File[] csv = Environment.getExternalStorageDirectory()
                .listFiles((dir, name) -> name.startsWith("zbozi_") && name.endsWith(".csv"));
        // Exactly one zbozi_*.csv backup file is expected in storage.
        assertEquals(1, csv.length);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith("Soubor se úspěšně vytvořil"));

        // the assortment is lost and then restored from the backup
        menu(R.id.action_remove);
        // Remove asks for confirmation; the positive button clears all wares and categories.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(listOf(), wareNames());

        menu(R.id.action_restore);
        DialogFragment select = (DialogFragment) wares.getFragmentManager().findFragmentByTag("dialogSelectFile");
        ListView files = select.getDialog().findViewById(R.id.listView_files);
        // Lays the chooser out first so its rows exist for findIndexOfItemContainingText.
        layout(files);
        shadowOf(files).performItemClick(shadowOf(files).findIndexOfItemContainingText(csv[0].getName()));
        shadowOf(Looper.getMainLooper()).idle();
        // The count is 3: the category and both wares.
        assertEquals("Načteno položek: 3", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(listOf("Nápoje", "Chleba"), wareNames());
        assertEquals(listOf("Pivo, 10°", "Chleba"), storedNames(1));
        // Wares under parent id 1, the one Pivo was inserted under, come back with price and VAT
        // from the CSV.
        List<Item> drinks = new EetDb().getItemsByTypeAndParentId(app, 1, 1);
        assertEquals(45.0, drinks.get(0).price, 0);
        assertEquals(21.0, drinks.get(0).vat, 0);
    }

    @Test
    public void convertToEurUsesTheExchangeRate() {
        new EetDb().insertItem(app, new Item(1, 0, 0, "Pivo", 45, 21, "#2196F3"));
        openWares();
        // With no exchange rate stored the item is disabled.
        assertFalse(optionsMenu().findItem(R.id.action_convert_eur).isEnabled());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("exchangeRate", "25.5").apply();
        // Opened again after storing the rate, so the menu is built with it.
        openWares();
        assertTrue(optionsMenu().findItem(R.id.action_convert_eur).isEnabled());
        menu(R.id.action_convert_eur);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().contains("kurzem 25.5 Kč/EUR"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // 45 / 25.5 = 1.7647..., stored rounded to two decimals as 1.76.
        assertEquals(1.76, new EetDb().getItemsByType(app, 1).get(0).priceEur, 0);
        assertEquals("1.76", rowText(0, R.id.textView_itemPriceEur));
        // The EUR price column shows once a ware has a EUR price.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.textView_itemPriceEur).getVisibility());
        assertEquals("Bylo aktualizováno 1 položek.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void wareWithEmptyNameIsSavedAsTyped() {
        openWares();
        // An empty name is not refused; the ware is saved with price 20.
        addFromFab(false, "", "20");
        assertEquals(listOf(""), wareNames());
        Item ware = new EetDb().getItemsByType(app, 1).get(0);
        assertEquals("", ware.name);
        assertEquals(20.0, ware.price, 0);
    }

    // ---------------------------------------------------------------- the user's steps

    private void openWares() {
        // The click only records the intent; it is checked to target ActivityWares2 and then used
        // to build the screen.
        shadowOf(mainController.get()).clickMenuItem(R.id.action_wares);
        Intent intent = shadowOf(mainController.get()).getNextStartedActivity();
        assertEquals(ActivityWares2.class.getName(), intent.getComponent().getClassName());
        // The main screen goes to the background as when another activity covers it, so
        // backToMain's restart and resume follow a valid order.
        mainController.pause().stop();
        wares = Robolectric.buildActivity(ActivityWares2.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void backToMain() {
        wares.finish();
        // Restart, start and resume is the order a stopped activity comes back in.
        mainController.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Menu optionsMenu() {
        // The screen's actions live on its Toolbar menu, so items are found and run there.
        return ((Toolbar) wares.findViewById(R.id.toolbar)).getMenu();
    }

    private void menu(int id) {
        // Reset so that getLatestAlertDialog afterwards can only return a dialog shown by this
        // action.
        ShadowAlertDialog.reset();
        optionsMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** FAB, then the new item dialog: kind, name and price typed, Save. */
    private void addFromFab(boolean category, String name, String price) {
        wares.findViewById(R.id.fab).performClick();
        Dialog dialog = editDialog();
        // The radio button is clicked, not just checked, so the dialog reacts and shows or hides
        // the price field.
        dialog.findViewById(category ? R.id.radioButton_isCategory : R.id.radioButton_isWare).performClick();
        ((EditText) dialog.findViewById(R.id.editText_itemName)).setText(name);
        if (!category) {
            ((EditText) dialog.findViewById(R.id.editText_itemPrice)).setText(price);
        } else {
            // For a category the price field is hidden, so no price is typed.
            assertEquals(View.GONE, dialog.findViewById(R.id.editText_itemPrice).getVisibility());
        }
        saveEditDialog();
    }

    private Dialog editDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        // The same dialogEditWare fragment serves new items from the FAB and edits from a row
        // click.
        DialogFragment fragment = (DialogFragment) wares.getFragmentManager().findFragmentByTag("dialogEditWare");
        assertNotNull(fragment);
        return fragment.getDialog();
    }

    private void saveEditDialog() {
        Dialog dialog = editDialog();
        dialog.findViewById(R.id.button_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A dialog still showing means the save did not go through.
        assertFalse(dialog.isShowing());
    }

    private DynamicListView waresList() {
        DynamicListView list = wares.findViewById(R.id.listView_wares);
        // Rows exist only after a layout pass, so every read lays the window out first.
        layout(list);
        return list;
    }

    private View row(int position) {
        DynamicListView list = waresList();
        // getChildAt counts from the first visible row; e.g. position 3 with row 1 first visible
        // is child 2.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private String rowText(int position, int viewId) {
        return ((TextView) row(position).findViewById(viewId)).getText().toString();
    }

    private List<String> wareNames() {
        DynamicListView list = waresList();
        List<String> names = new ArrayList<>();
        // Only laid-out children are read, so the names are the visible rows in display order.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.textView_itemName)).getText().toString());
        }
        return names;
    }

    private List<String> storedNames(int type) {
        List<String> names = new ArrayList<>();
        for (Item item : new EetDb().getItemsByType(app, type)) {
            names.add(item.name);
        }
        return names;
    }

    /** A finger on the row's icon, moved to the other row and lifted. */
    private void drag(int from, int to) {
        DynamicListView list = waresList();
        View icon = row(from).findViewById(R.id.imageView_icon);
        Rect rect = new Rect();
        icon.getDrawingRect(rect);
        // The icon's bounds are moved into the list's coordinates, since touch events reach the
        // list, not the icon.
        list.offsetDescendantRectToMyCoords(icon, rect);
        View target = row(to);
        float x = rect.centerX();
        // The vertical centre of the target row, so the finger ends well inside the row being
        // replaced.
        float y = (target.getTop() + target.getBottom()) / 2f;
        long time = SystemClock.uptimeMillis();
        // Down on the icon's centre, one move to the target, then up, with timestamps 50 ms apart.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, rect.centerY(), 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void deleteByContextMenu(int position, String title) {
        ShadowAlertDialog.reset();
        // performLongClick returns true only when a listener consumed it, which the assert
        // requires.
        assertTrue(row(position).performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, menu.getListView().getAdapter().getCount());
        assertEquals(title, menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tapInMain(String text) {
        gridButton(text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Button gridButton(String text) {
        // Searches the categories grid, then the wares grid; the first button with exactly that
        // text wins.
        for (int id : new int[] {R.id.recyclerView_categories, R.id.recyclerView_ware}) {
            RecyclerView grid = mainController.get().findViewById(id);
            layout(grid);
            for (int i = 0; i < grid.getChildCount(); i++) {
                Button button = grid.getChildAt(i).findViewById(R.id.button_name);
                if (button.getText().toString().equals(text)) {
                    return button;
                }
            }
        }
        throw new AssertionError("No button " + text + " on the main screen");
    }

    private static void layout(View view) {
        View root = view.getRootView();
        // Measures the whole window at its current size and lays it out in place; without this the
        // lists and grids have no children to read.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
    }

    @SafeVarargs
    private static <T> List<T> listOf(T... values) {
        // Builds a plain ArrayList for assertEquals against the lists the helpers return; with no
        // values it is an empty list.
        List<T> list = new ArrayList<>();
        for (T value : values) {
            list.add(value);
        }
        return list;
    }
}
