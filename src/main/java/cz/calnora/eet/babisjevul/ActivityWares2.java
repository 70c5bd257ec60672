/*
 * Activity for browsing and editing a tree of categories (type 2 items) and wares (type 1 items)
 * stored through EetDb. Categories load into unsortedListCategories. updateListCategories then
 * flattens them depth-first into listCategories, with a nesting level in tmp. updateViewWares
 * fills listWares with the child categories of currentCategoryId followed by that category's wares
 * read from the database, and the two lists back the two inner adapters. addItem, removeItem and
 * updateItem write to EetDb first and then patch the in-memory lists. Typing in the SearchView
 * replaces both lists with matches that a background TaskSearch finds.
 */
package cz.calnora.eet.babisjevul;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * One object serves as the add button's click listener, the item-click listener of both lists, the
 * drag-swap listener of the ware list and the search listener, so the shared callbacks check which
 * view raised them.
 */
public class ActivityWares2 extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener, DynamicListView.OnEventListener,
        SearchView.OnQueryTextListener
{
    /**
     * Request codes handed to WaresHelper for export and import; onRequestPermissionsResult
     * compares against them to rerun the matching operation once storage permission is granted.
     */
    private static final int EXPORT_WARES = 1;
    private static final int IMPORT_WARES = 2;

    /**
     * Flattened depth-first copy of unsortedListCategories shown by the tree list; it is emptied
     * while a search query is active.
     */
    private List<Item> listCategories;
    /**
     * Every category read from the database plus the synthetic root item appended in
     * getUnsortedCategories, in the order they were loaded.
     */
    private List<Item> unsortedListCategories;
    /**
     * Rows of the ware list: child categories of the open category first, then its wares, or
     * search results while a query is active.
     */
    public List<Item> listWares;

    /**
     * Id of the open category; 0 is the starting category, and the value survives recreation
     * through onSaveInstanceState.
     */
    private long currentCategoryId;

    private ArrayAdapterCategories adapterCategories;
    private ArrayAdapterWares adapterWares;
    private ListView listviewCategories;
    private DynamicListView listviewWares;
    private TaskSearch taskSearch;

    /**
     * Display flags read from Configuration once in onCreate; they choose both the visible header
     * columns and the visible fields in each row.
     */
    private boolean isAmountVisible;
    private boolean isVatVisible;
    private boolean isCodeVisible;
    private boolean isSpecialTaxMode;
    private boolean isCzk;
    private boolean isEur;
    private boolean isExcludeTax;

    @Override
    public boolean isSwapable(ListView parent, int startPosition, int endPosition) {
        // Only rows of the ware list can be swapped, and only when both rows are wares, which
        // keeps categories grouped at the top. An out-of-range position throws inside the try, and
        // the swap is refused.
        if (parent == listviewWares) {
            try {
                // prehazovat lze jen zbozi (typ 1) mezi sebou
                if (listWares.get(startPosition).type == 1 && listWares.get(startPosition).type == listWares.get(endPosition).type)
                    return true;
                else
                    return false;
            }
            catch (Exception ex) {}
        }

        return false;
    }

    /**
     * Only the floating add button registers this listener; index -1 opens the edit dialog for a
     * new ware in the open category.
     */
    @Override
    public void onClick(View v) {
        // VYTVORENI NOVEHO ZBOZI

        // otevreme dialog na vytvoreni noveho zbozi
        DialogFragmentEditWare
                .newInstance(-1, this.currentCategoryId)
                .show(getFragmentManager(), "dialogEditWare");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only the ware list receives a menu item in onCreateContextMenu, so the position indexes
        // listWares.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final int position = info.position;

        // uzivatel klikl so kontextoveho menu
        switch (item.getItemId()) {
            // Same steps as removeItem: a ware deletes one row, while a category first removes its
            // whole subtree, then its own row, and then rebuilds the tree list.
            case 1: {
                // uzivatel si preje odstranit ware
                Item ware = listWares.get(position);

                if (ware.type == 1) {
                    // odstranime zbozi
                    new EetDb().deleteItemById(this, ware.localId);
                }
                else {
                    // odstranime podstrom
                    removeSubitems(ware.itemId);
                    new EetDb().deleteItemById(this, ware.localId);

                    // a jeste zpracujeme seznam kategorii
                    unsortedListCategories.remove(ware);

                    // zaktualizujeme zobrazeni treepicker
                    updateListCategories();
                    adapterCategories.notifyDataSetChanged();
                }

                // a v kazdem pripade aktualizujeme seznam constu
                listWares.remove(ware);
                adapterWares.notifyDataSetChanged();
                break;
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start opens category 0; a recreated activity restores the category saved in
        // onSaveInstanceState.
        if (savedInstanceState == null) {
            // default hodnota
            currentCategoryId = 0;
        }
        else {
            currentCategoryId = savedInstanceState.getLong("currentCategoryId");
        }

        setContentView(R.layout.activity_wares2);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        isAmountVisible = Configuration.isStockSupported(this);
        isVatVisible = Configuration.isTaxable(this);
        // Special tax mode and excluded tax only take effect when Configuration reports taxable;
        // the non-short-circuit & still evaluates both calls.
        isSpecialTaxMode = Configuration.isSpecialTaxMode(this) & Configuration.isTaxable(this);
        isCodeVisible = Configuration.isCodeSupported(this);
        isCzk = true;
        // Euro prices are shown only when an exchange rate above zero is configured.
        isEur = Configuration.getExchangeRate(this) > 0;
        isExcludeTax = Configuration.isExcludeTax(this) & Configuration.isTaxable(this);

        // nastavime header listu zbozi
        findViewById(R.id.textView_control).setVisibility(View.GONE);
        findViewById(R.id.imageView_specialTaxMode).setVisibility(isSpecialTaxMode ? View.VISIBLE : View.GONE);
        findViewById(R.id.textView_code).setVisibility(isCodeVisible ? View.VISIBLE : View.GONE);
        findViewById(R.id.textView_amount).setVisibility(isAmountVisible ? View.VISIBLE : View.GONE);
        findViewById(R.id.textView_vat).setVisibility(isVatVisible ? View.VISIBLE : View.GONE);
        findViewById(R.id.textView_price).setVisibility(isCzk ? View.VISIBLE : View.GONE);
        findViewById(R.id.textView_price_eur).setVisibility(isEur ? View.VISIBLE : View.GONE);

        // seznam polozek stromu
        listCategories = new ArrayList<>();
        // Order matters here: the tree must be built before its adapter is created, and listWares
        // and adapterWares must both exist before updateViewWares runs, because it reads
        // listCategories and notifies adapterWares.
        getUnsortedCategories();
        updateListCategories();

        // adapter na seznam polozek stromu
        listviewCategories = findViewById(R.id.listView_tree);
        adapterCategories = new ArrayAdapterCategories(this, listCategories);
        listviewCategories.setAdapter(adapterCategories);

        listviewCategories.setOnItemClickListener(this);
        registerForContextMenu(listviewCategories);

        // list zbozi
        listWares = new ArrayList<>();

        // novy adapter na list s tlacitkama zbozi
        listviewWares = findViewById(R.id.listView_wares);
        adapterWares = new ArrayAdapterWares(this, listWares);
        // The DynamicListView calls isSwapable and onSwap through this field while a row is
        // dragged.
        listviewWares.onEventListener = this;
        listviewWares.setAdapter(adapterWares);

        listviewWares.setOnItemClickListener(this);
        registerForContextMenu(listviewWares);

        // nastavime klik na tlacitko pro pridani noveho zbozi
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(this);

        // nastavime list pro zobrazeni polozek v aktualne zvolene kategorii
        updateViewWares();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        /** Creating the context menu items */
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        final int position = info.position;
        String deleteText = "";

        // The menu title is the delete-group or delete-ware string followed by the row's name; its
        // item id 1 is what onContextItemSelected handles.
        if(view == listviewWares) {
            deleteText = getString(listWares.get(position).type == 2 ?
                    R.string.Delete_group :
                    R.string.Delete_ware) + listWares.get(position).name;

            menu.add(Menu.NONE, 1, 0, deleteText);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.wares, menu);

        // The convert action is always shown but enabled only when an exchange rate above zero is
        // configured.
        menu.findItem(R.id.action_convert_eur).setVisible(true);
        menu.findItem(R.id.action_convert_eur).setEnabled(Configuration.getExchangeRate(this) > 0);

        // The search view comes from the activity layout, not from the inflated menu.
        SearchView searchView = findViewById(R.id.searchview);
        searchView.setOnQueryTextListener(this);

        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // LIST
        if (parent == listviewCategories) {
            // uzivatel klikl na strom, otevreme slozku
            currentCategoryId = listCategories.get(position).itemId;
            // nastavime seznam za zbozim
            updateViewWares();
            // a refreshneme seznam kategorii
            adapterCategories.notifyDataSetChanged();
        }
        else if (parent == listviewWares) {
            // uzivatel klikl na wares, otevreme dialog se vsemi moznostmi
            DialogFragmentEditWare
                    .newInstance(position, this.currentCategoryId)
                    .show(getFragmentManager(), "dialogEditWare");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_backup:
                // ulozime sortiment do souboru
                exportWares();

                return true;

            case R.id.action_restore:
                // nacteme sortiment ze souboru
                importWares();

                return true;

            case R.id.action_remove:
                // vymazeme vsechno zbozi
                deleteWares();

                return true;

            case R.id.action_convert_eur:
                // prepocitame zbozi
                convertEur();

                return true;


            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // A new query cancels the running search so results from the old query do not reach the
        // lists; cancel(true) may also interrupt its thread.
        if (taskSearch != null)
            taskSearch.cancel(true);

        // Both lists are emptied, so the tree stays blank during a search and results appear one
        // by one; an empty query rebuilds the tree and the open category instead.
        listCategories.clear();
        listWares.clear();

        if (s.isEmpty()) {
            // text byl vymazan!
            updateListCategories();
            updateViewWares();
        }
        else {
            // provedeme vyhledavani
            taskSearch = new TaskSearch();
            taskSearch.execute(s);
        }

        adapterCategories.notifyDataSetChanged();
        adapterWares.notifyDataSetChanged();

        // Returning false leaves the SearchView's default handling in place.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // uzivatel dal povoleni pro praci s uloziste zarizeni
        if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case EXPORT_WARES:
                    exportWares();

                    break;

                case IMPORT_WARES:
                    importWares();

                    break;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // podrzime aktualni kategorii
        outState.putLong("currentCategoryId", currentCategoryId);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Swaps the two rows in listWares, then exchanges their localIds and writes both items back,
     * so each database row keeps its id but now holds the other item. Example: ware A with localId
     * 5 at position 0 and ware B with localId 7 at position 1 end as B(5) at 0 and A(7) at 1.
     * getItemId keeps returning the cached tmpLong, so the list's ids stay tied to the items.
     */
    @Override
    public void onSwap(ListView parent, int startPosition, int endPosition) {
        if (parent == listviewWares) {
            // menime dve polozky mezi sebou
            Item itemA = listWares.get(startPosition);
            Item itemB = listWares.get(endPosition);

            listWares.set(endPosition, itemA);
            listWares.set(startPosition, itemB);

            // a v databazi
            long tmpLocalId = itemA.localId;
            itemA.localId = itemB.localId;
            itemB.localId = tmpLocalId;

            EetDb eetDb = new EetDb();
            eetDb.updateItem(this, itemA);
            eetDb.updateItem(this, itemB);
        }
    }

    /**
     * After WaresHelper finishes converting, the open category is reloaded so the rows show the
     * new euro prices.
     */
    private void convertEur() {
        WaresHelper.convertEur(this, new WaresHelper.OnConvertEurDoneListener() {
            @Override
            public void onDone() {
                updateViewWares();
                adapterWares.notifyDataSetChanged();
            }
        });
    }

    /**
     * After the deletion, the tree is reloaded from the database and the view returns to category
     * 0, because the open category may no longer exist.
     */
    private void deleteWares() {
        WaresHelper.deleteWares(this, new WaresHelper.OnDeleteWaresListener() {
            @Override
            public void onDone() {
                // nastavime seznam za zbozim
                getUnsortedCategories();
                updateListCategories();
                adapterCategories.notifyDataSetChanged();

                currentCategoryId = 0;
                updateViewWares();
                adapterWares.notifyDataSetChanged();
            }
        });
    }

    /**
     * Converts dp to pixels as densityDpi / 160; for example, 24 dp at 480 dpi gives 24 * 3.0 = 72
     * px, truncated to int.
     */
    private int dp2px(float density) {
        // densityDpi / 160 gives pixels per dp
        float scaledDensity = getResources().getDisplayMetrics().densityDpi / 160.0F;

        return (int) (density * scaledDensity);
    }

    private void exportWares () {
        WaresHelper.exportWares(this, EXPORT_WARES);
    }

    /**
     * Depth-first walk that appends each item whose parentId equals currentParentId and then,
     * right after it, its own descendants, so listCategories is in tree order. The level is
     * incremented on entry: starting from -1 gives top-level items 0 and their children 1, stored
     * in tmp for indentation. Items whose parent is never reached are left out.
     */
    private void findSubitems(final List<Item> source, long currentParentId, int tmpLevel) {
        tmpLevel++;

        for (Item sourceItem : source) {
            if (sourceItem.parentId == currentParentId) {
                listCategories.add(sourceItem);

                // setup foldername level
                sourceItem.tmp = tmpLevel;
                findSubitems(source, sourceItem.itemId, tmpLevel);
            }
        }
    }

    /**
     * Loads every type 2 item and appends a synthetic root category titled by R.string.wares,
     * which is not written to the database.
     */
    private void getUnsortedCategories() {
        // nastavime strukturu stromu (vsechny kategorie)
        unsortedListCategories = new EetDb().getItemsByType(this, 2);

        // doplnime take root item
        Item firstItem = new Item(2, -1, 0,
                getString(R.string.wares), 0, 0, "#607D8B");
        unsortedListCategories.add(firstItem);
    }

    /**
     * Once the import finishes, the tree and the ware list are rebuilt the same way as after
     * deleteWares, back at category 0.
     */
    private void importWares() {
        WaresHelper.importWares(this, IMPORT_WARES, new WaresHelper.OnImportWaresListener() {
            @Override
            public void onDone() {
                // nastavime seznam za zbozim
                getUnsortedCategories();
                updateListCategories();
                adapterCategories.notifyDataSetChanged();

                currentCategoryId = 0;
                updateViewWares();
                adapterWares.notifyDataSetChanged();
            }
        });
    }

    /**
     * Recurses into every category child before calling deleteCategory for parentId, so the
     * deepest categories are handled first. The callers delete the category's own row by localId
     * afterwards.
     */
    private void removeSubitems(long parentId) {
        List<Item> dirs = WaresHelper.getItemsByCategory(this, parentId);

        for (Item item : dirs) {
            if (item.type == 2)
                removeSubitems(item.itemId);
        }

        // a na konci vymazeme jeste tuto kategorii
        new EetDb().deleteCategory(this, parentId);
    }

    /**
     * The title is the wares label followed by the path that WaresHelper builds for the category.
     */
    private void setTitleByCategory(long newCategoryId) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.wares) +
                    WaresHelper.getCurrentCategoryPath(this, newCategoryId));
        }
    }

    /**
     * -1 serves as both the parentId of top-level entries and the starting level, so those entries
     * get level 0.
     */
    private void updateListCategories() {
        listCategories.clear();
        findSubitems(unsortedListCategories, -1, -1);
    }

    /**
     * Categories come first, in tree order from listCategories, followed by the wares from EetDb;
     * addItem and isSwapable rely on this order. While listCategories is empty, as during a
     * search, no categories are added.
     */
    private void updateViewWares() {
        listWares.clear();

        // kategorie
        for (Item dir : listCategories) {
            if (dir.parentId == currentCategoryId)
                this.listWares.add(dir);
        }

        EetDb eetDb = new EetDb();

        // zbozi
        List<Item> wares = eetDb.getItemsByTypeAndParentId(this, 1, currentCategoryId);
        listWares.addAll(wares);

        // a notifikujeme
        adapterWares.notifyDataSetChanged();
        setTitleByCategory(currentCategoryId);
    }

    /**
     * Writes to the database before touching the lists. A ware is appended at the end. A category
     * joins the tree and is inserted after the leading run of categories in listWares: for
     * example, [catA, catB, ware1] gives position 2, so it lands before ware1, and with no wares
     * it is appended.
     */
    public void addItem(Item ware) {
        // nejdriv pridame item do databaze
        new EetDb().insertItem(this, ware);

        if (ware.type == 1) {
            // pridame jej do seznamu vsech
            listWares.add(ware);

            adapterWares.notifyDataSetChanged();
        }
        else {
            // pridame jej do seznamu vsech
            unsortedListCategories.add(ware);
            updateListCategories();
            adapterCategories.notifyDataSetChanged();

            // vyradime jej do spravne skupiny
            int position = 0;
            for (; position < listWares.size(); position++) {
                if (listWares.get(position).type != 2)
                    break;
            }

            listWares.add(position, ware);
            adapterWares.notifyDataSetChanged();
        }
    }

    /**
     * Both list removals go by Item equality, so the passed item must match the entries held in
     * unsortedListCategories and listWares.
     */
    public void removeItem(Item ware) {
        // odstranime polozku ze seznamu i z databaze
        if (ware.type == 1) {
            // odstranime zbozi
            new EetDb().deleteItemById(this, ware.localId);
        }
        else {
            // odstranime podstrom
            removeSubitems(ware.itemId);
            new EetDb().deleteItemById(this, ware.localId);

            // a jeste zpracujeme seznam kategorii
            unsortedListCategories.remove(ware);

            // zaktualizujeme zobrazeni treepicker
            updateListCategories();
            adapterCategories.notifyDataSetChanged();
        }

        // a v kazdem pripade aktualizujeme seznam constu
        listWares.remove(ware);
        adapterWares.notifyDataSetChanged();
    }

    /**
     * Neither list is changed here; both adapters are notified so the same Item objects are
     * redrawn with their new values.
     */
    public void updateItem(Item ware) {
        // updatujeme polozku v seznamu i databazi
        new EetDb().updateItem(this, ware);
        adapterWares.notifyDataSetChanged();
        adapterCategories.notifyDataSetChanged();
    }

    /**
     * Row adapter for listWares that draws categories and wares with one layout and hides
     * ware-only fields on category rows.
     */
    public class ArrayAdapterWares extends ArrayAdapter<Item> {
        private final List<Item> list;
        private LayoutInflater inflater;

        // holder pro optimalizovani list
        class ViewHolder {
            ImageView a;
            CheckBox b;
            CheckBox c;
            TextView d;
            TextView e;
            TextView f;
            TextView g;
            TextView h;
            TextView i;
        }

        ArrayAdapterWares(Context context, List<Item> list) {
            // ArrayAdapter receives the application context, while rows are inflated with an
            // inflater built from the passed context.
            super(context.getApplicationContext(), R.layout.layout_wares_line_ware, list);
            this.list = list;
            this.inflater = LayoutInflater.from(context);
        }

        /**
         * Returns the localId cached in tmpLong on the first request, so the id stays the same
         * after onSwap exchanges localIds. An item with localId 0 leaves tmpLong at 0 and is
         * reread each time. Positions outside the list return Integer.MIN_VALUE.
         */
        @Override
        public long getItemId(int position) {
            Item item;

            if (position >= 0 && position < list.size()) {
                item = list.get(position);

                // vratime id polozky
                if (item.tmpLong == 0) {
                    item.tmpLong = item.localId;
                }

                return item.tmpLong;
            }

            return Integer.MIN_VALUE;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View rowView;

            // Child views are looked up only for new rows; recycled rows reuse the holder stored
            // in their tag.
            if (convertView == null) {
                // po x prvnich inicializaci nabindujeme cely view
                rowView = inflater.inflate(R.layout.layout_wares_line_ware, parent, false);

                holder = new ViewHolder();
                holder.a = rowView.findViewById(R.id.imageView_icon);
                holder.b = rowView.findViewById(R.id.checkBox_control);
                holder.c = rowView.findViewById(R.id.checkBox_specialTaxMode);
                holder.d = rowView.findViewById(R.id.textView_itemCode);
                holder.e = rowView.findViewById(R.id.textView_itemName);
                holder.f = rowView.findViewById(R.id.textView_itemPrice);
                holder.g = rowView.findViewById(R.id.textView_itemPriceEur);
                holder.h = rowView.findViewById(R.id.textView_itemAmount);
                holder.i = rowView.findViewById(R.id.textView_itemTax);

                rowView.setTag(holder);
            }
            else {
                // zvyseni rychlosti - nacte konvertovany vzhled (nastavi rychlejsi view)
                rowView = convertView;
                holder = (ViewHolder) rowView.getTag();
            }

            final Item ware = list.get(position);
            // checkPrices runs with the current tax flag before the price fields below are read.
            ware.checkPrices(isExcludeTax);
            boolean isCategory = ware.type == 2;

            holder.a.setImageResource(isCategory ? R.mipmap.ic_folder_white_24dp : R.mipmap.ic_receipt_white_24dp);
            holder.a.setColorFilter(ware.getItemColorAsInt());

            // Visibility is set on every bind, not only for new rows, because a recycled row may
            // have shown the other kind of item before.
            holder.b.setVisibility(View.GONE);
            holder.c.setVisibility(isSpecialTaxMode & !isCategory ? View.VISIBLE : View.GONE);
            holder.c.setChecked(ware.isSpecialTaxMode);
            holder.d.setVisibility(isCodeVisible & !isCategory ? View.VISIBLE : View.GONE);
            holder.d.setText(ware.code);
            holder.e.setText(ware.name);
            holder.e.setTextColor(isCategory ? Color.parseColor("#FFEB3B") : Color.WHITE);
            // The price shown depends on the tax flag: the price without tax when excluding tax,
            // otherwise the full price; the euro field below follows the same rule.
            holder.f.setText(DataHelper.normalizePrice(isExcludeTax ? ware.priceExclTax : ware.price));
            holder.f.setTextColor(Color.WHITE);
            holder.f.setVisibility(isCzk & !isCategory ? View.VISIBLE : View.GONE);
            holder.g.setVisibility(isEur & !isCategory ? View.VISIBLE : View.GONE);
            holder.g.setText(DataHelper.normalizePrice(isExcludeTax ? ware.priceEurExclTax : ware.priceEur));
            holder.g.setTextColor(Color.WHITE);
            holder.h.setVisibility(isAmountVisible & !isCategory ? View.VISIBLE : View.GONE);
            holder.h.setText(DataHelper.normalizeAmount(ware.amount));
            holder.i.setVisibility(isVatVisible & !isCategory ? View.VISIBLE : View.GONE);
            holder.i.setText(DataHelper.normalizeNumber(ware.vat));

            return rowView;
        }
    }

    /**
     * Adapter for the flattened tree that indents each category by its level and highlights the
     * open one.
     */
    private class ArrayAdapterCategories extends ArrayAdapter<Item> {
        private final List<Item> list;
        /**
         * Indent step per level, 24 dp in pixels; a level 2 category at 480 dpi gets 2 * 72 = 144
         * px of left padding.
         */
        private final int TAB = dp2px(24.0F);
        private LayoutInflater inflater;

        // holder pro optimalizovani list
        class ViewHolder {
            ImageView a;
            TextView b;
        }

        ArrayAdapterCategories(Context context, List<Item> list) {
            super(context.getApplicationContext(), R.layout.layout_wares_line_tree, list);
            this.list = list;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View rowView;

            if (convertView == null) {
                // po x prvnich inicializaci nabindujeme cely view
                rowView = inflater.inflate(R.layout.layout_wares_line_tree, parent, false);

                holder = new ViewHolder();
                holder.a = rowView.findViewById(R.id.imageView_folder);
                holder.b = rowView.findViewById(R.id.textView_categoryName);

                rowView.setTag(holder);
            }
            else {
                // zvyseni rychlosti - nacte konvertovany vzhled (nastavi rychlejsi view)
                rowView = convertView;
                holder = (ViewHolder) rowView.getTag();
            }

            final Item category = list.get(position);

            // nastavime velikost odsazeni v podle urovne zanoreni
            holder.a.setPadding(category.tmp * TAB, 0, 0, 0);
            holder.a.setColorFilter(category.getItemColorAsInt());
            holder.b.setText(category.name);
            // The open category is drawn in a darker yellow than the others, which is why a
            // category click notifies this adapter.
            holder.b.setTextColor(category.itemId == currentCategoryId ? Color.parseColor("#F9A825") : Color.parseColor("#FFEB3B"));

            return rowView;
        }
    }

    /**
     * Background search over all wares that publishes each match to the UI thread as soon as it is
     * found.
     */
    private class TaskSearch extends AsyncTask<String, Item, String> {
        /**
         * Filled on the first run; every query creates a new task, so the wares are read from the
         * database once per query.
         */
        List<Item> allItems = null;

        @Override
        protected String doInBackground(String... query) {
            boolean isWareOk;
            // Name and code matching ignore case.
            String query1 = query[0].toLowerCase();

            if (allItems == null)
                allItems = new EetDb().getItemsByType(getApplicationContext(), 1);

            for (Item ware : allItems) {
                // prohledame zbozi
                isWareOk = searchText(ware, query1);

                // Cancellation is checked after each item, so a newer query stops this loop before
                // it publishes further matches.
                if (isCancelled())
                    break;

                if (isWareOk)
                    publishProgress(ware);
            }

            return query1;
        }

        @Override
        protected void onProgressUpdate(Item... values) {
            // Each match is inserted at the top, so matches show in reverse load order: A found
            // before B is listed as B, A.
            listWares.add(0, values[0]);
            adapterWares.notifyDataSetChanged();
        }

        /**
         * The text is expected in lowercase; the test is a substring match on the lowercased name,
         * then on the code only when codes are shown, and a null code never matches.
         */
        private boolean searchText(Item ware, String text) {
            // nacteme parametry polozky
            String name = ware.name;

            // ihned zjistime, zda je v nazvu
            if (name.toLowerCase().contains(text))
                return true;

            // pokud je dostupna kontrola podle kodu na zbozi, nactemeho
            if (isCodeVisible) {
                String code = ware.code;

                if (code != null && code.toLowerCase().contains(text))
                    return true;
            }

            return false;
        }
    }


}
