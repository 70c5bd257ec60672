/*
 * Holds one receipt line: its type, name, total price, quantity, VAT rate and an optional
 * reference receipt id, plus seller, voucher and special-regulation data set after construction.
 * The fields are package-private, so ReceiptCreator reads them directly, and toRecordLine turns
 * the core values into a semicolon-separated record.
 */
package sk.meldelor.ekasa.datamessages;

public class ReceiptItem {
    public ReceiptItem() {
    }

    /**
     * Produces name;quantity;vatRate;price, with quantity at three decimals and the other numbers
     * at two. A reference id, when present, follows on its own line. A name containing a semicolon
     * is written unchanged.
     */
    String toRecordLine() {
        String str;
        str = name + ";" + getQuantityAsString() + ";" + getVatRateAsString() + ";" + getPriceAsString();
        if (referenceReceiptId != null) str += "\n" + referenceReceiptId;

        return str;
    }

    public String getItemType() {
        return itemType;
    }

    public String getName() {
        return name;
    }

    public double getPrice() {
        return price;
    }

    public String getPriceAsString() {
        return MessageUtils.formatNumber(price, 2);
    }

    public double getQuantity() {
        return quantity;
    }

    public String getQuantityAsString() {
        return MessageUtils.formatNumber(quantity, 3);
    }

    public String getReferenceReceiptId() {
        return referenceReceiptId;
    }

    public String getSellerId() {
        return sellerId;
    }

    public String getSellerIdType() {
        return sellerIdType;
    }

    public String getSpecialRegulation() {
        return specialRegulation;
    }

    public double getVatRate() {
        return vatRate;
    }

    public String getVatRateAsString() {
        return MessageUtils.formatNumber(vatRate, 2);
    }

    public String getVoucherNumber() {
        return voucherNumber;
    }

    public void setSellerId(String sellerId) {
        this.sellerId = sellerId;
    }

    public void setSellerIdType(String sellerIdType) {
        this.sellerIdType = sellerIdType;
    }

    public void setSpecialRegulation(String specialRegulation) {
        this.specialRegulation = specialRegulation;
    }

    public void setVoucherNumber(String voucherNumber) {
        this.voucherNumber = voucherNumber;
    }

    String itemType;
    String name;
    String sellerId;
    String sellerIdType;
    String voucherNumber;
    String specialRegulation;
    double quantity;
    /**
     * price is the line total, which ReceiptCreator divides by quantity to get the printed unit
     * price.
     */
    double price;
    double vatRate;
    String referenceReceiptId;

    public ReceiptItem(String itemType, String name, double price, double quantity, double vatRate, String referenceReceiptId) {
        this.itemType = itemType;
        this.name = name;
        this.price = price;
        this.quantity = quantity;
        this.vatRate = vatRate;
        this.referenceReceiptId = referenceReceiptId;
    }
}
