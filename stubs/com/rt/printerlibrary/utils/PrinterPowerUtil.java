// Stand-in for the RT thermal printer SDK com.rt.printerlibrary (not served by any reachable
// registry), a device: nothing is printed; the bytes the app writes are appended to the file
// rt-printer.bin in System.getProperty("java.io.tmpdir") (see connect/PrinterInterface).
// PrinterPowerUtil switches the printer's power line; the stand-in printer is always on.
package com.rt.printerlibrary.utils;

import android.content.Context;

public class PrinterPowerUtil {

    public PrinterPowerUtil(Context context) {
    }

    public void setPrinterPower(boolean on) {
    }
}
