// Stand-in for the Jaltevex device library cn.jaltevex.wtandroidjar (not served by any reachable
// registry), a device: ComIO, a serial port. It always opens; the bytes written to it are
// appended to the file jaltevex-<port name>.bin (e.g. jaltevex-ttySAC1.bin for /dev/ttySAC1) in
// System.getProperty("java.io.tmpdir"). Printer and DspPos write through it.
package cn.jaltevex.wtandroidjar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ComIO {

    public enum Baudrate {
        BAUD_9600, BAUD_38400
    }

    private final String port;
    private Baudrate baudrate;

    public ComIO(String port) {
        this.port = port;
    }

    public void setSerialBaudrate(Baudrate baudrate) {
        this.baudrate = baudrate;
    }

    public void write(byte[] data) {
        try (FileOutputStream out = new FileOutputStream(new File(System.getProperty("java.io.tmpdir"), "jaltevex-" + new File(port).getName() + ".bin"), true)) {
            out.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void readFinish() {
    }
}
