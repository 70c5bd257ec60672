package cz.calnora.eet.babisjevul;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Helper class containing methods for (usually multiple) manupulating objects into local DB
 */
public class EetDb {

    /**
     * Values stored in the "type" column of receipts. getReceiptsByType and getReceiptsNotSent
     * single out only RECEIPT_TYPE_OPEN; getSum counts only RECEIPT_TYPE_NORMAL.
     */
    public static final int RECEIPT_TYPE_NORMAL = 0;
    public static final int RECEIPT_TYPE_OPEN = 1;
    public static final int RECEIPT_TYPE_EKASA = -1;
    public static final int RECEIPT_TYPE_DEPOSIT = 16;
    public static final int RECEIPT_TYPE_WITHDRAW = 17;
    public static final int RECEIPT_TYPE_INVALID = 18;
    public static final int RECEIPT_TYPE_INVOICE = 19;
    public static final int RECEIPT_TYPE_LOCATION = 32;
    /**
     * These values go into the "type" column of items. deleteCategory removes children with type
     * above ITEM_TYPE_RECEIPT, so receipt items must keep the lowest value for that filter to
     * spare them.
     */
    public static final int ITEM_TYPE_RECEIPT = 0;
    public static final int ITEM_TYPE_WARE = 1;
    public static final int ITEM_TYPE_WARE_CATEGORY = 2;

    /**
     * Order matters: setReceiptByCursor reads these columns by position. _id is listed for reading
     * only; receiptValues never writes it.
     */
    private final static String[] RECEIPT_PROJECTION = {
            "_id", "type", "datetime", "number", "storno_number", "sum", "received_amount",
            "payment_method", "is_eur", "exchange_rate", "dic", "bkp", "pkp", "fik", "shop_id",
            "device_id", "is_simplified_mode", "comment", "sending_count", "okp", "invoice_number",
            "paragon_number", "receipt_id", "customer_id", "customer_id_type", "ico", "ic_dph",
            "basic_vat_amount", "reduced_vat_amount", "tax_base_basic", "tax_base_reduced",
            "tax_free_amount", "location"};

    /**
     * Order matters: setItemByCursor reads by position, and getReceiptsWithItems prefixes these
     * same names for its join.
     */
    private final static String[] ITEM_PROJECTION = {
            "_id", "type", "parent_id", "item_id", "code", "name", "price", "price_excl_tax",
            "price_eur", "price_eur_excl_tax", "amount", "vat", "is_special_tax_mode", "color",
            "item_type", "reference_receipt_id", "special_regulation", "seller_id_type",
            "seller_id", "voucher_number"};

    /**
     * Order matters: setMessageByCursor reads these columns by position.
     */
    private final static String[] MESSAGE_PROJECTION = {
            "_id", "created_at", "src", "dst", "subject", "body"};


    /**
     * Dump complete contents of given table to console
     * @param context {@link android.content.Context}
     * @param table table name
     * @param sort sorting
     */
    public static void dumpTable(Context context, String table, String sort) {

        // database object
        // we are ever only reading data here
        SQLiteDatabase db = new EetDbHelper(context).getReadableDatabase();
        // get data from DB
        Cursor cursor = db.query(table, null, null, null, null, null, sort);
        // Nothing is printed for an empty table, not even the header.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // The header needs the cursor on a row, because column widths are chosen from the
                // types of that row's values.
                logCulomnNames(cursor);

                // iterate through data
                do {
                    logValues(cursor);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        db.close();
    }

    /**
     * Returns all items that query hits
     * @param context {@link android.content.Context}
     * @param selection SQL selection
     * @param selectionArgs selection arguments
     * @return list of items that query hits
     */
    private List<Item> getItems(Context context, String selection, String[] selectionArgs) {

        // An empty list, never null, is returned when nothing matches.
        List<Item> items = new ArrayList<Item>();

        // database object
        // we are ever only reading data here
        SQLiteDatabase db = new EetDbHelper(context).getReadableDatabase();

        // get data from DB
        Cursor cursor = db.query(
                "items", EetDb.ITEM_PROJECTION, selection, selectionArgs, null,
                null, "_id ASC");

        // iterate through data
        if (cursor.moveToFirst()) {
            do {
                // set data
                Item item = new Item();
                setItemByCursor(item, cursor);
                items.add(item);
            } while (cursor.moveToNext());
        }

        // close cursor
        cursor.close();

        // close DB object
        db.close();

        return items;
    }

    /**
     * Returns all receipts that query hits
     * @param context {@link android.content.Context}
     * @param receipts list of receipts, that will be filled by data returned by query
     * @param selection SQL selection
     * @param selectionArgs selection arguments
     * @return number of receipts that query hits
     */
    private int getReceipts(Context context, List<Receipt> receipts, String selection,
            String[] selectionArgs) {

        // remove items
        receipts.clear();

        // database object
        // we are ever only reading data here
        SQLiteDatabase db = new EetDbHelper(context).getReadableDatabase();

        // get data from DB
        Cursor cursor = db.query("receipts", EetDb.RECEIPT_PROJECTION, selection,
                selectionArgs, null, null, "datetime ASC");

        // iterate through data
        if (cursor.moveToFirst()) {
            do {
                // set data
                Receipt receipt = new Receipt();
                setReceiptByCursor(receipt, cursor);
                receipts.add(receipt);
            } while (cursor.moveToNext());
        }

        // close cursor
        cursor.close();

        // close DB object
        db.close();

        // The list is cleared before filling, so its size equals the number of rows read; anything
        // the caller had in it before is gone.
        return receipts.size();
    }

    /**
     * Converts item object to ContentValues object
     * @param item {@link Item}
     * @return {@link android.content.ContentValues}
     */
    private ContentValues itemValues(Item item) {
        // _id is deliberately absent, so insert lets SQLite assign a new one and update leaves the
        // existing key unchanged.
        ContentValues values = new ContentValues();
        values.put("type", item.type);
        values.put("parent_id", item.parentId);
        values.put("item_id", item.itemId);
        values.put("code", item.code);
        values.put("name", item.name);
        values.put("price", item.price);
        values.put("price_excl_tax", item.priceExclTax);
        values.put("price_eur", item.priceEur);
        values.put("price_eur_excl_tax", item.priceEurExclTax);
        values.put("amount", item.amount);
        values.put("vat", item.vat);
        values.put("is_special_tax_mode", item.isSpecialTaxMode);
        values.put("color", item.color);
        values.put("item_type", item.itemType);
        values.put("reference_receipt_id", item.referenceReceiptId);
        values.put("special_regulation", item.specialRegulation);
        values.put("seller_id_type", item.sellerIdType);
        values.put("seller_id", item.sellerId);
        values.put("voucher_number", item.voucherNumber);
        return values;
    }

    /**
     * List column names to console and delimit them into columns of 10 positions, for string
     * columns 16 positions
     * @param cursor {@link Cursor}
     */
    private static void logCulomnNames(Cursor cursor) {
        // iterate through columns
        String s = "";
        // Each string column takes 16 characters plus "| " (18), any other column 10 plus "| "
        // (12); one text and one numeric column give a 30-character line.
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            // get value from DB
            String value = cursor.getColumnName(i);
            // getType inspects the current row, so header widths follow the value types of the
            // first row; a NULL there gets the narrow width even in a text column.
            if (cursor.getType(i) == Cursor.FIELD_TYPE_STRING) {
                // string columns get a wider column
                s += String.format("%16s| ", value);
            } else {
                s += String.format("%10s| ", value);
            }
        }

        // log data
        System.out.println(s.replaceAll(".", "="));
        // The rules above and below repeat the header length character for character, since
        // replaceAll with "." replaces every character.
        System.out.println(s);
        System.out.println(s.replaceAll(".", "-"));
    }

