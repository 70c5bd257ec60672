/*
 * Builds cash-register receipts and moves them between the app's Receipt model, the eKasa
 * library's DataMessage, printable objects and the printers. createAmountsAndVats fills a
 * Receipt's sum and VAT split from its items. receiptToDataMessage then copies the Receipt into a
 * DataMessage, which createPrintObjects hands to ReceiptCreator together with identity data and a
 * comment; dataMessageToReceipt runs the reverse direction. print turns the resulting objects into
 * printer bytes, routes them according to configuration and also writes them to the CHDU. State is
 * shared through default SharedPreferences ("xmlAuth", "xmlIdentity", "prevChduSerial"), a "chdu"
 * preference file and the Chdu singleton.
 */
package cz.calnora.eet.babisjevul;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import cz.calnora.DeviceImachine;
import cz.calnora.DeviceTc;
import cz.calnora.DeviceZonerich;
import cz.calnora.SunmiPrinter;
import cz.calnora.Utils;
import cz.calnora.JaltevexPrinter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import sk.meldelor.ekasa.chdu.Chdu;
import sk.meldelor.ekasa.datamessages.AuthData;
import sk.meldelor.ekasa.datamessages.DataMessage;
import sk.meldelor.ekasa.datamessages.IdentityData;
import sk.meldelor.ekasa.datamessages.MessageUtils;
import sk.meldelor.ekasa.datamessages.ReceiptCreator;
import sk.meldelor.ekasa.datamessages.ReceiptItem;
import sk.meldelor.epson.EpsonDataCreator;

public class EkasaUtils {
    /**
     * Parses the stored auth XML with the configured certificate password and shows a warning
     * dialog based on its expiry time. Any exception, such as a parse failure or a wrong password,
     * is swallowed, so the method then shows nothing. The dialog needs a Context that can display
     * windows.
     */
    public static void checkCertificateValidity(Context context) {
        try {
            String xmlAuth = PreferenceManager.getDefaultSharedPreferences(context).getString("xmlAuth", "");
            String certPassword = Configuration.getCertPassword(context);
            AuthData authData = new AuthData(xmlAuth, certPassword);
            int diffMillis = 30 * 24 * 60 * 60 * 1000; // overflows int to a negative value (about -19.7 days)
            if (authData.getDateUntil().getTime() + diffMillis < System.currentTimeMillis()) {
                String title = context.getString(R.string.Warning);
                String msg = Utils.getDatetimeAsString(authData.getDateUntil().getTime());
                // The verb tense is chosen by comparing the raw expiry time with now,
                // independently of the offset used in the condition above.
                msg += (authData.getDateUntil().getTime() < System.currentTimeMillis()) ? " uplynula" : " uplyne";
                msg += " platnost Vašich autentifikačních údajů.";
                new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(msg)
                        .setPositiveButton("OK", null)
                        .create()
                        .show();
            }
            return;
        } catch (Exception e) {
        }
    }


    /**
     * Compares the current CHDU id and record count with the "lastId" and "lastCount" values
     * stored in the "chdu" preference file, and can show both dialogs one after the other. It only
     * reads those values. When "lastId" is absent it defaults to the current id, so the first
     * dialog cannot fire. "lastCount" defaults to 0, so any non-empty CHDU triggers the second
     * dialog. Example: a stored count of 10 with 12 records now gives the second dialog.
     */
    public static void checkChduChange(Context context) {
        String currentChduId  = Configuration.getChduDeviceId(context);
        String lastChduId     = context.getSharedPreferences("chdu", Context.MODE_PRIVATE).
                                         getString("lastId", currentChduId);
        int currentRecCount   = Chdu.getInstance().getRecordsCount();
        int lastRecCount      = context.getSharedPreferences("chdu", Context.MODE_PRIVATE).
                                        getInt("lastCount", 0);

        // vymenene CHDU, ktore nie je prazdne
        if (!lastChduId.equals(currentChduId) && currentRecCount > 0) {
            String title = context.getString(R.string.Warning);
            new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage("Bylo vyměněno CHDÚ a není prázdné. V menu 'Nástroje CHDÚ' prosím proveďte synchronizaci dat.")
                .setPositiveButton("OK", null)
                .create()
                .show();
        }

        // pocet zaznamov v CHDU sa nezhoduje s poslednym znamym
        if (lastRecCount != currentRecCount) {
            String title = context.getString(R.string.Warning);
            new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage("V CHDÚ byla zjištěna nová nebo neznámá data. V menu 'Nástroje CHDÚ' prosím proveďte synchronizaci dat.")
                .setPositiveButton("OK", null)
                .create()
                .show();
        }
    }


