/*
 * Holds one receipt line with a type, prices in local currency and EUR each with and without VAT,
 * and display and reference fields. checkPrices fills a missing price from its counterpart, and
 * computeTax rewrites one side from the other. The JSON pair writes and reads the stored form.
 * Zero or empty fields are left out of the JSON and come back as zero or empty strings, so null
 * strings become empty and localId is lost.
 */
package cz.calnora.eet.babisjevul;

import android.graphics.Color;
import android.util.Log;

import cz.calnora.EetUtil;

import org.json.JSONObject;

public class Item
{
    /**
     * Values for type; 0 is also what a new item starts with.
     */
    public static int TYPE_WARE_ITEM = 0;
    public static int TYPE_DISCOUNT_ON_ITEM = 1;
    public static int TYPE_DISCOUNT_ON_PURCHASE = 2;
    public static int TYPE_VOUCHER = 3;

    /**
     * Never written to or read from JSON; only the copy constructor and toString use it.
     */
    long localId;

    int type;
    long parentId;
    long itemId;

    String code;
    String name;
    double price; // cena s daní
    double priceExclTax; // cena bez daně
    double priceEur; // cena v EUR s daní
    double priceEurExclTax; // cena v EUR bez daně
    double amount; // počet měrných jednotek
    double vat; // sazba DPH v procentech, tedy pro sazbu 15% hodnota 15
    /**
     * When set, checkPrices fills nothing and computeTax copies one price onto the other without
     * VAT.
     */
    boolean isSpecialTaxMode;

    String color;
    int tmp;
    long tmpLong;
    String itemType;
    String referenceReceiptId;
    String specialRegulation;
    String sellerIdType;
    String sellerId;
    String voucherNumber;

    private boolean isEmpty(String a_str)
    {
        return a_str == null || a_str.isEmpty();
    }

    /**
     * Fills whichever side of each pair is zero from the other, with vat as a percentage; a
     * non-zero side is kept. For example, vat 21 and price 121 with a_priceIncludesVat gives
     * priceExclTax = 121 / 1.21 = 100.
     */
    public void checkPrices(boolean a_priceIncludesVat)
    {
        if (a_priceIncludesVat)
        {
            if (priceExclTax == 0 && price != 0.0 && !isSpecialTaxMode)
            {
                priceExclTax = price / ((vat + 100.0) / 100.0);
            }
            
            if (priceEurExclTax == 0 && priceEur != 0.0 && !isSpecialTaxMode)
            {
                priceEurExclTax = priceEur / ((vat + 100.0) / 100.0);
            }
        }
        else
        {
            if (price == 0.0 && priceExclTax != 0 && !isSpecialTaxMode)
            {
                price = priceExclTax * ((vat + 100.0) / 100.0);
            }
            
            if (priceEur == 0.0 && priceEurExclTax != 0 && !isSpecialTaxMode)
            {
                priceEur = priceEurExclTax * ((vat + 100.0) / 100.0);
            }
        }
    }
    
    /**
     * Always overwrites one side. With a_priceIncludeVat the gross prices are rebuilt from the net
     * ones (100 at vat 21 gives 121). Otherwise the net prices become the gross ones minus the
     * share EetUtil.getVatKoef returns for vat and a_bodovyOdpis.
     */
    public void computeTax(boolean a_priceIncludeVat, boolean a_bodovyOdpis)
    {
        if (a_priceIncludeVat)
        {
            price = priceExclTax;
            priceEur = priceEurExclTax;
            
            if (!isSpecialTaxMode)
            {
                price *= ((vat + 100.0) / 100.0);
                priceEur *= ((vat + 100.0) / 100.0);
            }
        }
        else
        {
            priceExclTax = price;
            priceEurExclTax = priceEur;
            
            if (!isSpecialTaxMode)
            {
                priceExclTax = priceExclTax - EetUtil.getVatKoef(vat, a_bodovyOdpis) * priceExclTax;
                priceEurExclTax = priceEurExclTax - EetUtil.getVatKoef(vat, a_bodovyOdpis) * priceEurExclTax;
            }
        }
    }
    
