/*
 * Sends a receipt to a separate print app by broadcast, in the same way as Zkc5501Printer but with
 * its own package check and action. It also adds a raw DATA byte array alongside the line length,
 * text and bitmaps. When the app is missing, only a toast is shown and nothing is broadcast.
 */
package cz.calnora;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;

public class ZkcOldmodelsPrinter {

  public ZkcOldmodelsPrinter(Context context, byte[] data, int lineLength, String textReceipt, Bitmap bitmapHeader, Bitmap bitmapFooter) {
    if(!Utils.isPackageInstalled(context, "cz.calnora.zkc.oldmodels")) {
      Toast.makeText(context, "Nainstalujte prosím podporu tisku pro ZKC PDA3502/PC901 od vendor.example...", Toast.LENGTH_LONG).show();
      return;
    }

    Intent paramIntentZbiro = new Intent("cz.calnora.zkc.oldmodels.PRINT");
    paramIntentZbiro.setFlags(paramIntentZbiro.getFlags() | 0x20);

    paramIntentZbiro.putExtra("DATA", data);

    paramIntentZbiro.putExtra("LINE_LENGTH", lineLength);
    paramIntentZbiro.putExtra("TEXT_RECEIPT", textReceipt);

    // Each bitmap is PNG-encoded into its own buffer, and a null bitmap leaves its extra out.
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
