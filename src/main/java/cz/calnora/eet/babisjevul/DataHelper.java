/*
 * Converts the app's items and receipts to and from CSV and JSON text, formats and rounds money
 * and VAT figures, and checks licence state read through Configuration. The item CSV writer and
 * reader share column names, so getItemsAsCsvString output can be read back by
 * getItemsByCsvString. setReceiptsByCsvString splits a semicolon-separated export into rows, and
 * getReceiptByLine maps each row's fixed column positions onto a Receipt with one item per filled
 * amount column. round is shared by formatNumber, formatNumberLoc and normalizePrice. Both licence
 * checks return the unlicensed answer whenever any step throws.
 */
package cz.calnora.eet.babisjevul;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import cz.calnora.CsvDecoder;
import cz.calnora.EetUtil;
import cz.calnora.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import sk.meldelor.ekasa.datamessages.IdentityData;

public class DataHelper {

    /**
     * Extracts the VAT contained in a VAT-inclusive sum as sum * vat / (100 + vat), rounded half
     * up to 2 places. For example, sum 121 and vat 21 give 2541 / 121 = 21.00.
     */
    public static double computeVatAmount(double sum, double vat) {
        // String.valueOf makes the BigDecimal hold the short decimal form of the double, so 0.1
        // stays 0.1 rather than its full binary expansion.
        BigDecimal multiplyPrice = new BigDecimal(String.valueOf(sum));
        BigDecimal multiplyVat = new BigDecimal(String.valueOf(vat));
        BigDecimal hundred = new BigDecimal("100");
        BigDecimal vatDivider = hundred.add(multiplyVat);
        BigDecimal vatAmount = multiplyPrice.multiply(multiplyVat);
        vatAmount = vatAmount.divide(vatDivider, 2, RoundingMode.HALF_UP);
        return vatAmount.doubleValue();
    }

    /**
     * Returns an empty string for null. Each double quote gets a backslash in front, and a value
     * containing a comma is wrapped in double quotes so the comma does not split the field.
     */
    private static String escapeCsv(String source) {
        if (source == null) {
            return "";
        }
        if (source.indexOf('"') >= 0) {
            source = source.replace("\"", "\\\"");
        }
        if (source.indexOf(',') >= 0) {
            source = "\"" + source + "\"";
        }
        return source;
    }

    /**
     * Whole numbers print without a fraction, so 3.0 becomes "3" while 2.5 stays "2.5". The cast
     * to long only matches the original when the value has no fractional part.
     */
    private static String formatDbl(double value) {
        long valueLong = (long) value;
        if (valueLong == value) {
            return valueLong + "";
        } else {
            return value + "";
        }
    }

    /**
     * Rounds half up first and always uses a dot as decimal separator; for example, 1.5 with 0
     * decimals becomes "2". The variant below uses the device locale, so its separator may be a
     * comma.
     */
    public static String formatNumber(double value, int numDecimal) {
        return String.format(Locale.US, "%." + numDecimal + "f", round(value, numDecimal));
    }

    public static String formatNumberLoc(double value, int numDecimal) {
        return String.format(Locale.getDefault(), "%." + numDecimal + "f", round(value, numDecimal));
    }

    /**
     * Validates the stored eKasa licence against the cash register code from the stored identity
     * XML, the CHDU label and the licence code, and returns the licence's level bits. Any
     * exception while reading or validating yields 0, which isChduLicensed treats as unregistered.
     */
    public static int getEkasaLicenseLevel(Context context) {
        int level = 0;
        try {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            String xmlIdentity = sharedPreferences.getString("xmlIdentity", "");
            IdentityData identityData = new IdentityData(xmlIdentity);
            String cashRegCode = identityData.getCashRegisterCode();
            String label = Configuration.getChduLabel(context);
            String licenseCode = Configuration.getLicenseCode(context);
            String licenseStr = Configuration.getEkasaLicense(context);
            EkasaLicense ekasaLicense = new EkasaLicense(licenseStr, cashRegCode, label, licenseCode);
            level = ekasaLicense.info.level;
        } catch (Exception e) {
            // do nothing
        }
        return level;
    }