    /**
     * Falls back to a fixed default colour whenever parsing color throws, including for a null or
     * empty value.
     */
    public int getItemColorAsInt()
    {
        try
        {
            return Color.parseColor(color);
        }
        catch (Exception a_ex)
        {
            return Color.parseColor("#2196F3");
        }
    }
        
    /**
     * Each key is written only when its field is non-zero, true or non-empty; tmpLong goes out
     * under "tmp2".
     */
    public JSONObject getItemtAsJsonObject()
    {
        JSONObject o = new JSONObject();

        try
        {
            if (type != 0) { o.put("type", type); }
            if (parentId != 0) { o.put("parent_id", parentId); }
            if (itemId != 0) { o.put("item_id", itemId); }

            if (!isEmpty(code)) { o.put("code", code); }
            if (!isEmpty(name)) { o.put("name", name); }
            if (price != 0) { o.put("price", price); }
            if (priceExclTax != 0) { o.put("price_excl_tax", priceExclTax); }
            if (priceEur != 0) { o.put("price_eur", priceEur); }
            if (priceEurExclTax != 0) { o.put("price_eur_excl_tax", priceEurExclTax); }
            if (amount != 0) { o.put("amount", amount); }
            if (vat != 0) { o.put("vat", vat); }
            if (isSpecialTaxMode) { o.put("is_special_tax_mode", isSpecialTaxMode); }
                
            if (!isEmpty(color)) { o.put("color", color); }
            if (tmp != 0) { o.put("tmp", tmp); }
            if (tmpLong != 0) { o.put("tmp2", tmpLong); }

            if (!isEmpty(itemType)) { o.put("item_type", itemType); }
            if (!isEmpty(referenceReceiptId)) { o.put("reference_receipt_id", referenceReceiptId); }
            if (!isEmpty(specialRegulation)) { o.put("special_regulation", specialRegulation); }
            if (!isEmpty(sellerIdType)) { o.put("seller_id_type", sellerIdType); }
            if (!isEmpty(sellerId)) { o.put("seller_id", sellerId); }
            if (!isEmpty(voucherNumber)) { o.put("voucher_number", voucherNumber); }
        }
        catch (Exception a_ex)
        {
            // On error the partly filled object is still returned.
            Log.d("Item", "Chyba: " + a_ex);
        }

        return o;
    }

    public void setItemByJson(JSONObject a_o)
    {
        try
        {
            // For absent keys optInt and optLong give 0, optString an empty string, and optDouble
            // NaN, which the block below turns into 0.
            type = a_o.optInt("type");
            parentId = a_o.optLong("parent_id");
            itemId = a_o.optLong("item_id");
            code = a_o.optString("code");
            name = a_o.optString("name");
            price = a_o.optDouble("price");
            priceExclTax = a_o.optDouble("price_excl_tax");
            priceEur = a_o.optDouble("price_eur");
            priceEurExclTax = a_o.optDouble("price_eur_excl_tax");
            amount = a_o.optDouble("amount");
            vat = a_o.optDouble("vat");
            isSpecialTaxMode = a_o.optBoolean("is_special_tax_mode");
                
            color = a_o.optString("color");
            tmp = a_o.optInt("tmp");
            tmpLong = a_o.optLong("tmp2");
            itemType = a_o.optString("item_type");
            referenceReceiptId = a_o.optString("reference_receipt_id");
            specialRegulation = a_o.optString("special_regulation");
            sellerIdType = a_o.optString("seller_id_type");
            sellerId = a_o.optString("seller_id");
            voucherNumber = a_o.optString("voucher_number");

            if (Double.isNaN(price)) { price = 0; }
            if (Double.isNaN(priceExclTax)) { priceExclTax = 0; }
            if (Double.isNaN(priceEur)) { priceEur = 0; }
            if (Double.isNaN(priceEurExclTax)) { priceEurExclTax = 0; }
            if (Double.isNaN(amount)) { amount = 0; }
            if (Double.isNaN(vat)) { vat = 0; }

            // klíč "tax", je-li zadán, přepíše sazbu DPH
            double tax = a_o.optDouble("tax");
            if (!Double.isNaN(tax)) { vat = tax; }
        }
        catch (Exception a_ex)
        {
            // An exception stops reading midway, leaving earlier fields updated and later ones
            // unchanged.
            Log.d("Item", "Chyba: " + a_ex);
        }
    }