    /**
     * List column values to console and delimit them into columns of 10 positions, for string
     * data 16 positions
     * @param cursor {@link Cursor}
     */
    private static void logValues(Cursor cursor) {
        // iterate through columns
        for (int i = 0; i < cursor.getColumnCount(); i++) {

            // get value from DB
            String value = cursor.getString(i);

            // null value is represented as (null)
            if (value == null) value = "(null)";

            // Width is chosen per row from that row's value type, so a row can be misaligned with
            // the header when its types differ from those of the first row.
            value = cursor.getType(i) == Cursor.FIELD_TYPE_STRING ?
                    // string data get a wider column
                    String.format("%16s| ", value) :
                    // for other columns use 10 chars instead
                    String.format("%10s| ", value);

            // log data
            System.out.print(value);
        }
        System.out.println();
    }

    /**
     * Converts receipt object to ContentValues object
     * @param receipt {@link Receipt}
     * @return {@link android.content.ContentValues}
     */
    private ContentValues receiptValues(Receipt receipt) {
        // insert a new value into a table
        ContentValues values = new ContentValues();
        // _id is not written; updates match rows through receipt.getId() instead.
        values.put("type", receipt.getType());
        values.put("datetime", receipt.getDatetime());
        values.put("number", receipt.getNumber());
        values.put("storno_number", receipt.getStornoNumber());
        values.put("sum", receipt.getSum());
        values.put("received_amount", receipt.getReceivedAmount());
        values.put("payment_method", receipt.getPaymentMethod());
        // Booleans are stored as 1 or 0 and turned back into booleans with "!= 0" when read.
        values.put("is_eur", receipt.isEur());
        values.put("exchange_rate", receipt.getExchangeRate());
        values.put("dic", receipt.getDic());
        values.put("bkp", receipt.getBkp());
        values.put("pkp", receipt.getPkp());
        values.put("fik", receipt.getFik());
        values.put("shop_id", receipt.getShopId());
        values.put("device_id", receipt.getDeviceId());
        values.put("is_simplified_mode", receipt.isSimplifiedMode());
        values.put("comment", receipt.getComment());
        values.put("sending_count", receipt.getSendingCount());
        values.put("okp", receipt.getOkp());
        values.put("invoice_number", receipt.getInvoiceNumber());
        values.put("paragon_number", receipt.getParagonNumber());
        values.put("receipt_id", receipt.getReceiptId());
        values.put("customer_id", receipt.getCustomerId());
        values.put("customer_id_type", receipt.getCustomerIdType());
        values.put("ico", receipt.getIco());
        values.put("ic_dph", receipt.getIcDph());
        values.put("basic_vat_amount", receipt.getBasicVatAmount());
        values.put("reduced_vat_amount", receipt.getReducedVatAmount());
        values.put("tax_base_basic", receipt.getTaxBaseBasic());
        values.put("tax_base_reduced", receipt.getTaxBaseReduced());
        values.put("tax_free_amount", receipt.getTaxFreeAmount());
        values.put("location", receipt.getLocation());

        return values;
    }

    /**
     * Convert row (cursor) data to {@link Item} object
     * @param item destination {@link Item}
     * @param cursor {@link Cursor}
     */
    private void setItemByCursor(Item item, Cursor cursor) {
        // set values
        item.localId = cursor.getLong(0);
        // Indexes 0 to 19 follow ITEM_PROJECTION one for one, and getReceiptsWithItems builds its
        // join column list from the same array, so adding, removing or reordering a column there
        // means renumbering every read below.
        item.type = cursor.getInt(1);
        item.parentId = cursor.getLong(2);
        item.itemId = cursor.getLong(3);
        item.code = cursor.getString(4);
        item.name = cursor.getString(5);
        item.price = cursor.getDouble(6);
        item.priceExclTax = cursor.getDouble(7);
        item.priceEur = cursor.getDouble(8);
        item.priceEurExclTax = cursor.getDouble(9);
        item.amount = cursor.getDouble(10);
        item.vat = cursor.getInt(11);
        // Any nonzero stored value reads as true.
        item.isSpecialTaxMode = cursor.getInt(12) != 0;
        item.color = cursor.getString(13);
        item.itemType = cursor.getString(14);
        item.referenceReceiptId = cursor.getString(15);
        item.specialRegulation = cursor.getString(16);
        item.sellerIdType = cursor.getString(17);
        item.sellerId = cursor.getString(18);
        item.voucherNumber = cursor.getString(19);
    }

