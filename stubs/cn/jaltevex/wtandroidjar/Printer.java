// Stand-in for the Jaltevex device library cn.jaltevex.wtandroidjar (not served by any reachable
// registry), a device: Printer, the printer on a serial port. Nothing is printed; what the app
// sends goes through ComIO to the file jaltevex-<port name>.bin in
// System.getProperty("java.io.tmpdir"): text in the encoding the call names, every other call as
// a bracketed line ("[disable chinese]", "[code page 18]", "[bitmap 384x120]").
package cn.jaltevex.wtandroidjar;

import android.graphics.Bitmap;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class Printer {

    private final ComIO comIO;

    public Printer(String port, ComIO.Baudrate baudrate) {
        comIO = new ComIO(port);
        comIO.setSerialBaudrate(baudrate);
    }

    public void PRN_DisableChinese() {
        line("[disable chinese]");
    }

    public void PRN_SetCodePage(int codePage) {
        line("[code page " + codePage + "]");
    }

    public void PRN_PrintDotBitmap1(Bitmap bitmap, int mode, int offset) {
        line("[bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight() + "]");
    }

    public void PRN_Print(String text, String encoding, boolean flag) throws UnsupportedEncodingException {
        comIO.write(text.getBytes(encoding));
    }

    public void PRN_Close() {
        comIO.readFinish();
    }

    private void line(String line) {
        comIO.write((line + "\n").getBytes(StandardCharsets.UTF_8));
    }
}
