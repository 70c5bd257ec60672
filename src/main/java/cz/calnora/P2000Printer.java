package cz.calnora;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;

/**
 * Vnitrni tiskarna P2000: text a obrazky se posilaji broadcastem do podpurne aplikace.
 */
public class P2000Printer {

  public P2000Printer(Context context, int lineLength, String textReceipt, Bitmap bitmapHeader, Bitmap bitmapFooter) {
    if(!Utils.isPackageInstalled(context, "cz.calnora.p2000")) {
      Toast.makeText(context, "Nainstalujte prosím podporu tisku pro P2000 od vendor.example...", Toast.LENGTH_LONG).show();
      return;
    }

    Intent paramIntent = new Intent("cz.calnora.p2000.PRINT");
    paramIntent.setFlags(paramIntent.getFlags() | 0x20);

    paramIntent.putExtra("LINE_LENGTH", lineLength);
    paramIntent.putExtra("TEXT_RECEIPT", textReceipt);

    if(bitmapHeader != null) {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      bitmapHeader.compress(Bitmap.CompressFormat.PNG, 100, bos);
      paramIntent.putExtra("BITMAP_HEADER", bos.toByteArray());
    }

    if(bitmapFooter != null) {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      bitmapFooter.compress(Bitmap.CompressFormat.PNG, 100, bos);
      paramIntent.putExtra("BITMAP_FOOTER", bos.toByteArray());
    }

    context.sendBroadcast(paramIntent);
  }
}