    /**
     * Convert row (cursor) data to {@link Message} object
     * @param message destination {@link Message}
     * @param cursor {@link Cursor}
     */
    private void setMessageByCursor(Message message, Cursor cursor) {
        // set values
        message.messageId = cursor.getLong(0);
        message.createdAt = cursor.getLong(1);
        message.source = cursor.getString(2);
        message.destination = cursor.getString(3);
        message.subject = cursor.getString(4);
        message.body = cursor.getString(5);
    }

    /**
     * Convert row (cursor) data to {@link Receipt} object
     * @param receipt destination {@link Receipt}
     * @param cursor {@link Cursor}
     */
    private void setReceiptByCursor(Receipt receipt, Cursor cursor) {
        // set values
        receipt.setId(cursor.getLong(0));
        // Indexes 0 to 32 follow RECEIPT_PROJECTION one for one; a column inserted into the
        // projection shifts every later index and silently loads the wrong fields.
        receipt.setType(cursor.getInt(1));
        receipt.setDatetime(cursor.getLong(2));
        receipt.setNumber(cursor.getString(3));
        receipt.setStornoNumber(cursor.getString(4));
        receipt.setSum(cursor.getDouble(5));
        receipt.setReceivedAmount(cursor.getDouble(6));
        receipt.setPaymentMethod(cursor.getInt(7));
        receipt.setEur(cursor.getInt(8) != 0);
        receipt.setExchangeRate(cursor.getDouble(9));
        receipt.setDic(cursor.getString(10));
        receipt.setBkp(cursor.getString(11));
        receipt.setPkp(cursor.getString(12));
        receipt.setFik(cursor.getString(13));
        receipt.setShopId(cursor.getString(14));
        receipt.setDeviceId(cursor.getString(15));
        receipt.setSimplifiedMode(cursor.getInt(16) != 0);
        receipt.setComment(cursor.getString(17));
        receipt.setSendingCount(cursor.getInt(18));
        receipt.setOkp(cursor.getString(19));
        receipt.setInvoiceNumber(cursor.getString(20));
        receipt.setParagonNumber(cursor.getString(21));
        receipt.setReceiptId(cursor.getString(22));
        receipt.setCustomerId(cursor.getString(23));
        receipt.setCustomerIdType(cursor.getString(24));
        receipt.setIco(cursor.getString(25));
        receipt.setIcDph(cursor.getString(26));
        receipt.setBasicVatAmount(cursor.getDouble(27));
        receipt.setReducedVatAmount(cursor.getDouble(28));
        receipt.setTaxBaseBasic(cursor.getDouble(29));
        receipt.setTaxBaseReduced(cursor.getDouble(30));
        receipt.setTaxFreeAmount(cursor.getDouble(31));
        receipt.setLocation(cursor.getString(32));
    }

    /**
     * Delete all non-receipt items with the given parent (category)
     * @param context {@link Context}
     * @param categoryId ID of category
     * @return number of deleted items
     */
    public int deleteCategory(Context context, long categoryId) {
        // database object
        SQLiteDatabase db = new EetDbHelper(context).getWritableDatabase();

        // define 'where' part of the query
        String selection = "parent_id = ? AND type > ?";
        // specify arguments in placeholder order
        String[] selectionArgs = {String.valueOf(categoryId), String.valueOf(EetDb.ITEM_TYPE_RECEIPT)};
        // issue DELETE statement and return number of deleted rows
        int cnt = db.delete("items", selection, selectionArgs);

        // close DB object
        db.close();

        // Only direct children whose type is above ITEM_TYPE_RECEIPT were removed; receipt items
        // with the same parent_id value stay, because on those rows parent_id holds a receipt _id,
        // not a category.
        return cnt;
    }

    /**
     * Delete item with specified ID
     * @param context {@link Context}
     * @param itemId ID of item as stored into DB
     * @return number of deleted items
     */
    public int deleteItemById(Context context, long itemId) {
        // database object
        SQLiteDatabase db = new EetDbHelper(context).getWritableDatabase();

        // define 'where' part of the query
        String selection = "_id = ?";
        // specify arguments in placeholder order
        String[] selectionArgs = {String.valueOf(itemId)};
        // issue DELETE statement and return number of deleted rows
        int cnt = db.delete("items", selection, selectionArgs);

        // close DB object
        db.close();

        return cnt;
    }

    /**
     * Delete all items with specified type
     * @param context {@link Context}
     * @param type numeric identifier of the type
     * @return number of deleted items
     */
    public int deleteItemsByType(Context context, int type) {
        // database object
        SQLiteDatabase db = new EetDbHelper(context).getWritableDatabase();

        // define 'where' part of the query
        String selection = "type = ?";
        // specify arguments in placeholder order
        String[] selectionArgs = {String.valueOf(type)};
        // issue DELETE statement and return number of deleted rows
        int cnt = db.delete("items", selection, selectionArgs);

        // close DB object
        db.close();

        // Any type is accepted, including ITEM_TYPE_RECEIPT, which would remove the items of all
        // receipts.
        return cnt;
    }

    /**
     * Delete message with specified ID
     * @param context {@link Context}
     * @param messageId ID of message as stored into DB
     * @return number of deleted messages
     */
    public int deleteMessageById(Context context, long messageId) {
        // database object
        SQLiteDatabase db = new EetDbHelper(context).getWritableDatabase();

        // define 'where' part of the query
        String selection = "_id = ?";
        // specify arguments in placeholder order
        String[] selectionArgs = {String.valueOf(messageId)};
        // issue DELETE statement and return number of deleted rows
        int cnt = db.delete("messages", selection, selectionArgs);

        // close DB object
        db.close();

        return cnt;
    }

    /**
     * Delete receipt with specified ID
     * @param context {@link Context}
     * @param receiptId ID of receipt as stored into DB
     * @return number of deleted receipts
     */
    public int deleteReceipt(Context context, long receiptId) {
        // database object
        SQLiteDatabase db = new EetDbHelper(context).getWritableDatabase();

        // define 'where' part of the query
        String selection = "_id = ?";
        // specify arguments in placeholder order
        String[] selectionArgs = {String.valueOf(receiptId)};
        // issue DELETE statement and return number of deleted rows
        int cnt = db.delete("receipts", selection, selectionArgs);

        // close DB object
        db.close();

        // Only the receipt row was removed; its items in the items table keep their parent_id.
        return cnt;
    }