    /**
     * Works in two passes. The first pass sums the rounded line totals and notes whether any "VP"
     * item exists, remembering the VAT rate of the last one found. If the total is negative, a
     * balancing item is appended. The second pass re-sums all items, including the new one, into
     * the receipt sum and, for VAT payers, into per-rate gross bases. Example: items 5.00 and VP
     * -8.00 give a total of -3.00, so a 3.00 item is added and the sum becomes 0.00.
     */
    public static void createAmountsAndVats(Receipt receipt) {

        double total = 0;
        double totalRounded = 0;
        boolean hasNegative = false;
        double vatOfPositve = 0;
        for(Item item : receipt.getItems()) {
            if ("VP".equals(item.itemType)) {
                hasNegative = true;
                vatOfPositve = item.vat;
            }
            // Each line is rounded to two decimals before it is added, so the sum matches the
            // individually printed line amounts.
            total += DataHelper.round(item.price * item.amount , 2);
        }

        // doplni polozku s nevyuzitou sumou poukazu
        if (hasNegative && total < 0) {
            Item item = new Item();
            item.name = "Nevyužitá suma poukazu";
            item.price = -total;
            item.amount = 1;
            item.vat = vatOfPositve;
            // This changes the receipt's own item list, which later printing and conversion use.
            receipt.getItems().add(item);
        }

        // ak nie je uvedne dico, tak neplatca DPH a nic dalsie sa nedopocitava
        double taxBasicBase          = 0;
        double taxReducedBase        = 0;
        double taxFreeBase           = 0;

        // prejde polozky doplna rozdelenia
        for(Item item : receipt.getItems()) {
            double amount = DataHelper.round(item.price * item.amount, 2);
            totalRounded += amount;
            if (receipt.getIcDph() != null) {
                if (item.vat == DataMessage.vatRateBasic) {
                    taxBasicBase += amount;
                } else if (item.vat == DataMessage.vatRateReduced) {
                    taxReducedBase += amount;
                } else if (item.vat == 0) {
                    taxFreeBase += amount;
                } else {
                    throw new IllegalArgumentException("Neplatná sadzba DPH " + item.vat + "%.");
                }
            }
        }

        // nastavy celkovu
        receipt.setSum(totalRounded);

        // ak je to platca, tak sa vezme zistena celkova suma a vypocita
        if (receipt.getIcDph() != null) {

            // dopocitaj DPH (dani)
            double taxBasicAmount    = DataHelper.computeVatAmount(taxBasicBase, DataMessage.vatRateBasic);
            double taxReducedAmount  = DataHelper.computeVatAmount(taxReducedBase, DataMessage.vatRateReduced);

            // nastavy dane
            receipt.setBasicVatAmount(taxBasicAmount);
            receipt.setReducedVatAmount(taxReducedAmount);
            receipt.setTaxBaseBasic(taxBasicBase - taxBasicAmount);
            receipt.setTaxBaseReduced(taxReducedBase - taxReducedAmount);
            receipt.setTaxFreeAmount(taxFreeBase);
        }
    }


