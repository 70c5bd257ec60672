/*
 * Hands a receipt to a separate print app by broadcast, all within the constructor. If that app's
 * package is not installed, it shows a toast and sends nothing. Otherwise the line length, the
 * receipt text and any header and footer bitmaps go into the intent's extras, with each bitmap
 * encoded as PNG into a byte array.
 */
package cz.calnora;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;

public class Zkc5501Printer {

  public Zkc5501Printer(Context context, int lineLength, String textReceipt, Bitmap bitmapHeader, Bitmap bitmapFooter) {
    if(!Utils.isPackageInstalled(context, "cz.calnora.zkc.h5501")) {
      Toast.makeText(context, "Nainstalujte prosím podporu tisku pro ZKC 5501 od vendor.example...", Toast.LENGTH_LONG).show();
      return;
    }

    Intent paramIntentZbiro = new Intent("cz.calnora.zkc.h5501.PRINT");
    paramIntentZbiro.setFlags(paramIntentZbiro.getFlags() | 0x20);

    paramIntentZbiro.putExtra("LINE_LENGTH", lineLength);
    paramIntentZbiro.putExtra("TEXT_RECEIPT", textReceipt);

    // A null bitmap adds no BITMAP_HEADER extra at all, rather than an empty array; the footer
    // below works the same way.
    if(bitmapHeader != null) {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      bitmapHeader.compress(Bitmap.CompressFormat.PNG, 100, bos);
      paramIntentZbiro.putExtra("BITMAP_HEADER", bos.toByteArray());
    }

    if(bitmapFooter != null) {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      bitmapFooter.compress(Bitmap.CompressFormat.PNG, 100, bos);
      paramIntentZbiro.putExtra("BITMAP_FOOTER", bos.toByteArray());
    }

    context.sendBroadcast(paramIntentZbiro);
  }
}
