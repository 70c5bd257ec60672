/*
 * Converts between Receipt and an ekasa XML document. createPohodaXml writes a
 * RegisterReceiptRequest: a header with a fresh SwId and a random UUID, then the receipt totals as
 * attributes, with items only for types 0 and 18. setReceiptByPohodaXml pulls through a document
 * and fills the receipt from its ReceiptData, Payment and Item elements. Receipt types map between
 * the ints 16–19 and two-letter codes in both directions. The defaults differ: "PD" on output, 0
 * on input.
 */
package cz.calnora.eet.babisjevul;

import cz.calnora.XmlSerializer;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import sk.meldelor.ekasa.datamessages.MessageCreator;

public class Pohoda {

    /**
     * A positive price gives "K" and zero or negative gives "Z". A name starting with "VO "
     * overrides both. For example, "VO lahev" at -3 becomes "VO".
     */
    private String determineItemType(Item item)
    {
        String itemType = item.price > 0 ? "K" : "Z";
        if (item.name.startsWith("VO ")) itemType = "VO"; // Vratný obal...
        return itemType;
    }


    /**
     * Inverse of receiptToPohodaType for four codes; any other code, including "PD", gives 0. A
     * missing attribute passes null, which throws in the string switch.
     */
    private int pohodaToReceipType(String x)
    {
        switch (x)
        {
            case "ND": return 18;
            case "UF": return 19;
            case "VK": return 16;
            case "VY": return 17;
            default: return 0;
        }
    }

    /**
     * Returns NaN instead of throwing for an unparseable value. A null value also becomes NaN,
     * because the thrown NullPointerException is caught.
     */
    private double stringToDouble(String v)
    {
        double result;
        try
        {
            result = Double.valueOf(v);
        }
        catch (Exception e)
        {
            result = Double.NaN;
        }
        return result;
    }

    /**
     * Amounts use Locale.US so the decimal separator is always ".". For example, 12.5 is written
     * as "12.50".
     */
    public String createPohodaXml(Receipt receipt) throws IOException, NoSuchAlgorithmException {

        XmlSerializer x = new XmlSerializer();
        StringWriter sw = new StringWriter();
        x.setOutput(sw);
        x.startTag("ekasa:RegisterReceiptRequest");
        x.attribute("xmlns:ekasa","http://www.meldelor.sk/schema/version_2/ekasa.xsd");
        x.startTag("ekasa:Header");
        x.attribute("ExpectResponse","true");
        x.attribute("SwId", MessageCreator.createSwid());
        x.attribute("Uuid", UUID.randomUUID().toString());
        x.attribute("Version","1.0");
        x.endTag("ekasa:Header");
        x.startTag("ekasa:ReceiptData");
        x.attribute("Amount", String.format(Locale.US,"%.2f", receipt.getSum()));
        x.attribute("BasicVatAmount", String.format(Locale.US,"%.2f", receipt.getBasicVatAmount()));
        x.attribute("CustomerId", receipt.getCustomerId());
        x.attribute("CustomerIdType", receipt.getCustomerIdType());
        x.attribute("InvoiceNumber", receipt.getInvoiceNumber());
        x.attribute("ParagonNumber", receipt.getParagonNumber());
        x.attribute("ReceiptNumber", receipt.getNumber());
        x.attribute("ReceiptType", receiptToPohodaType(receipt.getType()));
        x.attribute("ReducedVatAmount", String.format(Locale.US,"%.2f", receipt.getReducedVatAmount()));
        x.attribute("ReferenceReceiptId", receipt.getStornoNumber());
        x.attribute("TaxBaseBasic", String.format(Locale.US,"%.2f", receipt.getTaxBaseBasic()));
        x.attribute("TaxBaseReduced", String.format(Locale.US,"%.2f", receipt.getTaxBaseReduced()));
        x.attribute("TaxFreeAmount", String.format(Locale.US,"%.2f", receipt.getTaxFreeAmount()));

        // Only types 0 and 18 carry an Items element. Other types send totals only.
        if ((receipt.getType() == 0)||(receipt.getType() == 18)) // U dokladu typu 0 a 18 odesilame i polozky
        {
            x.startTag("ekasa:Items");
            for (Item item : receipt.getItems())
            {
                    x.startTag("ekasa:Item");
                    x.attribute("ItemType", determineItemType(item));
                    x.attribute("Name", item.name);
                    // Price is the line total. For example, a unit price of 2.50 with quantity
                    // 3.000 gives "7.50". Quantity keeps three decimals.
                    x.attribute("Price", String.format(Locale.US, "%.2f", item.price * item.amount));
                    x.attribute("UnitPrice", String.format(Locale.US,"%.2f", item.price));
                    x.attribute("Quantity", String.format(Locale.US,"%.3f", item.amount));
                    // Every item repeats the receipt-level storno number.
                    x.attribute("ReferenceReceiptId", receipt.getStornoNumber());
                    x.attribute("VatRate", String.format(Locale.US,"%.2f",item.vat));
                    x.endTag("ekasa:Item");
            }
            x.endTag("ekasa:Items");
        }

        x.endTag("ekasa:ReceiptData");
        x.endTag("ekasa:RegisterReceiptRequest");
        x.flush();
        return sw.toString();
    }



