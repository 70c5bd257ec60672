package cz.calnora.printer;

import android.graphics.Bitmap;

import sk.meldelor.epson.EpsonDataCreator;

public class PrintPicture {

    /**
     * GS v 0 raster of a bitmap that is already normalized (black and white, width a multiple of
     * 8), as the logo is stored. mode is the raster mode (0 normal).
     */
    public static byte[] POS_PrintNormalizedBMP(Bitmap bitmap, int mode) {
        return EpsonDataCreator.rasterBmpToSendData(bitmap, mode);
    }
}
