/*
 * Drives the two lists on the main activity: a horizontal strip of categories and a grid of wares.
 * Both are backed by the lists categories and wares, which AdapterWares reads. loadData must run
 * first, because it fills categoryItems and wareItems from EetDb. showItemsByCategory then
 * rebuilds the two shown lists from those caches and notifies both adapters. onClickWareButton
 * sends a type 1 item to the activity's receipt through insertItemToGui and opens any other item
 * as a category. Scroll listeners hide the arrow hints once the first or last entry is fully
 * visible.
 */
package cz.calnora.eet.babisjevul;

import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cz.calnora.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WareButtons {

    private ActivityMain activity;
    private RecyclerView recyclerViewCategories;
    private RecyclerView recyclerViewWares;

    private Item rootCategory;

    /**
     * These two lists are handed to the adapters in the constructor, so they are only cleared and
     * refilled in place; assigning new lists would leave the adapters showing the old ones.
     */
    private List<Item> categories = new ArrayList<>();
    private List<Item> wares = new ArrayList<>();
    /**
     * Caches of every category (type 2) and ware (type 1), read by fillCategories, fillWares,
     * getItemByCode and getItemsSize; they stay null until loadData runs.
     */
    private List<Item> categoryItems;
    private List<Item> wareItems;

    public WareButtons(final ActivityMain activity, View.OnClickListener onClickListener) {
        this.activity = activity;

        // Zjistim si z nastaveni pocet sloupcu a radku pro zbozi
        int numOfColumns = Configuration.getWareNumColumns(activity);
        int numOfRows = Configuration.getWareNumRows(activity);

        // 1.) Zobrazeni radku s kategoriemi
        recyclerViewCategories = activity.findViewById(R.id.recyclerView_categories);
        // A span count of 1 with HORIZONTAL orientation gives a single scrolling row of
        // categories.
        final GridLayoutManager layoutCategories = new GridLayoutManager(activity, 1, GridLayoutManager.HORIZONTAL, false);
        recyclerViewCategories.setLayoutManager(layoutCategories);
        recyclerViewCategories.setAdapter(new AdapterWares(categories, onClickListener, numOfColumns));

        final ImageView imageLeft = activity.findViewById(R.id.imageView_left);
        final ImageView imageRight = activity.findViewById(R.id.imageView_right);
        recyclerViewCategories.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int first = layoutCategories.findFirstCompletelyVisibleItemPosition();
                int last = layoutCategories.findLastCompletelyVisibleItemPosition();
                // An arrow stays visible while the list can still scroll that way; it hides once
                // the first or last entry is completely on screen.
                imageLeft.setVisibility((first == 0) ? View.GONE : View.VISIBLE);
                imageRight.setVisibility((last == categories.size() - 1) ? View.GONE : View.VISIBLE);
            }
        });

        // 2.) Radek se zbozim
        recyclerViewWares = activity.findViewById(R.id.recyclerView_ware);
        final GridLayoutManager layoutWares = new GridLayoutManager(activity, numOfColumns);
        recyclerViewWares.setLayoutManager(layoutWares);
        recyclerViewWares.setAdapter(new AdapterWares(wares, onClickListener, numOfColumns));

        final ImageView imageUp = activity.findViewById(R.id.imageView_up);
        final ImageView imageDown = activity.findViewById(R.id.imageView_down);

        recyclerViewWares.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int first = layoutWares.findFirstCompletelyVisibleItemPosition();
                int last = layoutWares.findLastCompletelyVisibleItemPosition();
                imageUp.setVisibility((first == 0) ? View.GONE : View.VISIBLE);
                imageDown.setVisibility((last == wares.size() - 1) ? View.GONE : View.VISIBLE);
            }
        });

        // 3.) Vyska seznamu zbozi podle nastaveneho poctu radku
        ViewGroup.LayoutParams params = recyclerViewWares.getLayoutParams();
        // Resized only when the layout height is a fixed positive size, not MATCH_PARENT or
        // WRAP_CONTENT, and a row count is set. Each cell is treated as square, one column wide.
        // Example: 360 dp at density 2 with 4 columns gives 180 px per row, so 3 rows give 540 px.
        if (params.height > 0 && numOfRows > 0) {
            params.height = (int) (activity.getResources().getConfiguration().screenWidthDp * activity.getResources().getDisplayMetrics().density / numOfColumns) * numOfRows;
        }

        // Pripravim si polozku pro volbu "vsechno"
        rootCategory = new Item(2, 0, 0, "", 0.0, 0.0, "#607D8B");
    }

    /* Aktualizuje kategorie pro dodanou id kategorie "od" */
    private void fillCategories(long categoryId) {
        // Type 0 shows a breadcrumb from the root to the chosen category. Type 1 shows every
        // category at once, and any other value shows no categories.
        int warelistType = Configuration.getWarelistType(activity);
        int parentIdsCount = 0;
        categories.clear();
        if (warelistType == 0) {
            // Davam dolu tu kategorii, ze ktere mame "videt" zbozi, potom jdu po rodicich nahoru k nultemu
            do {
                for (Item category : categoryItems) {
                    if (category.itemId == categoryId) {
                        // Je to ta, co hledame.
                        categories.add(0, category);
                        categoryId = category.parentId;
                    }
                }
            } while (categoryId != 0);
        } else if (warelistType == 1) {
            // In flat mode the root entry, labelled Main, is added only when some ware has
            // parentId 0, since otherwise the top level holds no wares.
            categories.addAll(categoryItems);
            // Zjistim kolik zbozi je vedene bez kategorii
            for (Item ware : wareItems) {
                if (ware.parentId == 0) parentIdsCount++;
            }
        }

        // Pridavam polozku "vsechno"
        if (warelistType == 0 ||
                (warelistType == 1 && parentIdsCount > 0) ) {
            rootCategory.name = activity.getString((warelistType == 0) ? R.string.All : R.string.Main);
            categories.add(0, rootCategory);
        }
    }

    /* Aktualizuje zbozi pro dodanou id kategorie */
    private void fillWares(long categoryId) {
        wares.clear();
        // In breadcrumb mode the child categories come first in the grid so the user can drill
        // down; flat mode shows only wares there, because every category is already in the strip.
        if (Configuration.getWarelistType(activity) == 0) {
            for (Item category : categoryItems) {
                if (category.parentId == categoryId) wares.add(category);
            }
        }
        for (Item ware : wareItems) {
            if (ware.parentId == categoryId) wares.add(ware);
        }
    }

    /* Setridi seznam veci dle zadaneho poradi trideni */
    private void sortItems(List<Item> items, int sortOrder) {
        // Only order 1 sorts, by name using String.compareTo (case-sensitive); any other value
        // keeps the order EetDb returned. The list is sorted in place.
        if (sortOrder == 1) {
            Collections.sort(items, new Comparator<Item>(){
                @Override
                public int compare(Item i1, Item i2) {
                    return i1.name.compareTo(i2.name);
                }
            });
        }
    }

    /* Vraci zbozi podle skenovaneho kodu */
    public Item getItemByCode(String code) {
        if (code == null || code.isEmpty()) return null;

        // Padding with spaces makes this match only a whole space-separated token of ware.code.
        // Example: "12" matches the code "34 12" but not "123". The first match in wareItems order
        // wins.
        code = " "+code+" "; // kvuli lepsimu nalezeni (slovo vcetne mezer)

        for (Item ware : wareItems) {
            if (!(" "+ware.code+" ").contains(code)) continue;
            return ware;
        }

        return null;
    }

    /* Vraci pocet veci ve skladu */
    public int getItemsSize() {
        return wareItems.size();
    }

    /* Vlozit polozku do seznamu zbozi na vstupni strane */
    public void insertItemToGui(Item ware, boolean mergeItems) {
        boolean wasZeroPriceEnabled = activity.isZeroPriceEnabled;
        // When codes are supported, the zero-price flag is off during this one insert and then
        // restored, so the activity setting is unchanged afterwards.
        if (Configuration.isCodeSupported(activity)) activity.isZeroPriceEnabled = false;
        boolean mergedInserted = activity.insertItem(ware, mergeItems);
        activity.isZeroPriceEnabled = wasZeroPriceEnabled;
        if (Configuration.isCodeSupported(activity)) {
            // Pri podpore kodu pripravim prazdnou polozku na konci seznamu
            if (mergedInserted) {
                Item moreItem = activity.getItems().get(activity.getItems().size() - 1);
                moreItem.name = "";
                moreItem.amount = 0;
                activity.refreshItemInView(moreItem);
            } else {
                Item moreItem = new Item();
                activity.addItem(moreItem);
                moreItem.name = "";
                moreItem.amount = 0;
                activity.refreshItemInView(moreItem);
            }
        }
    }

    public boolean loadData() {
        boolean ok = true;
        try {
            // On any failure both caches become empty lists, so later lookups find nothing instead
            // of hitting null. An error dialog is shown and false is returned.
            categoryItems = new EetDb().getItemsByType(activity, 2);
            wareItems = new EetDb().getItemsByType(activity, 1);
            sortItems(categoryItems, Configuration.getWareCategoriesSortOrder(activity));
            sortItems(wareItems, Configuration.getWareItemsSortOrder(activity));
        } catch (Exception e) {
            categoryItems = new ArrayList<>();
            wareItems = new ArrayList<>();

            String message = "Nelze přistupovat k seznamu zboží a účtenek. Je možné, že se jedná o poruchu zařízení.";
            message += "\n\n" + e.getMessage();
            Utils.showDialogOK(activity, "Chyba databáze", message);

            ok = false;
        }

        // The whole category strip is hidden when there are no categories.
        recyclerViewCategories.setVisibility((categoryItems.size() == 0) ? View.GONE : View.VISIBLE);

        return ok;
    }

    public void onClickWareButton(Item ware) {
        if (ware.type == 1) {
            // A new Item with type TYPE_WARE_ITEM goes to the receipt, so the cached ware keeps
            // type 1.
            Item tmpItem = new Item(ware);
            tmpItem.type = Item.TYPE_WARE_ITEM;
            insertItemToGui(tmpItem, Configuration.isMergeItems(activity));
        } else {
            showItemsByCategory(ware.itemId);
        }
    }

    /**
     * Categories are rebuilt before wares, and both adapters are told that all of their data
     * changed.
     */
    public void showItemsByCategory(long categoryId) {
        // Obnovim kategorie
        fillCategories(categoryId);
        // Obnovim zbozi
        fillWares(categoryId);

        recyclerViewCategories.getAdapter().notifyDataSetChanged();
        recyclerViewWares.getAdapter().notifyDataSetChanged();
    }

    /* Zobrazi/schova ceny z ceniku v EUR a zobrazi s DPH/bez DPH */
    public void showWaresPrices(boolean showEur, boolean excludeTax) {
        ((AdapterWares) recyclerViewWares.getAdapter()).setEur(showEur);
        ((AdapterWares) recyclerViewWares.getAdapter()).setExclTax(excludeTax);
        // Only the ware grid receives the price flags; the category strip is left as it is.
        recyclerViewWares.getAdapter().notifyDataSetChanged();
    }
}
