// Stand-in for the ZQ printer SDK com.zqprintersdk (not served by any reachable registry), a
// device: nothing is printed; what the app sends is appended to the file zq-printer.bin in
// System.getProperty("java.io.tmpdir"): raw data as sent, text as UTF-8 as sent, every other call
// as a bracketed line ("[init]", "[align 1]", "[bitmap 384x1]", "[qr] data"). Connecting always
// succeeds. The methods answer 0 (done).
package com.zqprintersdk;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class ZQPrinterSDK {

    public int Prn_Connect(String device, Context context) {
        return 0;
    }

    public int Prn_Disconnect() {
        return 0;
    }

    public int Prn_SendData(byte[] data) {
        keep(data);
        return 0;
    }

    public int Prn_PrinterInit() {
        keep("[init]\n");
        return 0;
    }

    public int Prn_SetAlignment(int alignment) {
        keep("[align " + alignment + "]\n");
        return 0;
    }

    public int Prn_PrintBitmap(Bitmap bitmap, int mode) {
        keep("[bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight() + "]\n");
        return 0;
    }

    public int Prn_PrintQRCode(int size, String data) {
        keep("[qr] " + data + "\n");
        return 0;
    }

    public int Prn_PrintString(String text) {
        keep(text);
        return 0;
    }

    private static void keep(String text) {
        keep(text.getBytes(StandardCharsets.UTF_8));
    }

    private static void keep(byte[] data) {
        try (FileOutputStream out = new FileOutputStream(new File(System.getProperty("java.io.tmpdir"), "zq-printer.bin"), true)) {
            out.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
