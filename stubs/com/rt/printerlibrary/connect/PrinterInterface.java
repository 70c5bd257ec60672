// Stand-in for the RT thermal printer SDK com.rt.printerlibrary (not served by any reachable
// registry), a device: nothing is printed; the bytes the app writes are appended to the file
// rt-printer.bin in System.getProperty("java.io.tmpdir") (see connect/PrinterInterface).
// PrinterInterface: the serial connection. Connecting always succeeds at once and reports state 1
// to the observers; what is written goes to the file above.
package com.rt.printerlibrary.connect;

import com.rt.printerlibrary.bean.SerialPortConfigBean;
import com.rt.printerlibrary.observer.PrinterObserverManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PrinterInterface {

    private SerialPortConfigBean config;

    public void setConfigObject(SerialPortConfigBean config) {
        this.config = config;
    }

    /**
     * Used by the stand-in's RTPrinter.
     */
    public void connect() {
        PrinterObserverManager.getInstance().notifyState(this, 1);
    }

    /**
     * Used by the stand-in's RTPrinter.
     */
    public void writeMsg(byte[] data) {
        try (FileOutputStream out = new FileOutputStream(new File(System.getProperty("java.io.tmpdir"), "rt-printer.bin"), true)) {
            out.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
