// Stand-in for the RT thermal printer SDK com.rt.printerlibrary (not served by any reachable
// registry), a device: nothing is printed; the bytes the app writes are appended to the file
// rt-printer.bin in System.getProperty("java.io.tmpdir") (see connect/PrinterInterface).
// SerialPortConfigBean: the serial port settings.
package com.rt.printerlibrary.bean;

import java.io.File;

public class SerialPortConfigBean {

    private File file;
    private int baudrate;

    public SerialPortConfigBean getDefaultConfig() {
        file = new File("/dev/ttyS1");
        baudrate = 115200;
        return this;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setBaudrate(int baudrate) {
        this.baudrate = baudrate;
    }
}
