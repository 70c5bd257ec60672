/*
 * Holds the table and column names for the three SQLite tables built by EetDbHelper: receipts,
 * their items, and messages. Each entry class gets its _ID key column from BaseColumns. The
 * upgrade steps in EetDbHelper write column names as literals, so renaming a constant here changes
 * fresh installs but not upgraded databases.
 */
package cz.calnora.eet.babisjevul;

import android.provider.BaseColumns;

final class EetContract {

    /**
     * Only the static constants are meant to be used.
     */
    private EetContract() {} // This class cannot be instantiated

    /**
     * Columns of the receipts table, listed in the same order as SQL_CREATE_ENTRIES_RECEIPTS.
     */
    public static class ReceiptEntry implements BaseColumns {
        public static final String TABLE_NAME           = "receipts";

        /**
         * Integer receipt type. DialogFragmentReceipts treats 0 as stornable, 16 and 17 as not
         * resendable, and 19 as withdrawn through a special dialog.
         */
        public static final String  TYPE                = "type"          ;
        public static final String  DATETIME            = "datetime"      ;
        public static final String  NUMBER              = "number"        ;
        public static final String  STORNO_NUMBER       = "storno_number" ;
        public static final String  SUM                 = "sum"           ;
        public static final String  RECEIVED_AMOUNT     = "received_amount";
        public static final String  PAYMENT_METHOD      = "payment_method";
        public static final String  IS_EUR              = "is_eur";
        public static final String  EXCHANGE_RATE       = "exchange_rate";
        public static final String  DIC                 = "dic"           ;
        public static final String  BKP                 = "bkp"           ;
        public static final String  PKP                 = "pkp"           ;
        public static final String  FIK                 = "fik"           ;
        public static final String  SHOP_ID             = "shop_id"       ;
        public static final String  DEVICE_ID           = "device_id"     ;
        public static final String  IS_SIMPLIFIED_MODE  = "is_simplified_mode";
        public static final String  COMMENT             = "comment"       ;

        /**
         * The columns from here on were added by the upgrade from version 9.
         */
        public static final String  SENDING_COUNT       = "sending_count" ;
        public static final String  OKP                 = "okp";
        public static final String  INVOICE_NUMBER      = "invoice_number";
        public static final String  PARAGON_NUMBER      = "paragon_number";
        /**
         * A text column separate from _ID, which is the table's integer key.
         */
        public static final String  RECEIPT_ID          = "receipt_id";
        public static final String  CUSTOMER_ID         = "customer_id";
        public static final String  CUSTOMER_ID_TYPE    = "customer_id_type";
        public static final String  ICO                 = "ico"           ;
        public static final String  IC_DPH              = "ic_dph"        ;
        public static final String  BASIC_VAT_AMOUNT    = "basic_vat_amount";
        public static final String  REDUCED_VAT_AMOUNT  = "reduced_vat_amount";
        public static final String  TAX_BASE_BASIC      = "tax_base_basic";
        public static final String  TAX_BASE_REDUCED    = "tax_base_reduced";
        public static final String  TAX_FREE_AMOUNT      = "tax_free_amount";
        public static final String  LOCATION            = "location"      ;
    }

    /**
     * Columns of the items table; a row belongs to a receipt through PARENT_ID.
     */
    public static class ItemEntry implements BaseColumns {
        public static final String TABLE_NAME        = "items";

        /**
         * Receipt lines are read with type 0. The version 3 migration gives type 1 to rows whose
         * parent id is 0.
         */
        public static final String TYPE              = "type";
        /**
         * Holds the _ID of the owning receipt; the version 3 migration filled it from the old
         * items table's receipt_id.
         */
        public static final String PARENT_ID         = "parent_id";
        public static final String ITEM_ID           = "item_id";
        public static final String CODE              = "code";
        public static final String NAME              = "name";
        public static final String AMOUNT            = "amount";
        public static final String PRICE             = "price";
        public static final String PRICE_EXCL_TAX    = "price_excl_tax";
        public static final String PRICE_EUR         = "price_eur";
        public static final String PRICE_EUR_EXCL_TAX= "price_eur_excl_tax";
        /**
         * Filled from the old tax column during the version 3 migration.
         */
        public static final String VAT               = "vat";
        public static final String IS_SPECIAL_TAX_MODE = "is_special_tax_mode";
        public static final String COLOR             = "color";

        /**
         * The columns from here on were added by the upgrade from version 10.
         */
        public static final String ITEM_TYPE              = "item_type";
        public static final String REFERENCE_RECEIPT_ID   = "reference_receipt_id";
        public static final String SPECIAL_REGULATION     = "special_regulation";
        public static final String SELLER_ID_TYPE         = "seller_id_type";
        public static final String SELLER_ID              = "seller_id";
        public static final String VOUCHER_NUMBER         = "voucher_number";
    }

    /**
     * Columns of the messages table, which the upgrade from version 5 creates.
     */
    public static class MessageEntry implements BaseColumns {
        public static final String TABLE_NAME    = "messages";

        public static final String CREATED_AT    = "created_at";
        public static final String ATTEMPTS      = "attempts"  ;
        public static final String SRC           = "src"       ;
        public static final String DST           = "dst"       ;
        public static final String SUBJECT       = "subject"   ;
        public static final String BODY          = "body"      ;
    }
}
