/*
 * Renders receipt content into a PDF file with iText. Each public createFile opens a Document
 * bound to a PdfWriter on a file stream, sets title and creator metadata, adds content, then
 * closes the document. The first createFile takes a mixed list of images, QR payloads and text.
 * The second takes one optional logo plus one text block. The private helpers add one element each
 * and share the same scale table and font settings.
 */
package cz.calnora;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.BarcodeQRCode;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Class zajistující přípravu souboru PDF.
 */
public class PdfCreator {

    /**
     * Scales the image by paper width, so a larger width gives a larger image: width 48 gives 61
     * percent of natural size, and any width other than the five listed leaves the image at full
     * size.
     */
    private void addImage(Document document, byte[] imageData, int paper) throws DocumentException, IOException {

        Image image = Image.getInstance(imageData);

        image.setAlignment(Image.LEFT);

        // měřítko obrázku podle šířky papíru
        switch (paper) {

            case 32:
                image.scalePercent(42f);
                break;

            case 42:
                image.scalePercent(53f);
                break;

            case 48:
                image.scalePercent(61f);
                break;

            case 64:
                image.scalePercent(80f);
                break;

            case 72:
                image.scalePercent(92f);
                break;
        }

        document.add(image);
    }
    private void addQr(Document document, String qr, int paper) throws DocumentException {

        // The 1000 by 1000 values only set the requested barcode size; the next line fixes the
        // placed image at 100 by 100 points whatever the paper width.
        BarcodeQRCode qrCode = new BarcodeQRCode(qr, 1000, 1000, null);
        Image qrCodeImage = qrCode.getImage();
        qrCodeImage.scaleAbsolute(100, 100);
        document.add(qrCodeImage);
    }

    private void addText(Document document, String text, boolean useEscText) throws DocumentException, IOException {

        // The third argument of createFont is iText's embed flag, so useEscText decides whether
        // the font file is embedded in the PDF; the path is resolved against the working
        // directory.
        BaseFont baseFont = BaseFont.createFont("assets/cour.ttf", "Cp1250", useEscText);
        Font font = new Font(baseFont, 8, Font.BOLD);
        Paragraph paraghraph = new Paragraph(text, font);
        document.add(paraghraph);
    }

    /**
     * Items are added in list order: byte arrays become images, strings starting with "QR: "
     * become QR codes, and other strings become bold 8 point text.
     */
    public void createFile(String strPathToFile, List<Object> listToPrint, boolean useEscText, int paperWidth) {

        try (FileOutputStream fos = new FileOutputStream(strPathToFile)) {
            Document doc = new Document();
            PdfWriter.getInstance(doc, fos);
            doc.open();

            doc.addTitle("eKasa");
            doc.addCreator( "eKasa / pos-distributor.example" );

            for(Object obj: listToPrint) {
                if (obj instanceof byte[]) {
                    this.addImage(doc, (byte[]) obj, paperWidth);
                } else {
                    if (obj instanceof String) {
                        String strValue = (String) obj;
                        if (strValue.startsWith("QR: ")) {
                            // Drops the four-character prefix, so "QR: ABC" encodes "ABC".
                            this.addQr(doc, strValue.substring(4), paperWidth);
                        } else {
                            this.addText(doc, strValue, useEscText);
                        }
                    } else {
                        // Any other type ends the loop, so later elements are not added and
                        // doc.close is skipped before the catch below runs.
                        throw new Exception("Nepodporovanz format dat pro PDF...");
                    }
                }
            }

            doc.close();
        } catch(Exception exc) {
            exc.printStackTrace();
        }
    }

    public void createFile(String strPathToFile, String strTextToWrite, boolean useEscText, byte[] imageData, int paperWidth) {

        try (FileOutputStream fos = new FileOutputStream(strPathToFile)) {
            Document doc = new Document();
            PdfWriter.getInstance(doc, fos);
            doc.open();

            doc.addTitle("EET");
            doc.addCreator( "EET Pokladna - pos-vendor.example" );

            // Null or empty image data skips the logo, so only the text block is written.
            if (imageData != null && imageData.length > 0) {
                Image image = Image.getInstance(imageData);
                // zarovnat vlevo
                image.setAlignment(Image.LEFT);

                // Uses the same width-to-scale table as addImage.
                switch (paperWidth) {

                    case 32:
                        image.scalePercent(42f);
                        break;

                    case 42:
                        image.scalePercent(53f);
                        break;

                    case 48:
                        image.scalePercent(61f);
                        break;

                    case 64:
                        image.scalePercent(80f);
                        break;

                    case 72:
                        image.scalePercent(92f);
                        break;
                }

                doc.add(image);
            }

            BaseFont bf = BaseFont.createFont("assets/cour.ttf", "Cp1250", useEscText);
            Font font = new Font(bf, 8, Font.BOLD);
            Paragraph p = new Paragraph(strTextToWrite, font);
            doc.add(p);
            doc.close();
        } catch(Exception exc) {
            exc.printStackTrace();
        }
    }
}
