package cz.calnora;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Tisk hotoveho PDF pres systemovou tiskovou sluzbu Androidu.
 */
public class AndroidPrinter {
    private static final String TAG = "AndroidPrinter";

    /**
     * Hands the PDF file pdfPath to the PrintManager as job title; jobName is the document name.
     * The platform prints only from an Activity, so with any other context the job is skipped.
     */
    public void printDocument(Context context, final String pdfPath, String title, final String jobName) {
        if (!(context instanceof Activity)) {
            Log.w(TAG, "Tisk přes Android vyžaduje aktivitu, tisk " + jobName + " se vynechá.");
            return;
        }
        PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
        if (printManager == null) {
            Log.w(TAG, "Tisková služba není k dispozici.");
            return;
        }

        PrintDocumentAdapter adapter = new PrintDocumentAdapter() {
            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                                 CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
                if (cancellationSignal.isCanceled()) {
                    callback.onLayoutCancelled();
                    return;
                }
                PrintDocumentInfo info = new PrintDocumentInfo.Builder(jobName)
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .build();
                callback.onLayoutFinished(info, true);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                                CancellationSignal cancellationSignal, WriteResultCallback callback) {
                // Kopie celeho souboru do cile
                try (InputStream in = new FileInputStream(pdfPath);
                     OutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
                    byte[] buffer = new byte[8192];
                    int length;
                    while ((length = in.read(buffer)) > 0) {
                        out.write(buffer, 0, length);
                    }
                    callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                } catch (IOException e) {
                    Log.e(TAG, "Zápis PDF pro tisk selhal", e);
                    callback.onWriteFailed(e.getMessage());
                }
            }
        };

        printManager.print(title, adapter, null);
    }
}
