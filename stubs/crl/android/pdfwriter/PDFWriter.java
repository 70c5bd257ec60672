// Stand-in for the small PDF library crl.android.pdfwriter (not served by any reachable
// registry): PDFWriter builds a real PDF 1.4 document. Coordinates are PDF points from the lower
// left corner. Text uses the Type1 standard font given to setFont (one font for the whole
// document, resource /F1); characters outside ASCII are written as octal escapes in
// windows-1252, the WinAnsiEncoding table. Images become RGB XObjects, Flate-compressed and
// ASCII-hex encoded. asString() is therefore pure ASCII, so its bytes are the same in any
// ASCII-compatible charset a caller writes it with.
package crl.android.pdfwriter;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;

public class PDFWriter {

    private final int pageWidth;
    private final int pageHeight;
    private String font;
    private final List<StringBuilder> pageContents = new ArrayList<>();
    private final List<List<String>> pageImages = new ArrayList<>();

    public PDFWriter(int pageWidth, int pageHeight) {
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        newPage();
    }

    public void newPage() {
        pageContents.add(new StringBuilder());
        pageImages.add(new ArrayList<String>());
    }

    public void setFont(String subType, String baseFont, String encoding) {
        font = "<< /Type /Font /Subtype /" + subType + " /BaseFont /" + baseFont + " /Encoding /" + encoding + " >>";
    }

    public void addText(int leftPosition, int bottomPosition, int fontSize, String text) {
        currentContent().append("BT /F1 ").append(fontSize).append(" Tf ").append(leftPosition).append(' ')
                .append(bottomPosition).append(" Td (").append(escape(text)).append(") Tj ET\n");
    }

    public void addImage(int leftPosition, int bottomPosition, int width, int height, Bitmap bitmap) {
        List<String> images = pageImages.get(pageImages.size() - 1);
        images.add(imageObject(bitmap));
        currentContent().append("q ").append(width).append(" 0 0 ").append(height).append(' ').append(leftPosition)
                .append(' ').append(bottomPosition).append(" cm /Im").append(images.size()).append(" Do Q\n");
    }

    public String asString() {
        List<String> objects = new ArrayList<>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add(null); // the page tree, filled in below
        if (font != null) {
            objects.add(font);
        }
        StringBuilder kids = new StringBuilder();
        for (int p = 0; p < pageContents.size(); p++) {
            int pageNumber = objects.size() + 1;
            List<String> images = pageImages.get(p);
            StringBuilder resources = new StringBuilder("<<");
            if (font != null) {
                resources.append(" /Font << /F1 3 0 R >>");
            }
            if (!images.isEmpty()) {
                resources.append(" /XObject <<");
                for (int i = 0; i < images.size(); i++) {
                    resources.append(" /Im").append(i + 1).append(' ').append(pageNumber + 2 + i).append(" 0 R");
                }
                resources.append(" >>");
            }
            resources.append(" >>");
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + pageWidth + " " + pageHeight + "] /Resources "
                    + resources + " /Contents " + (pageNumber + 1) + " 0 R >>");
            String content = pageContents.get(p).toString();
            objects.add("<< /Length " + content.length() + " >>\nstream\n" + content + "endstream");
            objects.addAll(images);
            kids.append(pageNumber).append(" 0 R ");
        }
        objects.set(1, "<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + pageContents.size() + " >>");

        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.size()];
        for (int i = 0; i < objects.size(); i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString();
    }

    private StringBuilder currentContent() {
        return pageContents.get(pageContents.size() - 1);
    }

    private static String escape(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '(' || c == ')' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c >= 32 && c < 127) {
                sb.append(c);
            } else {
                byte b = String.valueOf(c).getBytes(Charset.forName("windows-1252"))[0];
                sb.append(String.format("\\%03o", b & 0xFF));
            }
        }
        return sb.toString();
    }

    /**
     * Transparent pixels are laid over white.
     */
    private static String imageObject(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] rgb = new byte[w * h * 3];
        for (int i = 0; i < pixels.length; i++) {
            int a = pixels[i] >>> 24;
            for (int c = 0; c < 3; c++) {
                int v = (pixels[i] >> (16 - 8 * c)) & 0xFF;
                rgb[i * 3 + c] = (byte) ((v * a + 255 * (255 - a)) / 255);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(rgb);
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            compressed.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        StringBuilder hex = new StringBuilder();
        byte[] data = compressed.toByteArray();
        for (int i = 0; i < data.length; i++) {
            hex.append(Character.forDigit((data[i] >> 4) & 0xF, 16)).append(Character.forDigit(data[i] & 0xF, 16));
            if (i % 40 == 39) {
                hex.append('\n');
            }
        }
        hex.append(">\n");
        return "<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter [/ASCIIHexDecode /FlateDecode] /Length "
                + hex.length() + " >>\nstream\n" + hex + "endstream";
    }
}
