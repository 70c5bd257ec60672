package cz.calnora.printer;

import android.graphics.Bitmap;

public class Other {

    /**
     * Nova bitmapa o rozmerech width x height.
     */
    public static Bitmap resizeImage(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