    /**
     * The receipt type must be non-null, because it is switched on and compared below. Numeric
     * strings that are null become 0. The exception flag is true only for a "true" string,
     * compared ignoring case. Items are rebuilt only for PD and ND receipts, which matches the
     * types for which receiptToDataMessage writes them.
     */
    public static void dataMessageToReceipt(DataMessage dm, Receipt receipt) {

        receipt.setNumber(dm.getReceiptNumber());
        receipt.setSimplifiedMode(Boolean.valueOf(dm.getException()));
        receipt.setSendingCount(dm.getSendingCount() != null ? Integer.valueOf(dm.getSendingCount()) : 0);

        // datum je v normalizovanom tvare ako milisekundy
        receipt.setType(receiptToEkasaType(dm.getReceiptType()));
        receipt.setDatetime(dm.getIssueDate() != null ? MessageUtils.getNormalizedDatetimeAsLong(dm.getIssueDate()) : 0);
        receipt.setParagonNumber(dm.getParagonNumber());
        receipt.setInvoiceNumber(dm.getInvoiceNumber());
        receipt.setCustomerId(dm.getCustomerId());
        receipt.setCustomerIdType(dm.getCustomerIdType());

        receipt.setDic(dm.getDic());
        receipt.setIcDph(dm.getIcDph());
        receipt.setIco(dm.getIco());

        receipt.setDeviceId(dm.getCashRegisterCode());
        receipt.setSum(dm.getAmount() != null ? Double.valueOf(dm.getAmount()) : 0);

        receipt.setOkp(dm.getOkp());
        receipt.setPkp(dm.getPkp());
        receipt.setReceiptId(dm.getReceiptId());

        receipt.setTaxBaseBasic(dm.getTaxBaseBasic() != null ? (Double.valueOf(dm.getTaxBaseBasic())) : 0);
        receipt.setTaxBaseReduced(dm.getTaxBaseReduced() != null ? (Double.valueOf(dm.getTaxBaseReduced())) : 0);
        receipt.setBasicVatAmount(dm.getBasicVatAmount() != null ? (Double.valueOf(dm.getBasicVatAmount())) : 0);
        receipt.setReducedVatAmount(dm.getReducedVatAmount() != null ? (Double.valueOf(dm.getReducedVatAmount())) : 0);
        receipt.setTaxFreeAmount(dm.getTaxFreeAmount() != null ? (Double.valueOf(dm.getTaxFreeAmount())) : 0);
        receipt.setLocation(dm.getLocationOther());

        // prida aj polozky
        if (dm.getReceiptType().equals("PD") || dm.getReceiptType().equals("ND")) {
            List<Item> items = new ArrayList<>();
            for (ReceiptItem ri : dm.getItems()) {
                Item item = new Item();
                item.name = ri.getName();
                // This reverses the total that receiptToDataMessage stores per item (unit price ×
                // quantity). Example: a total of 7.50 with quantity 3 gives a unit price of 2.50.
                item.price = ri.getPrice() / ri.getQuantity();
                item.amount = ri.getQuantity();
                item.vat = ri.getVatRate();
                items.add(item);
            }
            receipt.setItems(items);
        }
    }


    // vhodi sem receipt s vypocitanymi polami pre vypocet celkovej uhrady
    private static String getCommentWithExchange(Context context, Receipt receipt) {
        // zacne komentarom
        String comment = receipt.getComment();

        // ak tam je vratene a je vacsia ta vysa
        if (Configuration.isPrintReceivedAmount(context) && receipt.getReceivedAmount() > receipt.getSum()) {
            String strReceived = "Hotovosť " + String.format(Locale.getDefault(), "%8.2f\n", DataHelper.round(receipt.getReceivedAmount(), 2));
            String strExchange = "Vydať    " + String.format(Locale.getDefault(), "%8.2f\n", DataHelper.round(receipt.getReceivedAmount() - receipt.getSum(), 2));
            comment = strReceived + strExchange + comment;
        }
        return comment;
    }


    // vrati text dokladu ako retazec
    public static String getReceiptPrintByConfig(Context context, Receipt receipt, boolean isCopy) {
        List<Object> objects = getReceiptPrintObjects(context, receipt, isCopy);
        return new ReceiptCreator().toString(objects);
    }


