/*
 * Creates and migrates the app's SQLite database with the receipts, items and messages tables
 * named in EetContract. A fresh install runs onCreate, which builds all three tables in their
 * current form from the SQL constants. An existing file at a lower version runs onUpgrade, which
 * applies each schema step from its old version up to DATABASE_VERSION. Both paths must yield the
 * same columns, so a new column needs both an edit to the matching CREATE constant and a new
 * upgrade case.
 */
package cz.calnora.eet.babisjevul;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class EetDbHelper extends SQLiteOpenHelper {

    /**
     * The file name SQLiteOpenHelper opens in the app's database directory.
     */
    public static final String DATABASE_NAME    = "eet.db";
    /**
     * Compared with the version stored in the file on open. Raising it to 12 requires a case 11 in
     * onUpgrade, because the switch currently ends with the step from 10.
     */
    public static final int    DATABASE_VERSION = 11;

    /**
     * The current receipts schema, used only on fresh installs. Declaring _ID as INTEGER PRIMARY
     * KEY makes it an alias for SQLite's rowid, so inserts without an id get the next one
     * automatically.
     */
    private static final String SQL_CREATE_ENTRIES_RECEIPTS =
            "CREATE TABLE " + EetContract.ReceiptEntry.TABLE_NAME + " (" +
                    EetContract.ReceiptEntry._ID                    + " INTEGER PRIMARY KEY," +
                    EetContract.ReceiptEntry.TYPE                   + " INTEGER NOT NULL, " +
                    EetContract.ReceiptEntry.DATETIME               + " INTEGER NOT NULL, " +
                    EetContract.ReceiptEntry.NUMBER                 + " TEXT, " +
                    EetContract.ReceiptEntry.STORNO_NUMBER          + " TEXT, " +
                    EetContract.ReceiptEntry.SUM                    + " REAL, " +
                    EetContract.ReceiptEntry.RECEIVED_AMOUNT        + " REAL, " +
                    EetContract.ReceiptEntry.PAYMENT_METHOD         + " INTEGER DEFAULT 0, " +
                    EetContract.ReceiptEntry.IS_EUR                 + " INTEGER DEFAULT 0, " +
                    EetContract.ReceiptEntry.EXCHANGE_RATE          + " REAL, " +
                    EetContract.ReceiptEntry.DIC                    + " TEXT, " +
                    EetContract.ReceiptEntry.BKP                    + " TEXT, " +
                    EetContract.ReceiptEntry.PKP                    + " TEXT, " +
                    EetContract.ReceiptEntry.FIK                    + " TEXT, " +
                    EetContract.ReceiptEntry.SHOP_ID                + " TEXT, " +
                    EetContract.ReceiptEntry.DEVICE_ID              + " TEXT, " +
                    EetContract.ReceiptEntry.IS_SIMPLIFIED_MODE     + " INTEGER DEFAULT 0, " +
                    EetContract.ReceiptEntry.COMMENT                + " TEXT, " +

                    EetContract.ReceiptEntry.SENDING_COUNT          + " INTEGER DEFAULT 0, " +
                    EetContract.ReceiptEntry.OKP                    + " TEXT, " +
                    EetContract.ReceiptEntry.INVOICE_NUMBER         + " TEXT, " +
                    EetContract.ReceiptEntry.PARAGON_NUMBER         + " TEXT, " +
                    EetContract.ReceiptEntry.RECEIPT_ID             + " TEXT, " +
                    EetContract.ReceiptEntry.CUSTOMER_ID            + " TEXT, " +
                    EetContract.ReceiptEntry.CUSTOMER_ID_TYPE       + " TEXT, " +
                    EetContract.ReceiptEntry.ICO                    + " TEXT, " +
                    EetContract.ReceiptEntry.IC_DPH                 + " TEXT, " +
                    EetContract.ReceiptEntry.BASIC_VAT_AMOUNT       + " REAL, " +
                    EetContract.ReceiptEntry.REDUCED_VAT_AMOUNT     + " REAL, " +
                    EetContract.ReceiptEntry.TAX_BASE_BASIC         + " REAL, " +
                    EetContract.ReceiptEntry.TAX_BASE_REDUCED       + " REAL," +
                    EetContract.ReceiptEntry.TAX_FREE_AMOUNT        + " REAL," +
                    EetContract.ReceiptEntry.LOCATION               + " TEXT "  +
                    " )";

    /**
     * The current items schema. TYPE, PARENT_ID and ITEM_ID are NOT NULL with no default, so every
     * insert must supply them.
     */
    private static final String SQL_CREATE_ENTRIES_ITEMS =
            "CREATE TABLE " + EetContract.ItemEntry.TABLE_NAME + " (" +
                    EetContract.ItemEntry._ID                  + " INTEGER PRIMARY KEY," +
                    EetContract.ItemEntry.TYPE                 + " INTEGER NOT NULL, " +
                    EetContract.ItemEntry.PARENT_ID            + " INTEGER NOT NULL, " +
                    EetContract.ItemEntry.ITEM_ID              + " INTEGER NOT NULL, " +
                    EetContract.ItemEntry.CODE                 + " TEXT, " +
                    EetContract.ItemEntry.NAME                 + " TEXT, " +
                    EetContract.ItemEntry.AMOUNT               + " REAL, " +
                    EetContract.ItemEntry.PRICE                + " REAL, " +
                    EetContract.ItemEntry.PRICE_EXCL_TAX       + " REAL, " +
                    EetContract.ItemEntry.PRICE_EUR            + " REAL, " +
                    EetContract.ItemEntry.PRICE_EUR_EXCL_TAX   + " REAL, " +
                    EetContract.ItemEntry.VAT                  + " REAL, " +
                    EetContract.ItemEntry.IS_SPECIAL_TAX_MODE  + " INTEGER DEFAULT 0, " +
                    EetContract.ItemEntry.COLOR                         + " TEXT,"   +
                    EetContract.ItemEntry.ITEM_TYPE                     + " TEXT,"   +
                    EetContract.ItemEntry.REFERENCE_RECEIPT_ID          + " TEXT,"   +
                    EetContract.ItemEntry.SPECIAL_REGULATION            + " TEXT,"   +
                    EetContract.ItemEntry.SELLER_ID_TYPE                + " TEXT,"   +
                    EetContract.ItemEntry.SELLER_ID                     + " TEXT,"   +
            EetContract.ItemEntry.VOUCHER_NUMBER                + " TEXT "   +
            ")";

    /**
     * Shared by onCreate and the version 5 upgrade step, so both paths build the same messages
     * table.
     */
    private static final String SQL_CREATE_ENTRIES_MESSAGES =
            "CREATE TABLE " + EetContract.MessageEntry.TABLE_NAME + " (" +
                    EetContract.MessageEntry._ID                      + " INTEGER PRIMARY KEY," +
                    EetContract.MessageEntry.CREATED_AT               + " INTEGER NOT NULL, " +
                    EetContract.MessageEntry.ATTEMPTS                 + " INTEGER DEFAULT 0, " +
                    EetContract.MessageEntry.SRC                      + " TEXT, " +
                    EetContract.MessageEntry.DST                      + " TEXT, " +
                    EetContract.MessageEntry.SUBJECT                  + " TEXT, " +
                    EetContract.MessageEntry.BODY                     + " TEXT "  +
                    ")";

    /**
     * The null cursor factory makes queries return the standard SQLite cursor.
     */
    public EetDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Runs only when the database file does not exist yet. The file is then stamped with
        // DATABASE_VERSION, so onUpgrade does not run for this install until the version is
        // raised. The tables declare no foreign keys, so their creation order does not matter.
        sqLiteDatabase.execSQL               (SQL_CREATE_ENTRIES_ITEMS);
        sqLiteDatabase.execSQL               (SQL_CREATE_ENTRIES_RECEIPTS);
        sqLiteDatabase.execSQL               (SQL_CREATE_ENTRIES_MESSAGES);
    }

    /**
     * SQLiteOpenHelper calls this inside a transaction when the stored version is lower than
     * DATABASE_VERSION; newVersion is not read. For example, a stored version of 8 enters at case
     * 8, adds receipts.type, then runs cases 9 and 10 and ends with the version 11 schema. A
     * stored version with no matching case changes nothing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase,int oldVersion,int newVersion) {
        // cases fall through so that every step from the old version onward is applied
        switch (oldVersion) {
            case 1:
                // The upgrade statements spell column names as literals, so they must be kept in
                // line with EetContract by hand.
                sqLiteDatabase.execSQL      ("ALTER TABLE " + EetContract.ReceiptEntry.TABLE_NAME +                               " ADD storno_number TEXT");
                sqLiteDatabase.execSQL      ("ALTER TABLE " + EetContract.ReceiptEntry.TABLE_NAME +                               " ADD comment       TEXT");
            case 2:
                // Each case brings the schema from its version to the next, so the oldest database
                // runs every step in turn.
                sqLiteDatabase.execSQL      ("ALTER TABLE " + EetContract.ReceiptEntry.TABLE_NAME +                               " ADD dic TEXT");
                sqLiteDatabase.execSQL      ("ALTER TABLE " + EetContract.ReceiptEntry.TABLE_NAME +                               " ADD pkp TEXT");
            case 3:
                // SQLite's ALTER TABLE cannot restructure existing columns, so the items table is
                // rebuilt. The old table is renamed, a new one is created, the rows are copied
                // across, and the old table is dropped.
                sqLiteDatabase.execSQL      ("ALTER TABLE " + EetContract.ItemEntry   .TABLE_NAME +                               " RENAME TO oldItems");
                // Created with the version 4 columns written out rather than with
                // SQL_CREATE_ENTRIES_ITEMS, because the later steps add the other columns.
                // Building the full table here would make their ADD statements fail on duplicate
                // columns.
                sqLiteDatabase.execSQL      ("CREATE TABLE " + EetContract.ItemEntry  .TABLE_NAME + " (_id INTEGER PRIMARY KEY,type INTEGER NOT NULL, parent_id INTEGER NOT NULL, item_id INTEGER NOT NULL, code TEXT, name TEXT, amount REAL, price REAL, vat REAL, color TEXT )");
                // The old receipt_id becomes parent_id and tax becomes vat, while type and item_id
                // are set to 0. _id is copied, so item ids stay the same.
                sqLiteDatabase.execSQL      ("INSERT INTO " + EetContract.ItemEntry   .TABLE_NAME + " (_id,type,parent_id,item_id,name,amount,price,vat,color)" +
                                                              " SELECT _id,0,receipt_id,0,name,amount,price,tax,\"\" FROM oldItems");
                sqLiteDatabase.execSQL      ("DROP TABLE oldItems;");
                // Rows copied with parent_id 0 are marked type 1. For example, an old row with
                // receipt_id 5 stays type 0 with parent 5, while one with receipt_id 0 becomes
                // type 1.
                sqLiteDatabase.execSQL      ("UPDATE " + EetContract.ItemEntry .TABLE_NAME + " SET type=1 WHERE parent_id=0");
            case 4:
                // Step to version 5: an EUR price on items, and payment method, EUR flag and
                // exchange rate on receipts. Existing receipts get method 0 and flag 0.
                sqLiteDatabase.execSQL      ("ALTER TABLE " + EetContract.ItemEntry   .TABLE_NAME +                               " ADD price_eur REAL");
                sqLiteDatabase.execSQL      ("ALTER TABLE " + EetContract.ReceiptEntry   .TABLE_NAME +                            " ADD payment_method INTEGER DEFAULT 0");
                sqLiteDatabase.execSQL      ("ALTER TABLE " + EetContract.ReceiptEntry   .TABLE_NAME +                            " ADD is_eur INTEGER DEFAULT 0");
                sqLiteDatabase.execSQL      ("ALTER TABLE " + EetContract.ReceiptEntry   .TABLE_NAME +                            " ADD exchange_rate REAL");
            case 5:
                // Uses the current messages constant, which matches this step only while the
                // messages table keeps the shape it had at version 6. A column added there later
                // would already exist after this step runs.
                sqLiteDatabase.execSQL                     (SQL_CREATE_ENTRIES_MESSAGES);
            case 6:
                // Step to version 7: tax-exclusive prices and a special tax flag on items, plus
                // shop, device and simplified mode on receipts.
                sqLiteDatabase.execSQL               ("ALTER TABLE " + EetContract.ItemEntry   .TABLE_NAME +                               " ADD is_special_tax_mode INTEGER DEFAULT 0");
                sqLiteDatabase.execSQL               ("ALTER TABLE " + EetContract.ItemEntry   .TABLE_NAME +                               " ADD price_excl_tax      REAL");
                sqLiteDatabase.execSQL               ("ALTER TABLE " + EetContract.ItemEntry   .TABLE_NAME +                               " ADD price_eur_excl_tax  REAL");
                sqLiteDatabase.execSQL               ("ALTER TABLE " + EetContract.ReceiptEntry.TABLE_NAME +                               " ADD shop_id             TEXT");
                sqLiteDatabase.execSQL               ("ALTER TABLE " + EetContract.ReceiptEntry.TABLE_NAME +                               " ADD device_id           TEXT");
                sqLiteDatabase.execSQL               ("ALTER TABLE " + EetContract.ReceiptEntry.TABLE_NAME +                               " ADD is_simplified_mode  INTEGER DEFAULT 0");
            case 7:
                // Step to version 8: adds the received amount to receipts.
                sqLiteDatabase.execSQL               ("ALTER TABLE " + EetContract.ReceiptEntry.TABLE_NAME +                               " ADD received_amount     REAL");
            case 8:
                // SQLite rejects adding a NOT NULL column without a non-null default, so DEFAULT 0
                // is required, and every existing receipt becomes type 0.
                sqLiteDatabase.execSQL               ("ALTER TABLE " + EetContract.ReceiptEntry.TABLE_NAME +                               " ADD type INTEGER NOT NULL DEFAULT 0");
            case 9:
                // The same rule applies here: every existing row starts with a sending count of 0.
                sqLiteDatabase.execSQL               ("ALTER TABLE " + EetContract.ReceiptEntry.TABLE_NAME +                               " ADD sending_count        INTEGER NOT NULL DEFAULT 0");
                sqLiteDatabase.execSQL               ("ALTER TABLE " + EetContract.ReceiptEntry.TABLE_NAME +                               " ADD okp                  TEXT");
                sqLiteDatabase.execSQL               ("ALTER TABLE " + EetContract.ReceiptEntry.TABLE_NAME +                               " ADD invoice_number       TEXT");
                sqLiteDatabase.execSQL               ("ALTER TABLE " + EetContract.ReceiptEntry.TABLE_NAME +                               " ADD paragon_number       TEXT");
                sqLiteDatabase.execSQL               ("ALTER TABLE " + EetContract.ReceiptEntry.TABLE_NAME +                               " ADD receipt_id           TEXT");
                sqLiteDatabase.execSQL               ("ALTER TABLE " + EetContract.ReceiptEntry.TABLE_NAME +                               " ADD customer_id          TEXT");
                sqLiteDatabase.execSQL               ("ALTER TABLE " + EetContract.ReceiptEntry.TABLE_NAME +                               " ADD customer_id_type     TEXT");
                sqLiteDatabase.execSQL               ("ALTER TABLE " + EetContract.ReceiptEntry.TABLE_NAME +                               " ADD ico                  TEXT");
                sqLiteDatabase.execSQL               ("ALTER TABLE " + EetContract.ReceiptEntry.TABLE_NAME +                               " ADD ic_dph               TEXT");
                sqLiteDatabase.execSQL               ("ALTER TABLE " + EetContract.ReceiptEntry.TABLE_NAME +                               " ADD basic_vat_amount     REAL");
                sqLiteDatabase.execSQL               ("ALTER TABLE " + EetContract.ReceiptEntry.TABLE_NAME +                               " ADD reduced_vat_amount   REAL");
                sqLiteDatabase.execSQL               ("ALTER TABLE " + EetContract.ReceiptEntry.TABLE_NAME +                               " ADD tax_base_basic       REAL");
                sqLiteDatabase.execSQL               ("ALTER TABLE " + EetContract.ReceiptEntry.TABLE_NAME +                               " ADD tax_base_reduced     REAL");
                sqLiteDatabase.execSQL               ("ALTER TABLE " + EetContract.ReceiptEntry.TABLE_NAME +                               " ADD tax_free_amount      REAL");
                sqLiteDatabase.execSQL               ("ALTER TABLE " + EetContract.ReceiptEntry.TABLE_NAME +                               " ADD location             TEXT");
            case 10:
                // Step to version 11: adds the item columns that match the ITEM_TYPE to
                // VOUCHER_NUMBER block in EetContract and the end of SQL_CREATE_ENTRIES_ITEMS.
                sqLiteDatabase.execSQL(  "ALTER TABLE " + EetContract.ItemEntry.TABLE_NAME + " ADD item_type TEXT");
                sqLiteDatabase.execSQL(  "ALTER TABLE " + EetContract.ItemEntry.TABLE_NAME + " ADD reference_receipt_id TEXT");
                sqLiteDatabase.execSQL(  "ALTER TABLE " + EetContract.ItemEntry.TABLE_NAME + " ADD special_regulation TEXT");
                sqLiteDatabase.execSQL(  "ALTER TABLE " + EetContract.ItemEntry.TABLE_NAME + " ADD seller_id_type TEXT");
                sqLiteDatabase.execSQL(  "ALTER TABLE " + EetContract.ItemEntry.TABLE_NAME + " ADD seller_id TEXT");
                sqLiteDatabase.execSQL(  "ALTER TABLE " + EetContract.ItemEntry.TABLE_NAME + " ADD voucher_number TEXT");
        }
    }
}