    /**
     * Delete all items in table that relate to selected receipt
     * @param context {@link Context}
     * @param receiptId ID of receipt as stored into DB
     * @return number of deleted items
     */
    public int deleteReceiptItemsByParentId(Context context, long receiptId) {
        // database object
        SQLiteDatabase db = new EetDbHelper(context).getWritableDatabase();

        // define 'where' part of the query
        String selection = "parent_id = ? AND type = ?";
        // specify arguments in placeholder order
        String[] selectionArgs = {String.valueOf(receiptId), String.valueOf(EetDb.ITEM_TYPE_RECEIPT)};
        // issue DELETE statement and return number of deleted rows
        int cnt = db.delete("items", selection, selectionArgs);

        // close DB object
        db.close();

        // The type filter restricts the delete to receipt items; ware or category rows whose
        // parent_id happens to equal this receipt _id are left in place.
        return cnt;
    }

    /**
     * Delete all receipts from table
     * @param context {@link Context}
     * @return number of deleted receipts
     */
    public int deleteReceipts(Context context) {
        SQLiteDatabase db = new EetDbHelper(context).getWritableDatabase();
        // A null where clause deletes every row and still returns the count; the items table is
        // not touched.
        int cnt = db.delete("receipts", null, null);

        // close DB object
        db.close();
        return cnt;
    }

    /**
     * Returns item by its ID
     * @param context {@link Context}
     * @param itemId ID of item as stored into DB
     * @return item object
     */
    public Item getItemById(Context context, long itemId) {

        // Stays null when no row has this _id.
        Item item = null;

        // database object
        SQLiteDatabase db = new EetDbHelper(context).getReadableDatabase();

        // define 'where' part of the query
        String selection = "_id =  ?";
        // specify arguments in placeholder order
        String[] selectionArgs = {itemId + ""};

        // get one row only
        Cursor receipt = db.query(
                // table to query
                "items",
                // column to return
                EetDb.ITEM_PROJECTION,
                // columns for the where clause
                selection,
                // values for the where clause
                selectionArgs,
                // don't group the rows
                null,
                // don't filter by row groups
                null,
                // sort by
                null);

        if (receipt.moveToFirst()) {

            // get item
            item = new Item();
            setItemByCursor(item, receipt);
        }

        // close cursor
        receipt.close();

        // close DB object
        db.close();

        return item;
    }

    /**
     * Returns all items by their type
     * @param context {@link Context}
     * @param type numeric identifier of the type
     * @return list of items with specified type
     */
    public List<Item> getItemsByType(Context context, int type) {
        return getItems(context, "type = ?", new String[]{String.valueOf(type)});
    }

    /**
     * Returns all items by their type and parent item ID
     * @param context {@link Context}
     * @param type numeric identifier of the type
     * @param parentItemId ID of the parent item
     * @return list of items with specified type
     */
    public List<Item> getItemsByTypeAndParentId(Context context, int type, long parentItemId) {
        String selection = "type = ?"
                + " AND parent_id = ?";
        // Results come back in _id order, as for every getItems call.
        return getItems(context, selection,
                new String[]{String.valueOf(type), String.valueOf(parentItemId)});
    }

    /**
     * Returns all items by their type and parent item ID from specified interval
     * @param context {@link Context}
     * @param type numeric identifier of the type
     * @param firstParentItemId ID of the first parent item in the interval
     * @param lastParentItemId ID of the last parent item in the interval
     * @return list of items with specified type
     */
    public List<Item> getItemsByTypeAndParentIdInterval(Context context, int type,
            long firstParentItemId, long lastParentItemId) {
        // Both ends of the parent_id range are inclusive, unlike the datetime ranges elsewhere in
        // this class, which exclude the upper bound.
        String selection = "type = ?"
                + " AND parent_id >= ?"
                + " AND parent_id <= ?";
        return getItems(context, selection, new String[]{
                String.valueOf(type), String.valueOf(firstParentItemId),
                String.valueOf(lastParentItemId)});
    }

    /**
     * Get the highest item ID among category items
     * @param context {@link Context}
     * @return highest category ID, or 0 if there is none
     */
    public long getLastCategoryId(Context context) {
        // Stays 0 when no category row exists, so callers get 0 for an empty table.
        long categoryId = 0;

        // database object
        SQLiteDatabase db = new EetDbHelper(context).getReadableDatabase();

        // define 'where' part of the query
        String selection = "type = ?";
        // specify arguments in placeholder order
        String[] selectionArgs = {String.valueOf(ITEM_TYPE_WARE_CATEGORY)};

        // get one row only
        Cursor receipt = db.query(
                // table to query
                "items",
                // column to return
                new String[]{"item_id"},
                // columns for the where clause
                selection,
                // values for the where clause
                selectionArgs,
                // don't group the rows
                null,
                // don't filter by row groups
                null,
                // order by item ID descending; ensures getting the highest
                "item_id DESC LIMIT 1");

        // LIMIT 1 travels inside the orderBy string, which the query builder places after ORDER
        // BY; only the first row is read, so it is the highest item_id either way.
        if (receipt.moveToFirst()) {
            categoryId = receipt.getLong(0);
        }

        // close cursor
        receipt.close();

        // close DB object
        db.close();

        return categoryId;
    }

    /**
     * Returns the receipt with the latest datetime
     * @param context {@link Context}
     * @return last receipt
     */
    public Receipt getLastReceipt(Context context) {

        // Stays null on an empty table; among receipts with the same datetime, which one comes
        // back is not defined.
        Receipt lastReceipt = null;

        // database object
        SQLiteDatabase db = new EetDbHelper(context).getReadableDatabase();

        // get one row only
        Cursor receipt = db.query(
                // table to query
                "receipts",
                // column to return
                EetDb.RECEIPT_PROJECTION,
                // columns for the where clause
                null,
                // values for the where clause
                null,
                // don't group the rows
                null,
                // don't filter by row groups
                null,
                // order by datetime descending; ensures getting the very last
                "datetime DESC LIMIT 1");

        if (receipt.moveToFirst()) {

            // get receipt
            lastReceipt = new Receipt();
            setReceiptByCursor(lastReceipt, receipt);
        }

        // close cursor
        receipt.close();

        // close DB object
        db.close();

        return lastReceipt;
    }

