// Stand-in for the serial port helper android.com.portablepowerbankctrldemo.SerialPort (a small
// JNI library, not served by any reachable registry), a device: the port always opens; the
// bytes the app writes are appended to the file serialport-<device name>.bin (e.g.
// serialport-ttyS1.bin for /dev/ttyS1) in System.getProperty("java.io.tmpdir"). Nothing ever
// answers: a read waits until the port is closed and then reports the end of the stream.
package android.com.portablepowerbankctrldemo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

public class SerialPort {

    private final Object lock = new Object();
    private boolean closed;
    private final FileOutputStream outputStream;
    private final InputStream inputStream = new InputStream() {
        @Override
        public int read() throws IOException {
            return read(new byte[1], 0, 1);
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            synchronized (lock) {
                while (!closed) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        throw new InterruptedIOException();
                    }
                }
            }
            return -1;
        }

        @Override
        public void close() {
            SerialPort.this.close();
        }
    };

    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        outputStream = new FileOutputStream(new File(System.getProperty("java.io.tmpdir"), "serialport-" + device.getName() + ".bin"), true);
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public void close() {
        synchronized (lock) {
            closed = true;
            lock.notifyAll();
        }
        try {
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void seriaPortClose() {
        close();
    }
}