    /**
     * The header names match the names getItemsByCsvString asks the decoder for. Each item becomes
     * one comma-separated line ending in a newline.
     */
    public static String getItemsAsCsvString(List<Item> items) {
        StringBuffer str = new StringBuffer(1024);
        // hlavicka
        str.append("name, price, amount, vat, code, type, item_id, parent_id, " +
                "color, price_eur, price_excl_tax, price_eur_excl_tax, is_special_tax_mode\n");
        for (Item item : items) {
            str.append(escapeCsv(item.name));
            str.append(',');
            str.append(formatDbl(item.price)); // price
            str.append(',');
            str.append(formatDbl(item.amount)); // amount
            str.append(',');
            str.append(formatDbl(item.vat)); // vat %
            str.append(',');
            str.append(escapeCsv(item.code)); // code
            str.append(',');
            str.append(String.valueOf(item.type)); // type
            str.append(',');
            str.append(String.valueOf(item.itemId)); // item_id
            str.append(',');
            str.append(String.valueOf(item.parentId)); // parent_id
            str.append(',');
            str.append(escapeCsv(item.color)); // color
            str.append(',');
            str.append(formatDbl(item.priceEur)); // price_eur

            str.append(',');
            str.append(formatDbl(item.priceExclTax)); // price_excl_tax
            str.append(',');
            str.append(formatDbl(item.priceEurExclTax)); // price_eur_excl_tax
            str.append(',');
            // The flag is written as 1 or 0.
            str.append(item.isSpecialTaxMode ? "1" : "0");

            str.append('\n');
        }
        return str.toString();
    }

    /**
     * Wraps the items in an object under the key "items", which getItemsByJsonString expects. If
     * serialising any item throws, the error is logged and the object is returned without the
     * "items" key.
     */
    public static String getItemsAsJsonString(List<Item> items) {
        JSONObject parent = new JSONObject();
        JSONArray json = new JSONArray();
        try {
            for (Item item : items) {
                json.put(item.getItemtAsJsonObject());
            }
            parent.put("items", json);
        } catch (Exception e) {
            Log.d("", "Chyba: " + e);
        }
        return parent.toString();
    }

    /**
     * Each onValuesRead callback builds an Item from the named columns and appends it to result.
     * The list is returned only after getDataByCsvString finishes.
     */
    public static List<Item> getItemsByCsvString(final String csv) throws Exception {
        final List<Item> result = new ArrayList<>();
        CsvDecoder.CsvCallback onValuesDecoded = new CsvDecoder.CsvCallback() {
            @Override
            public void onValuesRead(CsvDecoder decoder) {
                Item item = new Item();
                item.name = decoder.getString("name");
                item.price = decoder.getDouble("price");
                item.amount = decoder.getDouble("amount");
                item.vat = decoder.getDouble("vat"); // VAT rate, percent
                item.code = decoder.getString("code");
                item.type = decoder.getInt("type");
                item.itemId = decoder.getInt("item_id");
                item.parentId = decoder.getInt("parent_id");
                item.color = decoder.getString("color");
                item.priceEur = decoder.getDouble("price_eur");

                item.priceExclTax = decoder.getDouble("price_excl_tax");
                item.priceEurExclTax = decoder.getDouble("price_eur_excl_tax");
                item.isSpecialTaxMode = decoder.getBoolean("is_special_tax_mode");

                result.add(item);
                // Prints each item name to standard output.
                System.out.println(item.name);
            }
        };
        CsvDecoder csvDecoder = new CsvDecoder(onValuesDecoded);
        csvDecoder.getDataByCsvString(csv);
        return result;
    }

