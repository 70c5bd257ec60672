/*
 * Static helpers that manage the stored wares and categories in EetDb as a whole. They import from
 * a chosen JSON or CSV file, export to CSV, delete everything, fill in EUR prices, and look up a
 * category's path or children. Changes replace data by deleting all rows of type 1 (wares) and/or
 * type 2 (categories) and inserting a full new list. Confirmed actions call the listener's onDone
 * once the work has run, so the caller can reload. Import and export first check storage
 * permission with the given request code and return silently if it is not granted.
 */
package cz.calnora.eet.babisjevul;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;

import cz.calnora.DialogFragmentOk;
import cz.calnora.DialogFragmentSelectFile;
import cz.calnora.Utils;
import cz.calnora.preference.PreferenceHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WaresHelper {

    interface OnImportWaresListener {
        void onDone();
    }
    interface OnDeleteWaresListener {
        void onDone();
    }
    interface OnConvertEurDoneListener {
        void onDone();
    }

    public static void importWares(final AppCompatActivity activity, int requestCode, final OnImportWaresListener listener) {
        if (!PreferenceHelper.isStoragePermissionsGranted(activity, requestCode))
            return;

        DialogFragmentSelectFile dialog = DialogFragmentSelectFile.newInstance(Environment.getExternalStorageDirectory() + "/", "*.json|*.csv", false);
        dialog.setListener(new DialogFragmentSelectFile.OnFileSelectedListener() {

            @Override
            public void onFileSelected(String fileName) {
                // onDone runs even after a failed import, because doImport catches and reports its
                // own exceptions.
                doImport(activity, fileName);
                listener.onDone();
            }
        });
        dialog.show(activity.getFragmentManager(), "dialogSelectFile");
    }

    private static void doImport(Context context, String fileName) {
        // Nactu soubor a importuji z nej polozky
        try {
            String data = Utils.loadFile(fileName);

            List<Item> items;
            // The format is chosen by the case-sensitive ending: only ".json" is parsed as JSON,
            // and every other file goes to the CSV parser.
            if (fileName.endsWith(".json")) {
                items = DataHelper.getItemsByJsonString(data);
            } else {
                items = DataHelper.getItemsByCsvString(data);
            }

            // Vse krome kategorii bude zbozi
            for (Item item : items) {
                // Categories keep type 2, and any other type, whatever the file says, becomes a
                // ware.
                if (item.type == 2) continue;
                item.type = 1;
            }

            // Budu potrebovat seznam vsech id polozek
            Set<Long> ids = new HashSet<>();
            // Parent links are checked against the localId values from the file.
            for (Item item : items) {
                ids.add(item.localId);
            }

            // Kontrola na "neplatne rodice"
            // Polozky s nenulovou id, jejichz rodic neni v seznamu nebo je polozka sama, se nastavi na root (nula)
            for (Item item : items) {
                // Items with localId 0 are skipped and keep their parentId. Example: item 7 with
                // parent 9, when no item 9 exists, gets parent 0, as does item 4 whose parent is
                // 4.
                if (item.localId == 0) continue;
                if (!ids.contains(item.parentId) || item.localId == item.parentId) {
                    item.parentId = 0;
                }
            }

            // Smazu stavajici zbozi a kategorie a vlozim nove
            new EetDb().deleteItemsByType(context, 1);
            new EetDb().deleteItemsByType(context, 2);
            new EetDb().insertListItems(context, items);
            Utils.showDialogOK(context, "Import zboží", "Načteno položek: " + items.size());
        } catch (Exception e) {
            Utils.showDialogOK(context, "Import zboží", "Nastala chyba při importu souboru " + fileName +"\n" + e.getLocalizedMessage());
        }
    }

    public static void deleteWares(final Context context, final OnDeleteWaresListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String title = context.getString(R.string.Delete_all_wares);
        String message = context.getString(R.string.All_wares_and_categories_will_be_removed);
        String yes = context.getString(R.string.Yes);
        String no = context.getString(R.string.No);
        builder.setTitle(title).setMessage(message).setPositiveButton(yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both wares and categories are deleted before the listener is notified.
                removeWareItems(context);
                listener.onDone();
            }
        }).setNegativeButton(no, null)
        ;
        builder.create().show();
    }

    /* Smaze vsechno zbozi a vsechny kategorie */
    private static void removeWareItems(Context context) {
        new EetDb().deleteItemsByType(context, 1);
        new EetDb().deleteItemsByType(context, 2);
    }

    /* Doplni zbozi ceny v EUR podle nastaveneho kurzu */
    public static void convertEur(final Context context, final OnConvertEurDoneListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String title = "Doplnění EUR cen";
        String message = "Ceny v EUR budou vypočítány kurzem " + Configuration.getExchangeRate(context) + " Kč/EUR. Případné stávající ceny v EUR budou přepsány.";
        String yes = "Ano";
        String no = "Ne";
        builder.setTitle(title).setMessage(message).setPositiveButton(yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        convertEurWareItems(context);
                        listener.onDone();
                    }
                }).setNegativeButton(no, null)
        ;
        builder.create().show();
    }

    private static void convertEurWareItems(Context context) {
        double exchangeRate = Configuration.getExchangeRate(context);

        List<Item> items = new EetDb().getItemsByType(context, 1);
        for (Item item : items) {
            // Cena v EUR zaokrouhlena na setiny
            item.priceEur = (Math.round(item.price * 100 / exchangeRate) / 100.0);
        }
        // Naimportuju zpet zbozi
        new EetDb().deleteItemsByType(context, 1);
        new EetDb().insertListItems(context, items);

        Utils.showDialogOK(context, "Doplnění EUR cen", "Bylo aktualizováno " + items.size() + " položek.");
    }

    /* Vraci cestu kategorii od korene k predane id kategorie */
    public static String getCurrentCategoryPath(Context context, long categoryId) {
        String result = "";

        // Jdu od aktualni kategorie po rodicich az ke koreni (nula) a kazdou pridavam na zacatek
        if (categoryId > 0) {
            // Climbs the parentId links and prepends " - name" each time. Example: category 5
            // "Drinks" under 3 "Food" gives " - Food - Drinks". The climb stops at an unknown id
            // or a parent id of 0 or below, and a start of 0 or below returns an empty string.
            // Each step reloads all categories.
            do {
                Item category = findCategoryById(context, categoryId);
                if (category == null) break;
                result = " - " + category.name + result;
                categoryId = category.parentId;
            } while (categoryId > 0);
        }

        return result;
    }

    /**
     * Matches on itemId. Returns null when nothing matches.
     */
    private static Item findCategoryById(Context context, long categoryId) {
        List<Item> categories = new EetDb().getItemsByType(context, 2);
        for (Item category : categories) {
            if (category.itemId == categoryId) return category;
        }
        return null;
    }

    /* Vrati vsechno zbozi a vsecky kategorie pro "od" predanou id kategorie */
    public static List<Item> getItemsByCategory(Context context, long categoryId) {
        List<Item> categories = new EetDb().getItemsByTypeAndParentId(context, 2, categoryId);
        List<Item> wares = new EetDb().getItemsByTypeAndParentId(context, 1, categoryId);

        // Ceny zbozi zkontroluji podle nastaveni DPH
        boolean priceExclTax = Configuration.isExcludeTax(context);
        // EUR prices are used only when both the taxable and the exclude-tax settings are on;
        // checkPrices gets this flag for each ware.
        boolean useEuroPrice = Configuration.isTaxable(context) && priceExclTax;
        for (Item ware : wares) {
            ware.checkPrices(useEuroPrice);
        }

        // Nejprve kategorie, potom zbozi
        List<Item> out = new ArrayList<>();
        out.addAll(categories);
        out.addAll(wares);
        return out;
    }

    public static void exportWares(Activity activity, int requestCode) {
        if (!PreferenceHelper.isStoragePermissionsGranted(activity, requestCode))
            return;

        Context context = activity.getApplicationContext();

        // Nactu aktualni seznam kategorii a zbozi
        List<Item> items = new EetDb().getItemsByType(context, 2);
        // Categories are written first, followed by all wares.
        items.addAll(new EetDb().getItemsByType(context, 1));

        // Export zbozi do souboru ve formatu CSV
        String path = Configuration.getStoragePath(context, false);
        // The name is "zbozi_" plus a timestamp. The CSV type goes to saveFile as a MIME type, and
        // no extension is added here.
        String fileName = "zbozi_" + Utils.getFileTimestamp();
        String content = DataHelper.getItemsAsCsvString(items);
        Utils.saveFile(context, path, fileName, Utils.MIME_CSV, content);
        String message = "Z\u00E1loha zbo\u017E\u00ED";
        // The dialog shows Utils.lastResult, which is read right after saveFile returns.
        DialogFragmentOk.newInstance(message, Utils.lastResult)
                .show(activity.getFragmentManager(), "dialogOk");
    }
}