    /**
     * Returns message by its ID
     * @param context {@link Context}
     * @param messageId ID of message as stored into DB
     * @return message object
     */
    public Message getMessageById(Context context, long messageId) {

        // Stays null when no message has this _id.
        Message message = null;

        // database object
        SQLiteDatabase db = new EetDbHelper(context).getReadableDatabase();

        // define 'where' part of the query
        String selection = "_id = ?";
        // specify arguments in placeholder order
        String[] selectionArgs = {String.valueOf(messageId)};

        // get one row only
        Cursor cursor = db.query(
                // table to query
                "messages",
                // column to return
                EetDb.MESSAGE_PROJECTION,
                // columns for the where clause
                selection,
                // values for the where clause
                selectionArgs,
                // don't group the rows
                null,
                // don't filter by row groups
                null,
                // sort by
                null);

        if (cursor.moveToFirst()) {

            // get message
            message = new Message();
            setMessageByCursor(message, cursor);
        }

        // close cursor
        cursor.close();

        // close DB object
        db.close();

        return message;
    }

    /**
     * Returns all messages from local DB
     * @param context {@link Context}
     * @return list of messages in database
     */
    public List<Message> getMessages(Context context) {

        // Messages come back oldest created_at first.
        List<Message> messages = new ArrayList<>();

        // database object
        SQLiteDatabase db = new EetDbHelper(context).getReadableDatabase();

        // get data from DB
        Cursor cursor = db.query(
                // table to query
                "messages",
                // column to return
                EetDb.MESSAGE_PROJECTION,
                // columns for the where clause
                null,
                // values for the where clause
                null,
                // don't group the rows
                null,
                // don't filter by row groups
                null,
                // sort by
                "created_at ASC");

        // iterate through data
        if (cursor.moveToFirst()) {
            do {
                // set data
                Message message = new Message();
                setMessageByCursor(message, cursor);
                messages.add(message);
            } while (cursor.moveToNext());
        }

        // close cursor
        cursor.close();

        // close DB object
        db.close();

        return messages;
    }

    /**
     * Returns single receipt by specified criteria
     * @param context {@link Context}
     * @param fieldName column to search into
     * @param searchValue value of field
     * @return receipt by columned data
     */
    public Receipt getReceiptByField(Context context, String fieldName, String searchValue) {

        // fieldName goes into the SQL text as is, so it must be a column of receipts; only
        // searchValue is bound as an argument.
        Receipt receipt = null;

        // database object
        SQLiteDatabase db = new EetDbHelper(context).getReadableDatabase();

        // define 'where' part of the query
        String selection = fieldName + " = ?";
        // specify arguments in placeholder order
        String[] selectionArgs = {searchValue};

        // get one row only
        Cursor cursor = db.query(
                // table to query
                "receipts",
                // column to return
                EetDb.RECEIPT_PROJECTION,
                // columns for the where clause
                selection,
                // values for the where clause
                selectionArgs,
                // don't group the rows
                null,
                // don't filter by row groups
                null,
                // sort by
                null);

        // Without an ORDER BY, if several receipts share the value, whichever row SQLite returns
        // first is used; null when none matches.
        if (cursor.moveToFirst()) {

            // get receipt
            receipt = new Receipt();
            setReceiptByCursor(receipt, cursor);
        }

        // close cursor
        cursor.close();

        // close DB object
        db.close();

        return receipt;
    }

    /**
     * Returns receipt by its ID
     * @param context {@link Context}
     * @param receiptId ID of receipt as stored into DB
     * @return receipt object
     */
    public Receipt getReceiptById(Context context, long receiptId) {

        // Stays null when no receipt has this _id.
        Receipt receipt = null;

        // database object
        SQLiteDatabase db = new EetDbHelper(context).getReadableDatabase();

        // define 'where' part of the query
        String selection = "_id = ?";
        // specify arguments in placeholder order
        String[] selectionArgs = {String.valueOf(receiptId)};

        // get one row only
        Cursor cursor = db.query(
                // table to query
                "receipts",
                // column to return
                EetDb.RECEIPT_PROJECTION,
                // columns for the where clause
                selection,
                // values for the where clause
                selectionArgs,
                // don't group the rows
                null,
                // don't filter by row groups
                null,
                // sort by
                null);

        if (cursor.moveToFirst()) {

            // get receipt
            receipt = new Receipt();
            setReceiptByCursor(receipt, cursor);
        }

        // close cursor
        cursor.close();

        // close DB object
        db.close();

        return receipt;
    }

    /**
     * Returns all receipts by their type
     * @param context {@link Context}
     * @param receipts list of receipts, that will be filled by data returned by query
     * @param isOpen is receipt considered to be open
     * @return number of receipts by specified type
     */
    public int getReceiptsByType(Context context, List<Receipt> receipts, boolean isOpen) {

        // isOpen true selects only RECEIPT_TYPE_OPEN; false selects every other type, including
        // RECEIPT_TYPE_EKASA and the deposit, withdraw, invalid, invoice and location types.
        String selection = "type" + (isOpen ? " = ?" : " <> ?");
        String[] selectionArgs = {String.valueOf(EetDb.RECEIPT_TYPE_OPEN)};

        return getReceipts(context, receipts, selection, selectionArgs);
    }

    /**
     * Returns receipts that are not open and have no receipt ID
     * @param context {@link Context}
     * @param receipts list of receipts, that will be filled by data returned by query
     * @return number of receipts without receipt ID
     */
    public int getReceiptsNotSent(Context context, List<Receipt> receipts) {

        // A receipt counts as not sent both when receipt_id is NULL and when it holds an empty
        // string.
        String selection = "type <> ?"
                + " AND (receipt_id is null OR receipt_id = ?)";
        String[] selectionArgs = {String.valueOf(EetDb.RECEIPT_TYPE_OPEN), ""};

        return getReceipts(context, receipts, selection, selectionArgs);
    }

