// Stand-in for the RT thermal printer SDK com.rt.printerlibrary (not served by any reachable
// registry), a device: nothing is printed; the bytes the app writes are appended to the file
// rt-printer.bin in System.getProperty("java.io.tmpdir") (see connect/PrinterInterface).
// Cmd builds ESC/POS commands: ESC @ (header), ESC a (alignment), UTF-8 text, GS v 0 (raster
// bitmap, dark pixels printed) and GS ( k (QR code).
package com.rt.printerlibrary.cmd;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.rt.printerlibrary.enumerate.BarcodeType;
import com.rt.printerlibrary.exception.SdkException;
import com.rt.printerlibrary.setting.BarcodeSetting;
import com.rt.printerlibrary.setting.BitmapSetting;
import com.rt.printerlibrary.setting.CommonSetting;
import com.rt.printerlibrary.setting.TextSetting;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class Cmd {

    private final ByteArrayOutputStream appended = new ByteArrayOutputStream();

    public void append(byte[] cmd) {
        appended.write(cmd, 0, cmd.length);
    }

    public byte[] getAppendCmds() {
        return appended.toByteArray();
    }

    public byte[] getHeaderCmd() {
        return new byte[] {0x1B, 0x40};
    }

    public byte[] getCommonSettingCmd(CommonSetting setting) {
        return new byte[] {0x1B, 0x61, (byte) setting.getAlign()};
    }

    public byte[] getTextCmd(TextSetting setting, String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A bitmap wider than the limit (in dots) is scaled down to it.
     */
    public byte[] getBitmapCmd(BitmapSetting setting, Bitmap bitmap) throws SdkException {
        if (bitmap == null) {
            throw new SdkException("bitmap is null");
        }
        int limit = setting.getBimtapLimitWidth();
        if (limit > 0 && bitmap.getWidth() > limit) {
            bitmap = Bitmap.createScaledBitmap(bitmap, limit, Math.max(1, bitmap.getHeight() * limit / bitmap.getWidth()), true);
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int bytesPerRow = (w + 7) / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x1D);
        out.write(0x76);
        out.write(0x30);
        out.write(0);
        out.write(bytesPerRow & 0xFF);
        out.write(bytesPerRow >> 8);
        out.write(h & 0xFF);
        out.write(h >> 8);
        for (int y = 0; y < h; y++) {
            for (int xb = 0; xb < bytesPerRow; xb++) {
                int b = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int x = xb * 8 + bit;
                    if (x < w) {
                        int p = bitmap.getPixel(x, y);
                        int luminance = (Color.red(p) * 30 + Color.green(p) * 59 + Color.blue(p) * 11) / 100;
                        if (Color.alpha(p) >= 128 && luminance < 128) {
                            b |= 0x80 >> bit;
                        }
                    }
                }
                out.write(b);
            }
        }
        return out.toByteArray();
    }

    public byte[] getBarcodeCmd(BarcodeType type, BarcodeSetting setting, String data) throws SdkException {
        if (type != BarcodeType.QR_CODE) {
            throw new SdkException("unsupported barcode type " + type);
        }
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        int storeLength = bytes.length + 3;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // model 2, module size, error correction L, store the data, print it
        out.write(new byte[] {0x1D, 0x28, 0x6B, 4, 0, 0x31, 0x41, 0x32, 0}, 0, 9);
        out.write(new byte[] {0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x43, (byte) setting.getQrcodeDotSize()}, 0, 8);
        out.write(new byte[] {0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x45, 0x30}, 0, 8);
        out.write(new byte[] {0x1D, 0x28, 0x6B, (byte) (storeLength & 0xFF), (byte) (storeLength >> 8), 0x31, 0x50, 0x30}, 0, 8);
        out.write(bytes, 0, bytes.length);
        out.write(new byte[] {0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x51, 0x30}, 0, 8);
        return out.toByteArray();
    }
}
