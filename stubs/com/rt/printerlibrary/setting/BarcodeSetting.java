// Stand-in for the RT thermal printer SDK com.rt.printerlibrary (not served by any reachable
// registry), a device: nothing is printed; the bytes the app writes are appended to the file
// rt-printer.bin in System.getProperty("java.io.tmpdir") (see connect/PrinterInterface).
package com.rt.printerlibrary.setting;

import com.rt.printerlibrary.enumerate.BarcodeStringPosition;
import com.rt.printerlibrary.enumerate.EscBarcodePrintOritention;

public class BarcodeSetting {

    private BarcodeStringPosition barcodeStringPosition;
    private EscBarcodePrintOritention escBarcodePrintOritention;
    private int heightInDot;
    private int barcodeWidth;
    private int qrcodeDotSize;

    public void setBarcodeStringPosition(BarcodeStringPosition barcodeStringPosition) {
        this.barcodeStringPosition = barcodeStringPosition;
    }

    public void setEscBarcodePrintOritention(EscBarcodePrintOritention escBarcodePrintOritention) {
        this.escBarcodePrintOritention = escBarcodePrintOritention;
    }

    public void setHeightInDot(int heightInDot) {
        this.heightInDot = heightInDot;
    }

    public void setBarcodeWidth(int barcodeWidth) {
        this.barcodeWidth = barcodeWidth;
    }

    public void setQrcodeDotSize(int qrcodeDotSize) {
        this.qrcodeDotSize = qrcodeDotSize;
    }

    public int getQrcodeDotSize() {
        return qrcodeDotSize;
    }
}