    /**
     * Returns all receipts that meet the conditions and all items in that receipts
     * @param context {@link Context}
     * @param receipts list of receipts, that will be filled by data returned by query
     * @param receiptType type of receipt as in database
     * @param datetimeFrom starting datetime
     * @param datetimeTo ending datetime
     * @param notRegistered true for not registered receipts only, false for registered ones only,
     *                      null for all
     * @return number of receipts that query hits
     */
    public int getReceiptsWithItems(Context context, List<Receipt> receipts, Integer receiptType,
            long datetimeFrom, long datetimeTo, Boolean notRegistered) {

        // selection prepared in advance
        List<String> selectionArgs = new ArrayList<>();
        // Placeholders are appended to the selection in the same order as their arguments are
        // added to selectionArgs; keep each pair together when adding filters.
        String selection = "";

        // select items in interval
        selection += "datetime >= ?";
        // The interval is half-open: datetimeFrom is included and datetimeTo is not, so
        // consecutive intervals never count a receipt twice.
        selectionArgs.add(String.valueOf(datetimeFrom));
        selection += " AND datetime < ?";
        selectionArgs.add(String.valueOf(datetimeTo));

        // receipt type
        if (receiptType != null) {
            selection += " AND receipts.type = ?";
            selectionArgs.add(String.valueOf(receiptType));
        }

        // select only not registered receipts
        if (notRegistered != null) {
            if (notRegistered) {
                // With NULL in fik neither branch matches, since a comparison with NULL is never
                // true in SQL; only rows holding a value are split into the two groups.
                selection += " AND fik== ?";
            } else {
                selection += " AND fik<> ?";
            }
            // The same single argument serves both branches, so exactly one value is added
            // whichever comparison was chosen.
            selectionArgs.add("NEREGISTROVAT");
        }

        // get all receipts
        getReceipts(context, receipts, selection, selectionArgs.toArray(new String[selectionArgs.size()]));

        // create map for easy accessable join with items
        HashMap<Long, List<Item>> receiptsMap = new HashMap<>();
        // Every loaded receipt gets its own empty list, even if it has no items, and the map is
        // keyed by the receipt's _id so items can be attached by their parent_id.
        for (Receipt receipt : receipts) {
            receipt.setItems(new ArrayList<Item>());
            receiptsMap.put(receipt.getId(), receipt.getItems());
        }

        // get all items of the receipts by parent's ID
        // columns to hold
        String joinedColumns = "";
        // prefix all field with items tab prefix
        for (String column : EetDb.ITEM_PROJECTION) {
            // Columns are joined in ITEM_PROJECTION order, e.g. "b._id,b.type,b.parent_id,...", so
            // the positional reads in setItemByCursor line up with this raw query exactly as with
            // getItems.
            joinedColumns += (joinedColumns.isEmpty() ? "" : ",") + "b." + column;
        }
        // prefix receipts with tab alias
        selection = selection.replace("receipts", "a");
        // select only items which belongs to receipts
        selection += " AND b.type= ?";
        // This placeholder is added last, so its argument has to be appended after all the ones
        // collected for the receipt query; the rewritten selection keeps the same placeholder
        // order because the list of arguments is reused as is.
        selectionArgs.add(String.valueOf(EetDb.ITEM_TYPE_RECEIPT));
        // create SQL
        String sql = "SELECT " + joinedColumns + " FROM receipts a "
                + "INNER JOIN items b ON a._id"
                + "=b.parent_id WHERE " + selection
                + " ORDER BY b._id ASC";

        // database object
        SQLiteDatabase db = new EetDbHelper(context).getReadableDatabase();

        // raw query all our items
        Cursor cursor = db.rawQuery(sql, selectionArgs.toArray(new String[selectionArgs.size()]));
        if (cursor.moveToFirst()) {
            do {
                // pass through items
                Item item = new Item();
                setItemByCursor(item, cursor);

                // assign the item to the receipt by the map
                if (item.type == EetDb.ITEM_TYPE_RECEIPT) {
                    // Items whose parent_id belongs to no receipt loaded above find no list here
                    // and are dropped.
                    List<Item> itemsToUpdate = receiptsMap.get(item.parentId);
                    if (itemsToUpdate != null) {
                        itemsToUpdate.add(item);
                    }
                }
            } while (cursor.moveToNext());
        }

        // close cursor
        cursor.close();

        // close DB object
        db.close();

        return receipts.size();
    }

    /***
     * Returns sum of normal receipts from specified interval
     * @param context {@link Context}
     * @param datetimeFrom starting datetime
     * @param datetimeTo ending datetime
     * @return sum of receipts from specified interval
     */
    public double getSum(Context context, long datetimeFrom, long datetimeTo) {

        // Only RECEIPT_TYPE_NORMAL receipts inside the half-open datetime interval are summed.
        double sum = 0;

        // database object
        SQLiteDatabase db = new EetDbHelper(context).getReadableDatabase();

        // define 'where' part of the query
        String selection = "datetime >= ?"
                + " AND datetime <  ?"
                + " AND type =  ?";
        // specify arguments in placeholder order
        String[] selectionArgs = {
                String.valueOf(datetimeFrom), String.valueOf(datetimeTo),
                String.valueOf(EetDb.RECEIPT_TYPE_NORMAL)};

        // SUM without GROUP BY always yields exactly one row; when no receipt matches, its value
        // is NULL rather than the row being absent.
        Cursor cursor = db.query(
                // table to query
                "receipts",
                // column to return and functon to use
                new String[]{"SUM(sum)"},
                // columns for the where clause
                selection,
                // values for the where clause
                selectionArgs,
                // ignored
                null,
                // ignored
                null,
                // ignored
                null);

        if (cursor.moveToFirst()) {

            // get sum
            sum = cursor.getDouble(0);
        }

        // close cursor
        cursor.close();

        // close DB object
        db.close();

        return sum;
    }