    // hlavna metoda na tvorbu podkladu
    public static List<Object> getReceiptPrintObjects(Context context, Receipt receipt, boolean isCopy) {

        try {
            // created the datamessege
            DataMessage dataMessage = new DataMessage();
            receiptToDataMessage(receipt, dataMessage);

            ReceiptCreator receiptCreator = new ReceiptCreator();

            // identity data
            String xmlIdentity = PreferenceManager.getDefaultSharedPreferences(context).getString("xmlIdentity", "");
            IdentityData identityData = new IdentityData(xmlIdentity);

            // get comment ready
            String comment = getCommentWithExchange(context, receipt);

            return createPrintObjects(context, receiptCreator, dataMessage, identityData, receipt, comment, isCopy);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }


    // the receipt's print objects: seller from the identity, the payment method, the comment, and the
    // settings' line length and footer
    private static List<Object> createPrintObjects(Context context, ReceiptCreator receiptCreator, DataMessage dataMessage,
                                                   IdentityData identityData, Receipt receipt, String comment, boolean isCopy) {
        return receiptCreator.createPrintObjects(dataMessage, identityData.getCompany(), identityData.getShop(),
                identityData.getCashRegisterType(), receipt.getPaymentMethod(), comment,
                Configuration.getLineLength(context), isCopy, null, Configuration.getReceiptFooter(context));
    }


    // get url depending on identity
    public static String getUrlByIdentity(IdentityData identityData) {
        String url;
        String dic  = identityData.getDic();
        boolean demo = "0987654321".equals(dic);
        demo = demo || "1234567890".equals(dic);
        demo = demo || "1122334455".equals(dic);
        demo = demo || "76543210".equals(identityData.getIco());
        if (demo) {
            url = "https://iekasa.financnasprava.sk/mdu/soap/services/v2";
        } else {
            url = "https://ekasa.financnasprava.sk/mdu/soap/services/v2";
        }
        return url;
    }


    /**
     * Any exception, such as a null or malformed string or an absent key, makes the method return
     * null instead of throwing.
     */
    public static String getValueFromJsonString(String json, String key) {
        String result = null;
        try {
            JSONObject jsonObject = new JSONObject(json);
            return jsonObject.getString(key);
        } catch (Exception e) {
        }
        return result;
    }


    // zisti, ci sa medzitym zmenilo CHDU
    public static boolean isChduChanged(Context context) {
        boolean chduChanged = false;

        // only if chdu is initialized
        if (Chdu.getInstance().isInitialized()) {

            // get previous chdu we used peviosly
            int previousChduSerial = PreferenceManager.getDefaultSharedPreferences(context).getInt("prevChduSerial", 0);
            int currentChduSerial = Chdu.getInstance().getSerialNumber();
            if (previousChduSerial != currentChduSerial) {
                chduChanged = (previousChduSerial != 0);
                PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("prevChduSerial", currentChduSerial).apply();
            }
        }
        return chduChanged;
    }


    /**
     * Returns true only when the stored identity's cash register type is exactly "PORTABLE". A
     * missing or unparsable identity gives false.
     */
    public static boolean isPortable(Context context) {
        try {
            String xmlIdentity = PreferenceManager.getDefaultSharedPreferences(context).getString("xmlIdentity", "");
            IdentityData identityData = new IdentityData(xmlIdentity);
            return "PORTABLE".equals(identityData.getCashRegisterType());
        } catch (Exception e) {
        }
        return false;
    }


    /**
     * Produces the location string that receiptToDataMessage later reads key by key with
     * getValueFromJsonString. A null argument leaves its key out of the JSON, so reading that key
     * back gives null. Any failure returns null.
     */
    public static String loc2json(String municipality, String streetName, String axisX, String axisY, String locationOther) {
        String json = null;
        try {
            json = new JSONObject()
                    .put("municipality", municipality)
                    .put("streetName", streetName)
                    .put("axisX", axisX)
                    .put("axisY", axisY)
                    .put("locationOther", locationOther)
                    .toString();

        } catch (Exception e) {
        }
        return json;
    }


    // konvertuje typ dokladu na typ eKasa
    private static String toEkasaReceiptType(int type) {
        String receiptType;
        switch (type) {
            case 16:
                receiptType = "VK";
                break;
            case 17:
                receiptType = "VY";
                break;
            case 18:
                receiptType = "ND";
                break;
            case 19:
                receiptType = "UF";
                break;
            default:
                receiptType = "PD";
                break;
        }
        return receiptType;
    }


    /**
     * This is the inverse of toEkasaReceiptType. Any string other than the four listed ones, PD
     * included, maps to 0, and a null string throws.
     */
    private static int receiptToEkasaType(String receiptType) {
        int type;
        switch (receiptType) {
            case "VK":
                type = 16;
                break;
            case "VY":
                type = 17;
                break;
            case "UF":
                type = 19;
                break;
            case "ND":
                type = 18;
                break;
            default:
                type = 0;
                break;
        }
        return type;
    }


    // metoda, ktora konvertuje vyplnene pole doklady do message v XML tvare v uvedenej interpretacii
    public static void receiptToDataMessage(Receipt receipt, DataMessage dataMessage) {

        // nastavy zakladne parametre
        dataMessage.setReceiptNumber(receipt.getNumber());
        dataMessage.setException(receipt.isSimplifiedMode() ? "true" : "false");
        dataMessage.setSendingCount(String.valueOf(receipt.getSendingCount()));

        // nastav polia podla stavu
        dataMessage.setReceiptType(toEkasaReceiptType(receipt.getType()));

        // datum vzniku
        dataMessage.setIssueDate(MessageUtils.getDatetimeAsNormalizedString(receipt.getDatetime()));
        dataMessage.setCreateDate(MessageUtils.getDatetimeAsNormalizedString(receipt.getDatetime()));

        // hodnoty do parametrov
        dataMessage.setParagon((receipt.getParagonNumber() == null) ? "false" : "true");
        dataMessage.setParagonNumber(receipt.getParagonNumber());
        dataMessage.setInvoiceNumber(receipt.getInvoiceNumber());
        dataMessage.setCustomerId(receipt.getCustomerId());
        dataMessage.setCustomerIdType(receipt.getCustomerIdType());

        dataMessage.setDic(receipt.getDic());
        dataMessage.setIcDph(receipt.getIcDph());
        dataMessage.setIco(receipt.getIco());

        // kod pokladne
        dataMessage.setCashRegisterCode(receipt.getDeviceId());
        dataMessage.setAmount(MessageUtils.formatNumber(receipt.getSum(), 2));

        // hodnoty pre OKP a PKP sa beru priamo z receiptu
        dataMessage.setOkp(receipt.getOkp());
        dataMessage.setPkp(receipt.getPkp());
        dataMessage.setReceiptId(receipt.getReceiptId());

        // poloha z JSON
        dataMessage.setMunicipality(getValueFromJsonString(receipt.getLocation(), "municipality"));
        dataMessage.setStreetName(getValueFromJsonString(receipt.getLocation(), "streetName"));
        dataMessage.setStreetName(getValueFromJsonString(receipt.getLocation(), "streetName"));
        dataMessage.setAxisX(getValueFromJsonString(receipt.getLocation(), "axisX"));
        dataMessage.setAxisY(getValueFromJsonString(receipt.getLocation(), "axisY"));
        dataMessage.setLocationOther(getValueFromJsonString(receipt.getLocation(), "locationOther"));


        if ((receipt.getType() == 0) || (receipt.getType() == 18)) {

            // nastavuje podla toho ci je to DPH alebo nie
            if (receipt.getIcDph() != null) {
                dataMessage.setTaxBaseBasic(MessageUtils.formatNumber(receipt.getTaxBaseBasic(), 2));
                dataMessage.setTaxBaseReduced(MessageUtils.formatNumber(receipt.getTaxBaseReduced(), 2));
                dataMessage.setBasicVatAmount(MessageUtils.formatNumber(receipt.getBasicVatAmount(), 2));
                dataMessage.setReducedVatAmount(MessageUtils.formatNumber(receipt.getReducedVatAmount(), 2));
                dataMessage.setTaxFreeAmount(MessageUtils.formatNumber(receipt.getTaxFreeAmount(), 2));
            } else {
                // A non-payer reports the whole sum as the tax-free amount, and the item rates
                // below are forced to 0.
                dataMessage.setTaxFreeAmount(MessageUtils.formatNumber(receipt.getSum(), 2));
            }

            // prida polozky
            for (Item item : receipt.getItems()) {

                String name = item.name;
                double price = item.price;      // jednotkova cena
                double amount = item.amount;    // ks
                // This total is not rounded, unlike the per-line totals that createAmountsAndVats
                // sums.
                double amountTotal = price * amount;
                double vatRate = receipt.getIcDph() != null ? item.vat : 0;

                // Empty optional strings are turned into null, so they are treated the same as
                // absent values.
                String referenceReceiptId = null;
                if (item.referenceReceiptId != null && !item.referenceReceiptId.isEmpty()) {
                    referenceReceiptId = item.referenceReceiptId;
                }

                String itemType = null;
                if (item.itemType != null && !item.itemType.isEmpty()) {
                    itemType = item.itemType;
                }

                String voucherNumber = null;
                if (item.voucherNumber != null && !item.voucherNumber.isEmpty()) {
                    voucherNumber = item.voucherNumber;
                }

                String specialRegulation = null;
                if (item.specialRegulation != null && !item.specialRegulation.isEmpty()) {
                    specialRegulation = item.specialRegulation;
                }

                // typ polozky podla ceny, typu a odkazu na povodny doklad
                String type;
                if (referenceReceiptId == null) {
                    if (amountTotal > 0) {
                        type = "K";
                    } else if (itemType != null) {
                        type = (name.startsWith("VO ")) ? "VO" : itemType;
                    } else if (item.price > 0) {
                        type = "K";
                    } else {
                        type = "Z";
                    }

                } else {
                    type = (item.price < 0) ? "V" : "O";
                    if (name.startsWith("V ")) {
                        type = "V";
                    } else if (name.startsWith("O ")) {
                        type = "O";
                    }
                }
                if (item.vat > 0)  specialRegulation = null;        // keze nie je nula, tak neodosiela specialnu regulaciu
                ReceiptItem dataMessageItem = new ReceiptItem(type, name, amountTotal, amount, vatRate, referenceReceiptId);
                dataMessageItem.setSpecialRegulation(specialRegulation);
                dataMessageItem.setVoucherNumber(voucherNumber);
                dataMessage.addItem(dataMessageItem);
            }
        }
    }


    /**
     * Replaces, in place in the caller's list, each "QR: " string with a 288-pixel QR bitmap of
     * the text after the prefix, with newlines removed.
     */
    private static void replaceQrByBitmap(List<Object> objects) {
        for (int i = 0; i < objects.size(); i++) {
            Object object = objects.get(i);
            if (object instanceof String) {  // pre string sa pozrie ako to vyzera
                String line = (String) object;
                if (line.startsWith("QR: ")) {
                    Bitmap qrBitmap = ReceiptHelper.encodeAsQrBitmap(line.substring(4).replace("\n", ""), 288);
                    objects.set(i, qrBitmap);   // nahradi QR bitmapou
                }
            }
        }
    }


    /**
     * The list may hold only Strings and Bitmaps; anything else fails the cast. Ordinary strings
     * are appended as they are, so they must carry their own line breaks. QR lines and bitmap
     * placeholders get an added newline.
     */
    public static String objectsToString(List<Object> objects) {
        String receipt = "";
        for (Object object : objects) {
            if (object instanceof Bitmap) {
                receipt += "[Bitmap]\n";
            } else {
                String line = (String) object;
                if (line.startsWith("QR: ")) {
                    receipt += object + "\n";
                } else {
                    receipt += line;
                }
            }
        }
        return receipt;
    }


    /**
     * Data sa vytlacia hned desknu alebo putnu sa na vatlac ESCPOS
     */
    public static void print(Context context, List<Object> objects) {

        Chdu chdu = Chdu.getInstance();
        int hardware = Configuration.getHardware();

        // textova podoba pre tlac cez TC
        String dataAsString = objectsToString(objects);

        // QR as Bitmap
        if (Configuration.isQrAsBitmap(context)) {
            replaceQrByBitmap(objects);
        }

        // The bytes are built after any QR replacement, so bitmaps are encoded as images when that
        // setting is on.
        byte[] data = new EpsonDataCreator()
                .createData(Configuration.isNarrowFont(context),
                        Configuration.isRemoveDiacritics(context),
                        Configuration.isOpenCash(context),
                        Configuration.isCutPaper(context),
                        Configuration.getLineHeightNormal(context),
                        Configuration.getLineHeightNarrow(context),
                        hardware,
                        objects);

        // select hardware type
        if (Configuration.isInnerPrinter(context) && (hardware == 3 || hardware == 4 || hardware == 5)) {
            chdu.setPrinterControl(false);
            SunmiPrinter.getInstance().print(context, data);

        } else if (Configuration.isInnerPrinter(context) && (hardware == 2 || hardware == 1)) {
            chdu.setPrinterControl(false);
            new JaltevexPrinter().printData(data);

        } else if (Configuration.isInnerPrinter(context) && hardware == 9) {
            chdu.setPrinterControl(false);
            new DeviceZonerich().printData(context, data);

        } else if (Configuration.isInnerPrinter(context) && hardware == 10) {
            chdu.setPrinterControl(false);
            DeviceImachine.getInstance().printData(context, data);

        } else if (Configuration.isInnerPrinter(context) && hardware == 12) {
            chdu.setPrinterControl(false);
            // This device receives the objects directly, and the bytes written to the CHDU below
            // become the plain-text form in the platform's default charset.
            DeviceTc.getInstance().printObjects(context, Configuration.getLineLength(context), objects);
            data = dataAsString.getBytes();

        } else if (!Configuration.getBtPrinter(context).isEmpty()) {
            chdu.setPrinterControl(false);

            // bluetooth printer is configured, print with it
            Intent intent = new Intent(context, BluetoothPrinterService.class);
            // The service gets the bytes under "DATA" with action "PRINT". startService returns at
            // once, so printing continues in the background.
            intent.setAction("PRINT");
            intent.putExtra("DATA", data);
            context.startService(intent);

        } else if (!Configuration.getUsbPrinter(context).isEmpty()) {
            chdu.setPrinterControl(false);

            // USB printer is configured, print with it
            Intent intent = new Intent(context, UsbService.class);
            intent.setAction("PRINT");
            intent.putExtra("DATA", data);
            context.startService(intent);

        } else {
            chdu.setPrinterControl(true);
            chdu.setPrinterBaudrate(Configuration.getChduPrinterBaudRate(context));
        }


        // pokusi sa zapisat tento dokument do suboru
        try {
            chdu.writeFile((byte) 64, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // tlaci len ak je CHDU inicializovane
    public static void printViaChdu(Context context, List<Object> objects) {
        // When the CHDU is not initialized, the objects are discarded without any message.
        if (Chdu.getInstance().isInitialized()) {
            print(context, objects);
        }
    }


    /**
     * Loads the identity from preferences only when none is passed in; a parse failure there is
     * swallowed. The print objects are built even when the CHDU is not initialized and
     * printViaChdu then drops them. Unlike getReceiptPrintObjects, this method does not wrap
     * exceptions.
     */
    public static void printReceiptViaChdu(Context context, Receipt receipt, IdentityData identityData, boolean isCopy) {

        // vytvori datovu spravu
        DataMessage dataMessage = new DataMessage();
        receiptToDataMessage(receipt, dataMessage);

        if (identityData == null) {
            String xmlIdentity = PreferenceManager.getDefaultSharedPreferences(context).getString("xmlIdentity", "");
            try {
                identityData = new IdentityData(xmlIdentity);
            } catch (Exception e) {
            }
        }

        String comment = getCommentWithExchange(context, receipt);

        ReceiptCreator receiptCreator = new ReceiptCreator();
        printViaChdu(context, createPrintObjects(context, receiptCreator, dataMessage, identityData, receipt, comment, isCopy));
    }


}