    @Override
    public String toString()
    {
        return "Item{" +
                " id=" + localId +
                " type=" + type +
                " parentId=" + parentId +
                " itemId=" + itemId +
                " name='" + name + '\'' +
                " price=" + price +
                " price_excl_tax=" + priceExclTax +
                " price_eur=" + priceEur +
                " price_eur_excl_tax=" + priceEurExclTax +
                " amount=" + amount +
                " vat=" + vat +
                " isSpecialTaxMode=" + isSpecialTaxMode +
                " code='" + code + '\'' +
                " color=" + color +
                " tmp=" + tmp +
                " tmp2=" + tmpLong +
                " item_type='" + itemType + '\'' +
                " reference_receipt_id='" + referenceReceiptId + '\'' +
                " special_regulation='" + specialRegulation + '\'' +
                " seller_id_type='" + sellerIdType + '\'' +
                " seller_id='" + sellerId + '\'' +
                " voucher_number='" + voucherNumber + '\'' +
                '}';
    }

	/**
	 * Default item with amount 1, a placeholder name, and all prices and vat at zero.
	 */
	public Item()
	{
        name = "Položka";
        price = 0.0;
        priceExclTax = 0.0;
        priceEur = 0.0;
        priceEurExclTax = 0.0;
        amount = 1.0;
        vat = 0.0;
	}

	/**
	 * Only name, amount, price and vat are set; type and the other prices stay 0 until checkPrices
	 * or computeTax fills them.
	 */
	public Item(String a_name, double a_amount, double a_price, double a_vat)
	{
		name = a_name;
		price = a_price;
		amount = a_amount;
		vat = a_vat;
	}

    /**
     * Amount starts at 1, and only the gross price is given, so the net and EUR prices start at 0.
     */
    public Item(int a_type, long a_parentId, long a_itemId, String a_name, double a_price, double a_vat, String a_color)
    {
        type = a_type;
        parentId = a_parentId;
        itemId = a_itemId;

        name = a_name;
        price = a_price;
        vat = a_vat;
        color = a_color;

        amount = 1.0;
        priceExclTax = 0.0;
        priceEur = 0.0;
        priceEurExclTax = 0.0;
    }
    
	/**
	 * Copies every field including localId; code, name and color get new String instances, while
	 * the other strings share the source's references.
	 */
	public Item(Item a_item)
	{
        localId = a_item.localId;

        type = a_item.type;
        parentId = a_item.parentId;
        itemId = a_item.itemId;

        code = a_item.code != null ? new String(a_item.code) : null;
        name = a_item.name != null ? new String(a_item.name) : null;
        price = a_item.price;
        priceExclTax = a_item.priceExclTax;
        priceEur = a_item.priceEur;
        priceEurExclTax = a_item.priceEurExclTax;
        amount = a_item.amount;
        vat = a_item.vat;
        isSpecialTaxMode = a_item.isSpecialTaxMode;

        color = a_item.color != null ? new String(a_item.color) : null;
        tmp = a_item.tmp;
        tmpLong = a_item.tmpLong;
        itemType = a_item.itemType;
        referenceReceiptId = a_item.referenceReceiptId;
        specialRegulation = a_item.specialRegulation;
        sellerIdType = a_item.sellerIdType;
        sellerId = a_item.sellerId;
        voucherNumber = a_item.voucherNumber;
	}

	/**
	 * Unlike the no-argument constructor, a JSON object without amount or name gives amount 0 and
	 * an empty name.
	 */
	public Item(JSONObject a_o)
	{
        setItemByJson(a_o);
	}
}