    /**
     * Return sum of receipts of specified type that is labeled with specified currency
     * @param context {@link Context}
     * @param datetimeFrom starting datetime
     * @param datetimeTo ending datetime
     * @param receiptType type of receipt
     * @param isEur receipt currency is EUR
     * @param paymentMethod method of receipt payment
     * @param notRegistered if not null, only not registered receipts are summed
     * @return sum of all matched receipts
     */
    public double getSumByCurrency(Context context, long datetimeFrom, long datetimeTo,
            int receiptType, boolean isEur, Integer paymentMethod, Boolean notRegistered) {

        double sum = 0;

        // database object
        SQLiteDatabase db = new EetDbHelper(context).getReadableDatabase();

        // column to return and function to use
        String[] columns = new String[]{"SUM(sum)"};

        // specify arguments in placeholder order
        List<String> selectionArgs = new ArrayList<>(Arrays.asList(
                String.valueOf(datetimeFrom), String.valueOf(datetimeTo),
                (isEur ? "1" : "0"), String.valueOf(receiptType)));

        // Arguments were created in this same order: datetimeFrom, datetimeTo, the is_eur flag,
        // then the type. is_eur is compared with "1" or "0", the values a stored boolean is read
        // back from in setReceiptByCursor.
        String selection = "datetime >= ? "
                + " AND datetime < ? "
                + " AND is_eur = ? "
                + " AND type = ?";

        // payment method
        if (paymentMethod != null) {
            // Optional filters go after the four fixed placeholders, and their arguments are
            // appended in the same order.
            selection += " "
                    + " AND payment_method = ?";
            selectionArgs.add(paymentMethod.toString());
        }

        // select only not registered receipts
        if (notRegistered != null) {
            // Any non-null value, true as well as false, restricts the sum to receipts whose fik
            // is "NEREGISTROVAT".
            selection += " "
                    + " AND fik = ?";
            selectionArgs.add("NEREGISTROVAT");
        }

        // get data from DB
        Cursor cursor = db.query(
                // table to query
                "receipts",
                // column to return and functon to use
                columns,
                // columns for the where clause
                selection,
                // values for the where clause
                selectionArgs.toArray(new String[selectionArgs.size()]),
                // ignored
                null,
                // ignored
                null,
                // ignored
                null);

        // The aggregate row is always present, so this branch runs even when nothing matched and
        // the column holds NULL.
        if (cursor.moveToFirst()) {

            // get sum
            sum = cursor.getDouble(0);
        }

        // close cursor
        cursor.close();

        // close DB object
        db.close();

        return sum;
    }

    /**
     * Returns ware item from list of items by its code
     * @param context {@link Context}
     * @param code code of item
     * @return item by searched code
     */
    public Item getWareItemByCode(Context context, String code) {

        // Only ware items are searched; with duplicate codes the first row SQLite returns wins,
        // and null comes back when none matches.
        Item item = null;

        // database object
        SQLiteDatabase db = new EetDbHelper(context).getReadableDatabase();

        // define 'where' part of the query
        String selection = "type = ? AND code =  ?";
        // specify arguments in placeholder order
        String[] selectionArgs = {String.valueOf(EetDb.ITEM_TYPE_WARE), code};

        // get one row only
        Cursor receipt = db.query(
                // table to query
                "items",
                // column to return
                EetDb.ITEM_PROJECTION,
                // columns for the where clause
                selection,
                // values for the where clause
                selectionArgs,
                // don't group the rows
                null,
                // don't filter by row groups
                null,
                // sort by
                null);

        if (receipt.moveToFirst()) {

            // get item
            item = new Item();
            setItemByCursor(item, receipt);
        }

        // close cursor
        receipt.close();

        // close DB object
        db.close();

        return item;
    }

    /**
     * Returns ware item from list of items by its name
     * @param context {@link Context}
     * @param name ware name
     * @return item by searched name
     */
    public Item getWareItemByName(Context context, String name) {

        // Only ware items are searched; with duplicate names the first row SQLite returns wins,
        // and null comes back when none matches.
        Item item = null;

        // database object
        SQLiteDatabase db = new EetDbHelper(context).getReadableDatabase();

        // define 'where' part of the query
        String selection = "type = ? AND name =  ?";
        // specify arguments in placeholder order
        String[] selectionArgs = {String.valueOf(EetDb.ITEM_TYPE_WARE), name};

        // get one row only
        Cursor receipt = db.query(
                // table to query
                "items",
                // column to return
                EetDb.ITEM_PROJECTION,
                // columns for the where clause
                selection,
                // values for the where clause
                selectionArgs,
                // don't group the rows
                null,
                // don't filter by row groups
                null,
                // sort by
                null);

        if (receipt.moveToFirst()) {

            // get item
            item = new Item();
            setItemByCursor(item, receipt);
        }

        // close cursor
        receipt.close();

        // close DB object
        db.close();

        return item;
    }

    /**
     * Put single item into DB
     * @param context {@link Context}
     * @param item {@link Item}
     * @return ID of newly inserted item
     */
    public long insertItem(Context context, Item item) {
        // database object
        SQLiteDatabase db = new EetDbHelper(context).getWritableDatabase();
        // create and insert data
        long itemId = db.insert("items", null, itemValues(item));
        // set back local ID
        item.localId = itemId;
        // close DB object
        db.close();
        // insert returns -1 when the row could not be written, and that value is also stored into
        // item.localId.
        return itemId;
    }

    /**
     * Put all items in list into DB
     * @param context {@link Context}
     * @param items list of {@link Item}s
     */
    public void insertListItems(Context context, List<Item> items) {
        // database object
        SQLiteDatabase db = new EetDbHelper(context).getWritableDatabase();
        // start to write to database
        db.beginTransaction();
        // insert items to database
        for (Item item : items) {
            // insert data to table items
            long itemId = db.insert("items", null, itemValues(item));
            // remember ID of inserted item
            item.localId = itemId;
        }
        // insert ends successfully so commit it
        db.setTransactionSuccessful();
        // end write to database
        db.endTransaction();
        // close DB object
        db.close();
    }

    /**
     * Put all receipts in list into DB, batch insert with transaction included
     * @param context {@link Context}
     * @param receipts list of {@link Receipt}s
     */
    public void insertListReceipts(Context context, List<Receipt> receipts) {
        // database object
        SQLiteDatabase db = new EetDbHelper(context).getWritableDatabase();
        // start to write to database
        db.beginTransaction();
        // insert receipts to database
        for (Receipt receipt : receipts) {
            // Null entries are skipped. Unlike insertReceipt, item types are written as given, and
            // getItems() must not return null here.
            if (receipt == null) continue;

            // insert data to table receipts
            long receiptId = db.insert("receipts", null, receiptValues(receipt));
            // remember ID of inserted receipt
            receipt.setId(receiptId);

            // insert receipt items
            for (Item item : receipt.getItems()) {
                // set id of receipt
                item.parentId = receiptId;
                // insert data to table items
                long itemId = db.insert("items", null, itemValues(item));
                // remember ID of inserted item
                item.localId = itemId;
            }
        }
        // insert ends successfully so commit it
        db.setTransactionSuccessful();
        // end write to database
        db.endTransaction();
        // close DB object
        db.close();
    }

