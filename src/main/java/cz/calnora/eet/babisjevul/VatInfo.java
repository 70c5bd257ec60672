package cz.calnora.eet.babisjevul;

/**
 * Totals of one VAT rate on a receipt, filled by ReceiptHelper.getTaxInfos. isSet says that at
 * least one item has this rate.
 */
public class VatInfo {
    public double vat;
    public double base;
    public double tax;
    public double sum;
    public boolean isSet;
}
