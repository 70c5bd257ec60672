// Stand-in for the RT thermal printer SDK com.rt.printerlibrary (not served by any reachable
// registry), a device: nothing is printed; the bytes the app writes are appended to the file
// rt-printer.bin in System.getProperty("java.io.tmpdir") (see connect/PrinterInterface).
package com.rt.printerlibrary.setting;

import com.rt.printerlibrary.enumerate.BmpPrintMode;

public class BitmapSetting {

    private BmpPrintMode bmpPrintMode;
    private int bimtapLimitWidth;

    public void setBmpPrintMode(BmpPrintMode bmpPrintMode) {
        this.bmpPrintMode = bmpPrintMode;
    }

    public void setBimtapLimitWidth(int bimtapLimitWidth) {
        this.bimtapLimitWidth = bimtapLimitWidth;
    }

    public int getBimtapLimitWidth() {
        return bimtapLimitWidth;
    }
}
