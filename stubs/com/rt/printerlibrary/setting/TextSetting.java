// Stand-in for the RT thermal printer SDK com.rt.printerlibrary (not served by any reachable
// registry), a device: nothing is printed; the bytes the app writes are appended to the file
// rt-printer.bin in System.getProperty("java.io.tmpdir") (see connect/PrinterInterface).
// TextSetting: the app sets nothing, so text goes out as UTF-8 without style commands.
package com.rt.printerlibrary.setting;

public class TextSetting {
}