    /**
     * Items are reset first, so parsing again does not append to the old list. The parser is
     * namespace-aware, so getName returns "ReceiptData" for "ekasa:ReceiptData". Attributes are
     * read with an empty namespace. The ReceiptData numbers go through Double.valueOf directly, so
     * a missing one throws here, unlike item values, which become NaN.
     */
    public void setReceiptByPohodaXml(Receipt receipt,String pohodaXml) throws IOException, XmlPullParserException {

        XmlPullParserFactory factory;
        factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        receipt.setItems(new ArrayList<Item>()); // vynulujeme polozky

        parser.setInput(new StringReader(pohodaXml));
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT){
            if(eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();
                switch (name) {
                    case "ReceiptData":
                        receipt.setNumber(parser.getAttributeValue("", "ReceiptNumber"));
                        receipt.setInvoiceNumber(parser.getAttributeValue("", "InvoiceNumber"));
                        receipt.setParagonNumber(parser.getAttributeValue("", "ParagonNumber"));
                        receipt.setType(pohodaToReceipType(parser.getAttributeValue("", "ReceiptType")));
                        receipt.setReducedVatAmount(Double.valueOf(parser.getAttributeValue("", "ReducedVatAmount")));
                        receipt.setTaxBaseBasic(Double.valueOf(parser.getAttributeValue("", "TaxBaseBasic")));
                        receipt.setTaxBaseReduced(Double.valueOf(parser.getAttributeValue("", "TaxBaseReduced")));
                        receipt.setTaxFreeAmount(Double.valueOf(parser.getAttributeValue("", "TaxFreeAmount")));
                        receipt.setSum(Double.valueOf(parser.getAttributeValue("", "Amount")));
                        receipt.setBasicVatAmount(Double.valueOf(parser.getAttributeValue("", "BasicVatAmount")));
                        receipt.setCustomerId(parser.getAttributeValue("", "CustomerId"));
                        receipt.setCustomerIdType(parser.getAttributeValue("", "CustomerIdType"));
                        receipt.setDic(parser.getAttributeValue("", "Dic"));
                        receipt.setIcDph(parser.getAttributeValue("", "IcDph"));
                        receipt.setIco(parser.getAttributeValue("", "Ico"));
                        break;
                    case "Payment":
                        // "KA" maps to 1 and any other payment type maps to 0. A missing
                        // PaymentType attribute throws on equals.
                        receipt.setPaymentMethod(parser.getAttributeValue("", "PaymentType").equals("KA") ? 1 : 0);
                        break;
                    // Each Item element appends one item. Unit price, quantity or VAT that is
                    // missing or unparseable is stored as NaN.
                    case "Item": // Polozka receiptu - seznam...
                    {
                        Item item = new Item();
                        item.name = parser.getAttributeValue("", "Name");
                        item.price = stringToDouble(parser.getAttributeValue("", "UnitPrice"));
                        item.amount = stringToDouble(parser.getAttributeValue("", "Quantity"));
                        item.vat = stringToDouble(parser.getAttributeValue("", "VatRate"));
                        receipt.getItems().add(item);
                    }
                    break;
                }
            }
            eventType = parser.next();
        }
    }


    /**
     * Every type other than 16–19, including 0, is written as "PD".
     */
    private static String receiptToPohodaType(int type)
    {
        switch (type)
        {
            case 16:
                return "VK";
            case 17:
                return "VY";
            case 18:
                return "ND";
            case 19:
                return "UF";
            default: return "PD";
        }
    }




}