    /**
     * Put single message into DB
     * @param context {@link Context}
     * @param message {@link Message}
     * @return ID of newly inserted message
     */
    public long insertMessage(Context context, Message message) {
        // database object
        SQLiteDatabase db = new EetDbHelper(context).getWritableDatabase();

        // insert a new value into a table
        ContentValues values = new ContentValues();
        // _id is not set, so SQLite assigns it and it is copied back into messageId below.
        values.put("src", message.source);
        values.put("dst", message.destination);
        values.put("subject", message.subject);
        values.put("body", message.body);
        values.put("created_at", message.createdAt);

        // insert new row into DB
        long id = db.insert("messages", null, values);
        // set back ID
        message.messageId = id;

        // close DB object
        db.close();

        return id;
    }

    /**
     * Put single receipt into DB
     * @param context {@link Context}
     * @param receipt {@link Receipt}
     * @return ID of newly inserted receipt
     */
    public long insertReceipt(Context context, Receipt receipt) {
        // insert a new value into a table
        ContentValues values = receiptValues(receipt);

        // insert new row into DB
        long id;
        // within synchronized block
        synchronized (this) {
            // database object
            SQLiteDatabase db = new EetDbHelper(context).getWritableDatabase();

            // insert new row into DB
            id = db.insert("receipts", null, values);

            // set back ID
            receipt.setId(id);

            // close DB object
            db.close();
        }

        // set IDs of items to parent ID and insert them into database
        if (receipt.getItems() != null) {
            // Every item is forced to ITEM_TYPE_RECEIPT and linked to the new _id. The items are
            // written in their own transaction after the lock is released, so the receipt row
            // exists before its items do.
            for (Item item : receipt.getItems()) {
                // set item type
                item.type = EetDb.ITEM_TYPE_RECEIPT;
                // set ID of the parent item
                item.parentId = id;
            }
            // insert list of receipt items into table
            insertListItems(context, receipt.getItems());
        }

        // insert returns -1 when the row could not be written, and that value is also what the
        // receipt and its items received as ID.
        return id;
    }

    /**
     * Update single item in database
     * @param context {@link Context}
     * @param item {@link Item}
     * @return number of affected items
     */
    public long updateItem(Context context, Item item) {
        // database object
        SQLiteDatabase db = new EetDbHelper(context).getWritableDatabase();

        // define selection condition for UPDATE query as only 'ID' column
        final String selection = "_id = ?";
        // specify arguments in placeholder order
        final String[] selectionArgs = {String.valueOf(item.localId)};

        // set row values
        final ContentValues values = itemValues(item);

        // update row in database
        int affectedItems = db.update("items", values, selection, selectionArgs);

        db.close();

        // The row count from update, widened to long; 0 when localId matches no row, e.g. an item
        // never inserted.
        return affectedItems;
    }

    /**
     * Update all items stored in the list in DB
     * @param context {@link Context}
     * @param items list of items to update
     */
    public void updateListItems(Context context, List<Item> items) {
        // database object
        SQLiteDatabase db = new EetDbHelper(context).getWritableDatabase();
        // start to write to database
        db.beginTransaction();
        // update items in database
        for (Item item : items) {
            // define selection condition for UPDATE query as only 'ID' column
            String selection = "_id = ?";
            // specify arguments in placeholder order
            String[] selectionArgs = {String.valueOf(item.localId)};

            // set row values
            ContentValues values = itemValues(item);

            // update row in database
            db.update("items", values, selection, selectionArgs);
        }
        // update ends successfully so commit it
        db.setTransactionSuccessful();
        // end write to database
        db.endTransaction();
        // close DB object
        db.close();
    }

    /**
     * Update all receipts stored in the list in DB
     * @param context {@link Context}
     * @param receipts list of receipts to update
     */
    public void updateListReceipts(Context context, List<Receipt> receipts) {
        // database object
        SQLiteDatabase db = new EetDbHelper(context).getWritableDatabase();
        // start to write to database
        db.beginTransaction();
        // update receipts in database
        for (Receipt receipt : receipts) {
            // define selection condition for UPDATE query
            String selection = "_id = ?";
            // specify arguments in placeholder order
            String[] selectionArgs = {String.valueOf(receipt.getId())};

            // set row values
            ContentValues values = receiptValues(receipt);

            // update row in database
            db.update("receipts", values, selection, selectionArgs);
        }
        // update ends successfully so commit it
        db.setTransactionSuccessful();
        // end write to database
        db.endTransaction();
        // close DB object
        db.close();
    }

    /**
     * Update receipt row into DB
     * @param context {@link Context}
     * @param receipt {@link Receipt}
     * @return number of updated rows
     */
    public int updateReceipt(Context context, Receipt receipt) {
        // new values of the row
        final ContentValues values = receiptValues(receipt);

        // define 'where' part of the query
        final String selection = "_id = ?";
        // specify arguments in placeholder order
        final String[] selectionArgs = {String.valueOf(receipt.getId())};

        // number of updated rows
        final int updatedRows;

        // within synchronized block
        synchronized (this) {
            // database object
            final SQLiteDatabase db = new EetDbHelper(context).getWritableDatabase();

            // update row in DB
            updatedRows = db.update("receipts", values, selection, selectionArgs);

            // close DB object
            db.close();
        }

        // The lock is this EetDb instance, so it orders updates only against insertReceipt on the
        // same instance. The receipt's items are not written.
        return updatedRows;
    }

    /**
     * Get all receipts stored in DB
     * @param context {@link Context}
     * @return all receipts ordered by datetime
     */
    public List<Receipt> getReceipts(Context context) {
        final ArrayList<Receipt> receipts = new ArrayList<>(); // local variable list
        // With no selection every receipt is returned, oldest datetime first.
        getReceipts(context, receipts, null, null); // no selection applied
        return receipts;
    }
}
