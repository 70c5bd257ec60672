/*
 * Writes a receipt as a PDF that can span several pages. Each createFile resets the cursor to the
 * start position. It then adds an optional scaled image and text lines, or walks a list of images,
 * QR strings and text. The shared y cursor moves down after each item, and the PDF text is saved
 * encoded as Cp1250. Only text lines start new pages.
 */
package cz.calnora;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import crl.android.pdfwriter.PDFWriter;

import cz.calnora.eet.babisjevul.ReceiptHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class PdfCreatorFree {

    /**
     * fontSize, x and y are per-call state reset at the start of each createFile; two concurrent
     * createFile calls on one instance would share them.
     */
    private int fontSize;
    /**
     * Start cursor in PDF points; y counts up from the page bottom, so each line moves down by
     * decreasing y.
     */
    private static final int X0 = 60;
    private static final int Y0 = 780;

    private int x;
    private int y;

    /**
     * For example, a 300x120 logo at size 48 is scaled to 61 %, drawn at 183x73 with its bottom
     * edge at y - 73, and y then drops by 73 plus one line height. Size 24 and any unlisted size
     * keep 100 %.
     */
    private void addImage(PDFWriter pdfWriter, byte[] imgData, int size) {
        Bitmap bmp = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);

        // Scale in percent by the line width setting
        int pct;
        switch (size) {
            case 72:
                pct = 92;
                break;
            case 64:
                pct = 80;
                break;
            case 48:
                pct = 61;
                break;
            case 42:
                pct = 53;
                break;
            case 32:
                pct = 42;
                break;
            case 24:
            default:
                pct = 100;
                break;
        }
        int widthToMove = bmp.getWidth() * pct / 100;
        int heightToMove = bmp.getHeight() * pct / 100;

        pdfWriter.addImage(x, y - heightToMove, widthToMove, heightToMove, bmp);
        y -= heightToMove + fontSize;
    }

    private void addQr(PDFWriter pdfWriter, String data, int size) {
        // The QR code is rendered at 288 and drawn at half its bitmap width and height.
        Bitmap bmp = ReceiptHelper.encodeAsQrBitmap(data, 288);

        int widthToMove = bmp.getWidth() / 2;
        int heightToMove = bmp.getHeight() / 2;

        pdfWriter.addImage(x, y - heightToMove, widthToMove, heightToMove, bmp);
        y -= heightToMove + fontSize;
    }

    private void addText(PDFWriter pdfWriter, String data, boolean isEetUtf8, int fontSize) {
        // split drops trailing empty strings, so blank lines at the end of the body take no space.
        String[] splittedData = data.split("\n");
        for (String dataToPrint : splittedData) {
            dataToPrint = Utils.removeDiacritics(dataToPrint);
            pdfWriter.addText(x, y, fontSize, dataToPrint);
            y -= fontSize;
            // A new page starts once y falls below one line height: with font size 10, lines print
            // at 780, 770 and so on down to 10, which is 78 lines per page.
            if (y < fontSize) {
                pdfWriter.newPage();
                y = Y0;
            }
        }
    }

    public void createFile(String fileName, String body, boolean isEetUtf8, byte[] imgData, int size, int fontSize) {
        try {

            this.fontSize = fontSize;
            x = X0;
            y = Y0;

            // Every text call uses the built-in Courier font with WinAnsiEncoding.
            PDFWriter pdfWriter = new PDFWriter(595, 842);
            pdfWriter.setFont("Type1", "Courier", "WinAnsiEncoding");

            // The image is skipped for null or empty data.
            if (imgData != null && imgData.length > 0) {
                addImage(pdfWriter, imgData, size);
            }

            addText(pdfWriter, body, isEetUtf8, fontSize);

            outputToFile(fileName, pdfWriter.asString(), "Cp1250");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void createFile(String fileName, List<Object> list, boolean isEetUtf8, int size, int fontSize) {
        try {

            this.fontSize = fontSize;
            x = X0;
            y = Y0;

            PDFWriter pdfWriter = new PDFWriter(595, 842);
            pdfWriter.setFont("Type1", "Courier", "WinAnsiEncoding");

            // Items are drawn in list order: byte arrays as images, strings starting with "QR: "
            // as a QR code of the rest, and other strings as text.
            for (Object objToPrint: list) {
                if (objToPrint instanceof byte[]) {
                    byte[] imgData = (byte[])objToPrint;
                    addImage(pdfWriter, imgData, size);
                } else if (objToPrint instanceof String) {
                    String data = (String)objToPrint;
                    if (data.startsWith("QR: ")) {
                        String qrData = data.substring(4);
                        addQr(pdfWriter, qrData, size);
                    } else {
                        addText(pdfWriter, data, isEetUtf8, fontSize);
                    }
                } else {
                    // The exception is caught below before outputToFile runs, so an unsupported
                    // item means no file is written.
                    throw new Exception("Nepodporovany format dat pro PDF...");
                }
            }
            outputToFile(fileName, pdfWriter.asString(), "Cp1250");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void outputToFile(String fileName, String pdfAsString, String charsetName) {
        try {
            File f = new File(fileName);
            // createNewFile does nothing if the file exists, and FileOutputStream then overwrites
            // it. An IOException from close is caught by the outer handler.
            f.createNewFile();
            FileOutputStream fo = null;
            try {
                fo = new FileOutputStream(f);
                fo.write(pdfAsString.getBytes(charsetName));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (fo != null) {
                    fo.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