    /**
     * Reads the "items" array that getItemsAsJsonString writes. On any parse error it logs the
     * error and returns the items built so far, possibly an empty list.
     */
    public static List<Item> getItemsByJsonString(String jsonStr) {
        List<Item> items = new ArrayList<>();
        JSONObject parent;
        try {
            parent = new JSONObject(jsonStr);
            JSONArray jsonArray = parent.getJSONArray("items");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jObject = jsonArray.getJSONObject(i);
                // create a new item
                Item item = new Item(jObject);
                items.add(item);
            }
        } catch (Exception e) {
            Log.d("", "Chyba: " + e);
        }
        return items;
    }

    /**
     * Maps one row's values onto a Receipt. A bad date throws ParseException, and a short row or
     * bad number throws a runtime exception; the caller catches both and drops the row.
     */
    private static Receipt getReceiptByLine(List<String> values) throws ParseException {
        // Inserting null at index 0 shifts every value so that get(n) returns column n counted
        // from 1. This changes the caller's list, which the caller clears afterwards.
        values.add(0, null); // posun, aby indexy odpovidaly cislum sloupcu od 1
        Receipt receipt = new Receipt();
        List<Item> items = new ArrayList<>();
        receipt.setItems(items);

        String datetimeStr = values.get(2);
        // The date must be in yyyy-MM-dd HH:mm:ss form and is read in the device's default time
        // zone.
        Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(datetimeStr);
        receipt.setDatetime(date.getTime());
        receipt.setDic(values.get(4));
        receipt.setShopId(values.get(6));
        receipt.setDeviceId(values.get(7));
        receipt.setNumber(values.get(8));
        receipt.setSum(parse(values.get(10)));

        Item item;
        // Column 11 holds a zero-VAT amount, which is taken whole as the item price.
        if (!values.get(11).isEmpty()) {
            item = new Item();
            items.add(item);
            item.vat = 0;
            item.name = "Položka DPH " + normalizeNumber(item.vat) + "%";
            item.price = parse(values.get(11));
        }
        // Columns 12 and 13 hold the base and the VAT for the 21% rate, and the price is their
        // sum. For example, "100,00" and "21,00" give priceExclTax 100 and price 121 under the
        // name "Položka DPH 21%". Columns 14/15 and 16/17 follow the same pattern for 15% and 10%.
        if (!values.get(12).isEmpty()) {
            item = new Item();
            items.add(item);
            double baseAmount = parse(values.get(12));
            double vatAmount = parse(values.get(13));
            item.vat = 21;
            item.name = "Položka DPH " + normalizeNumber(item.vat) + "%";
            item.priceExclTax = baseAmount;
            item.price = baseAmount + vatAmount;
        }
        if (!values.get(14).isEmpty()) {
            item = new Item();
            items.add(item);
            double baseAmount = parse(values.get(14));
            double vatAmount = parse(values.get(15));
            item.vat = 15;
            item.name = "Položka DPH " + normalizeNumber(item.vat) + "%";
            item.priceExclTax = baseAmount;
            item.price = baseAmount + vatAmount;
        }
        if (!values.get(16).isEmpty()) {
            item = new Item();
            items.add(item);
            double baseAmount = parse(values.get(16));
            double vatAmount = parse(values.get(17));
            item.vat = 10;
            item.name = "Položka DPH " + normalizeNumber(item.vat) + "%";
            item.priceExclTax = baseAmount;
            item.price = baseAmount + vatAmount;
        }

        // zvl.r.
        if (!values.get(19).isEmpty()) {
            item = new Item();
            items.add(item);
            item.vat = 21;
            item.name = "Položka zvl.r. DPH " + normalizeNumber(item.vat) + "%";
            item.isSpecialTaxMode = true;
            item.price = parse(values.get(19));
        }
        if (!values.get(20).isEmpty()) {
            item = new Item();
            items.add(item);
            item.vat = 15;
            item.name = "Položka zvl.r. DPH " + normalizeNumber(item.vat) + "%";
            item.isSpecialTaxMode = true;
            item.price = parse(values.get(20));
        }
        if (!values.get(21).isEmpty()) {
            item = new Item();
            items.add(item);
            item.vat = 10;
            item.name = "Položka zvl.r. DPH " + normalizeNumber(item.vat) + "%";
            item.isSpecialTaxMode = true;
            item.price = parse(values.get(21));
        }
        // When no amount column was filled, one generic item carries the whole receipt sum so the
        // receipt still has an item.
        if (items.size() == 0) { // nenacetly se zadne polozky, vytvorime jednu
            item = new Item();
            items.add(item);
            item.name = "Položka";
            item.price = receipt.getSum();
        }

        // Only the exact text "1" marks simplified mode; column 27 must exist or the whole row is
        // dropped.
        receipt.setSimplifiedMode(values.get(24).equals("1"));
        receipt.setBkp(values.get(25));
        receipt.setFik(values.get(27));
        return receipt;
    }

    /**
     * Writes one CSV line per item and repeats the receipt's own fields on each line. A receipt
     * with no items produces no lines.
     */
    public static String getReceiptsAsCsvString(List<Receipt> receipts) {
        StringBuffer str = new StringBuffer(1024);
        // hlavicka
        str.append("datetime, number, stornoNumber, isEet, sum, paymentMethod, comment, ");
        str.append("name, price, amount, vat, sumLine, isSpecialTaxMode\n");
        for (Receipt receipt : receipts) {
            String datetime = Utils.getDatetimeAsFixedString(receipt.getDatetime());
            // Only the exact FIK "NEREGISTROVAT" marks a receipt as outside EET. Any other value,
            // null included, writes 1.
            boolean isEet = !("NEREGISTROVAT".equals(receipt.getFik())); // je uctenka v EET?
            List<Item> items = receipt.getItems();
            for (Item item : items) {
                str.append(escapeCsv(datetime));
                str.append(',');
                str.append(escapeCsv(receipt.getNumber()));
                str.append(',');
                str.append(escapeCsv(receipt.getStornoNumber()));
                str.append(',');
                str.append(isEet ? "1" : "0");
                str.append(',');
                str.append(formatDbl(receipt.getSum()));
                str.append(',');
                str.append(String.valueOf(receipt.getPaymentMethod()));
                str.append(',');
                str.append(escapeCsv(receipt.getComment()));
                str.append(',');
                // The line total is not rounded; for example, amount 2 and price 12.5 give "25".
                double lineSum = item.amount * item.price;
                str.append(escapeCsv(item.name)); // name
                str.append(',');
                str.append(formatDbl(item.price)); // price
                str.append(',');
                str.append(formatDbl(item.amount)); // amount
                str.append(',');
                str.append(formatDbl(item.vat)); // vat %
                str.append(',');
                str.append(formatDbl(lineSum)); // sum of this item
                str.append(',');
                str.append(item.isSpecialTaxMode ? "1" : "0");
                str.append("\n");
            }
        }
        return str.toString();
    }

    /**
     * Follows the same pattern as getItemsAsJsonString, under the key "receipts" that
     * setReceiptsByJsonString reads.
     */
    public static String getReceiptsAsJsonString(List<Receipt> receipts) {
        JSONObject parent = new JSONObject();
        JSONArray json = new JSONArray();
        try {
            for (Receipt receipt : receipts) {
                json.put(receipt.getReceiptAsJsonObject());
            }
            parent.put("receipts", json);
        } catch (Exception e) {
            Log.d("", "Chyba: " + e);
        }
        return parent.toString();
    }

    /**
     * Shows a warning dialog and returns false in two cases: there is no licence level and the app
     * is not an API client, or the configured CHDU device lacks its bit. The bit is 0x1000 for
     * "Swissbit" and 0x2000 for "Internal"; other device names need no bit. For example, level
     * 0x1000 passes with "Swissbit" but fails with "Internal".
     */
    public static boolean isChduLicensed(Context context) {
        boolean result;
        int ekasaLicense = getEkasaLicenseLevel(context);
        boolean isApiClient = Configuration.isApiClient(context);
        String chduName = Configuration.getChduDeviceId(context);
        if (ekasaLicense == 0 && !isApiClient) {
            Utils.showDialogOK(context, context.getString(R.string.Warning),
                    context.getString(R.string.Registration_required));
            result = false;
        } else if ((chduName.equals("Swissbit") && (ekasaLicense & 0x1000) == 0)
                || (chduName.equals("Internal") && (ekasaLicense & 0x2000) == 0)) {
            Utils.showDialogOK(context, context.getString(R.string.Warning),
                    context.getString(R.string.Missing_CHDU_license));
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    /**
     * A test certificate always allows premium. Otherwise, a licence checked against the DIC read
     * from the certificate must have a premiumTo time, in epoch milliseconds, later than now. Any
     * exception gives false.
     */
    public static boolean isPremiumAllowed(Context context) {
        boolean isPremiumAllowed = false;
        try {
            KeyStore keyStore = ReceiptHelper.loadCertificate(context);
            if (EetUtil.isTestCertificate(keyStore))
                isPremiumAllowed = true;
            else {
                String dic = EetUtil.getDic(keyStore);
                String licenseCode = Configuration.getLicense(context);
                License license = new License(licenseCode, dic);
                isPremiumAllowed = license.info.premiumTo > System.currentTimeMillis();
            }
        } catch (Exception e) {
            // do nothing
        }
        return isPremiumAllowed;
    }

    /**
     * Whole values lose the fraction ("3"); other values keep Double's own digits with a dot
     * ("2.5").
     */
    public static String normalizeAmount(double value) {
        if (value == (long) value) {
            return String.valueOf(Math.round(value));
        } else {
            return String.format(Locale.ENGLISH, "%s", value);
        }
    }

    /**
     * Rounds to the nearest whole number with halves going up: 21.0 gives "21" and 10.5 gives
     * "11".
     */
    public static String normalizeNumber(double value) {
        return String.valueOf(Math.round(value));
    }

    /**
     * Whole values print without decimals ("3"). Other values are rounded half up to two decimals
     * with a dot, so 2.5 becomes "2.50".
     */
    public static String normalizePrice(double value) {
        if (value == (long) value) {
            return String.valueOf(Math.round(value));
        } else {
            return String.format(Locale.ENGLISH, "%.2f", round(value, 2));
        }
    }

    /**
     * Accepts a decimal comma, so "12,50" becomes 12.5. Empty or non-numeric text throws
     * NumberFormatException, which drops the row in setReceiptsByCsvString.
     */
    private static double parse(String str) {
        return Double.valueOf(str.replace(',', '.'));
    }

    /**
     * BigDecimal(double) takes the exact binary value of amount before rounding half up, whereas
     * computeVatAmount starts from the string form.
     */
    public static double round(double amount, int places) {
        BigDecimal bd = new BigDecimal(amount);
        return (bd.setScale(places, RoundingMode.HALF_UP)).doubleValue();
    }

    /**
     * Parses with a dot as the decimal separator, then rounds as above.
     */
    public static double round(String amount, int places) {
        double result = round(Double.valueOf(amount), places);
        return result;
    }

    /**
     * Splits on ';' and '\n' outside double quotes. Quote characters only toggle quoting and are
     * not kept. Each receipt parsed is appended to result, so the caller's existing entries stay.
     */
    public static void setReceiptsByCsvString(String csv, List<Receipt> result) {
        StringBuffer token = new StringBuffer();
        boolean insideString = false;
        int lineCount = 0;

        List<String> values = new ArrayList<>();

        // jedeme po radcich
        int length = csv.length();
        // Only rows ended by a newline are turned into receipts; text after the final newline
        // stays in token and is discarded.
        for (int i = 0; i < length; i++) {
            char c = csv.charAt(i);
            if (c == ';' && !insideString) {
                // Values are trimmed, which also strips a trailing '\r' from Windows line endings.
                String value = token.toString().trim();
                values.add(value);
                token.setLength(0);
            } else if (c == '\n' && !insideString) {
                String value = token.toString().trim();
                values.add(value);

                token.setLength(0);
                lineCount++;
                // The first completed line is the header and is skipped. A row that throws has its
                // stack trace printed and is dropped, so the remaining rows still load.
                if (lineCount > 1) { // tj. preskocime prvni radek nadpisu
                    try {
                        Receipt receipt = getReceiptByLine(values);
                        if (receipt != null)
                            result.add(receipt);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The list must be emptied here because getReceiptByLine added a null to it and
                // the next row starts at column 1 again.
                values.clear();
            } else if (c == '"') {
                insideString = !insideString;
            } else {
                token.append(c);
            }
        }
    }

    /**
     * Reads the "receipts" array written by getReceiptsAsJsonString and appends one Receipt per
     * element. On an error it logs and keeps the receipts already appended.
     */
    public static void setReceiptsByJsonString(String jsonStr, List<Receipt> receipts) {
        JSONObject parent;
        try {
            parent = new JSONObject(jsonStr);
            JSONArray jsonArray = parent.getJSONArray("receipts");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jObject = jsonArray.getJSONObject(i);
                // create a new receipt
                Receipt receipt = new Receipt(jObject);
                receipts.add(receipt);
            }
        } catch (Exception e) {
            Log.d("", "Chyba: " + e);
        }
    }

}
