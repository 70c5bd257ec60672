// Stand-in for the RT thermal printer SDK com.rt.printerlibrary (not served by any reachable
// registry), a device: nothing is printed; the bytes the app writes are appended to the file
// rt-printer.bin in System.getProperty("java.io.tmpdir") (see connect/PrinterInterface).
package com.rt.printerlibrary.printer;

import com.rt.printerlibrary.bean.SerialPortConfigBean;
import com.rt.printerlibrary.connect.PrinterInterface;

public class RTPrinter {

    private PrinterInterface printerInterface;

    public void setPrinterInterface(PrinterInterface printerInterface) {
        this.printerInterface = printerInterface;
    }

    public void connect(SerialPortConfigBean config) {
        printerInterface.setConfigObject(config);
        printerInterface.connect();
    }

    public void writeMsg(byte[] data) {
        printerInterface.writeMsg(data);
    }

    public void writeMsgAsync(byte[] data) {
        printerInterface.writeMsg(data);
    }
}
