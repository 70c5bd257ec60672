/*
 * Builds a two-item receipt text with ReceiptHelper, writes it to a PDF with PdfCreatorFree, and
 * reads the file back to check three things: the header, the trailer, and that each receipt line
 * appears in order as a text-show string. The local servers are started and serverHost is pointed
 * at them before ActivityMain's first start stores the default settings.
 */
package cz.calnora;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import cz.calnora.eet.babisjevul.ActivityMain;
import cz.calnora.eet.babisjevul.Configuration;
import cz.calnora.eet.babisjevul.Item;
import cz.calnora.eet.babisjevul.Receipt;
import cz.calnora.eet.babisjevul.ReceiptHelper;
import servers.StandInServers;

/** A receipt's text, as the app prints it, saved as PDF (as EetSenderTask does for mail and print). */
@RunWith(RobolectricTestRunner.class)
public class PdfCreatorFreeTest {

    @After
    public void stopServers() {
        StandInServers.stop();
    }

    @Test
    public void pdfHoldsReceiptLines() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        int port = StandInServers.start(0);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("serverHost", "http://127.0.0.1:" + port).apply();
        // the first start stores the default settings (line length, shop name, footer...)
        Robolectric.buildActivity(ActivityMain.class).setup();

        List<Item> items = new ArrayList<>();
        // The parentheses and diacritics in this name exercise both the escaping and the diacritic
        // removal in the PDF text.
        items.add(new Item("Rohlík (celozrnný)", 3, 2.5, 0));
        items.add(new Item("Káva", 1, 45, 0));
        Receipt receipt = new Receipt();
        receipt.setItems(items);
        receipt.setNumber("12");
        receipt.setDatetime(1700000000000L);
        // The sum is 3 × 2.5 + 1 × 45 = 52.5.
        receipt.setSum(52.5);
        String text = ReceiptHelper.getReceiptPrintByConfig(context, receipt);
        assertTrue(text, text.contains("Rohlík (celozrnný)"));

        File file = new File(context.getCacheDir(), "uctenka.pdf");
        // Line length and font size come from the settings stored by ActivityMain.
        new PdfCreatorFree().createFile(file.getPath(), text, false, null,
                Configuration.getLineLength(context), Configuration.getPdfFontSize(context));

        // US-ASCII decoding is enough, because every string searched for is ASCII once diacritics
        // are removed.
        String pdf = new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII);
        assertTrue(pdf.startsWith("%PDF-"));
        assertTrue(pdf.trim().endsWith("%%EOF"));
        // every line of the receipt, without diacritics, is a text string of the page, in order
        int from = 0;
        for (String line : text.split("\n")) {
            // The backslash is escaped before the parentheses; otherwise the backslashes added for
            // "(" and ")" would be doubled again.
            String shown = "(" + Utils.removeDiacritics(line).replace("\\", "\\\\")
                    .replace("(", "\\(").replace(")", "\\)") + ") Tj";
            // Searching from the end of the previous hit makes the order of the lines part of the
            // check.
            int at = pdf.indexOf(shown, from);
            assertTrue("missing in PDF: " + shown, at >= 0);
            from = at + shown.length();
        }
        // For example, "Rohlík (celozrnný)" must appear as "(Rohlik \(celozrnny\)".
        assertTrue(pdf.contains("(Rohlik \\(celozrnny\\)"));
    }
}
