/*
 * Builds the printable text of a receipt from a DataMessage and layout settings, for a printer
 * with a fixed number of characters per row. createPrintObjects appends sections to one
 * StringBuffer in order: type banner, header and seller data, then either a cash-register location
 * block that ends the receipt early or the item table, total, notes and VAT summary, followed by
 * identifiers, QR text and footer. The buffer is flushed into the result list when the QR code
 * must stand alone, so the list holds the text before the QR string, the "QR: " string itself, and
 * the text after it. Small static helpers pad, centre, draw rules and wrap text,
 * modifyInvalidReceipt marks invalid receipts after the list is built, and toString flattens a
 * list for display.
 */
package sk.meldelor.ekasa.datamessages;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ReceiptCreator {
    /**
     * Returns a new list, and every element this method adds is a String. isCopy appends " -
     * KÓPIA" to the banner and leaves out the UID, OKP, PKP and QR sections. A cardPayment of 1
     * prints the card note, and any non-zero value adds a blank line after the payment notes.
     * charsPerRow drives every width calculation, and the layout switches at 32 and 42 characters.
     */
    public List<Object> createPrintObjects(DataMessage dataMessage, String sellerName,
                                           String commercialName, String cashRegisterType,
                                           int cardPayment, String paymentNotes, int charsPerRow,
                                           boolean isCopy, String header, String footer) {
        List<Object> printObjects = new ArrayList<>();
        StringBuffer sb = new StringBuffer();

        String copyNotes = isCopy ? " - KÓPIA" : "";
        // A non-empty icDph marks a VAT payer, which adds the IČ DPH line, the VAT letter column
        // on items and the rate breakdown.
        boolean vatPayer = dataMessage.icDph != null && !dataMessage.icDph.isEmpty();

        // A normal receipt (PD) gets a banner only when it is printed as a copy, the other listed
        // types always get one, and an unlisted type gets none.
        if ("PD".equals(dataMessage.receiptType) && isCopy) {
            appendCentered(sb, "POKLADNIČNÝ DOKLAD" + copyNotes, charsPerRow);
            appendLine(sb, charsPerRow);
        }
        if ("ND".equals(dataMessage.receiptType)) {
            appendCentered(sb, "NEPLATNÝ DOKLAD" + copyNotes, charsPerRow);
            appendLine(sb, charsPerRow);
        }
        if ("VK".equals(dataMessage.receiptType)) {
            appendCentered(sb, "VKLAD" + copyNotes, charsPerRow);
            appendLine(sb, charsPerRow);
        }
        if ("VY".equals(dataMessage.receiptType)) {
            appendCentered(sb, "VÝBER" + copyNotes, charsPerRow);
            appendLine(sb, charsPerRow);
        }
        if ("UF".equals(dataMessage.receiptType)) {
            appendCentered(sb, "ÚHRADA FAKTURY" + copyNotes, charsPerRow);
            appendLine(sb, charsPerRow);
        }
        if ("VJ".equals(dataMessage.receiptType)) {
            appendCentered(sb, "VÝDAJKA" + copyNotes, charsPerRow);
            appendLine(sb, charsPerRow);
        }
        // A missing or empty uuid means the receipt has no online registration. The same test
        // later decides whether the PKP code is printed, and VJ documents are excluded from both.
        if ((dataMessage.uuid == null || dataMessage.uuid.isEmpty()) && !"VJ".equals(dataMessage.receiptType)) {
            appendCentered(sb, "OFF-LINE DOKLAD", charsPerRow);
            appendLine(sb, charsPerRow);
        }

        if (header != null && !header.isEmpty()) {
            appendCentered(sb, header, charsPerRow);
            sb.append("\n");
        }
        if (sellerName != null && !sellerName.isEmpty()) {
            appendCentered(sb, sellerName, charsPerRow);
            sb.append("\n");
        }
        if (commercialName != null && !commercialName.isEmpty()) {
            sb.append("Prevádzka:\n");
            appendCentered(sb, commercialName, charsPerRow);
            sb.append("\n");
        }
        // Rows narrower than 42 characters cannot hold the label and value together, so the value
        // moves to an indented second line.
        if ("PORTABLE".equals(cashRegisterType)) {
            if (charsPerRow < 42) {
                sb.append("Predajné miesto:\n             Prenosná pokladnica\n\n");
            } else {
                sb.append("Predajné miesto: Prenosná pokladnica\n\n");
            }
        }

        String receiptNumber = dataMessage.receiptNumber;
        String issueDateTimeStr = MessageUtils.getNormalizedDatetimeAsString(dataMessage.createDate);
        // VJ documents have no receipt number line, but they still print date, register and tax
        // ids.
        if (!"VJ".equals(dataMessage.receiptType)) {
            sb.append("Doklad číslo ");
            sb.append(receiptNumber);
            sb.append("\n");
        }
        sb.append("Dátum a čas  ");
        sb.append(issueDateTimeStr);
        sb.append("\n");
        sb.append("Pokladnica   ");
        sb.append(dataMessage.cashRegisterCode);
        sb.append("\n");
        if (dataMessage.ico != null) {
            sb.append("IČO          ");
            sb.append(dataMessage.ico);
            sb.append("\n");
        }
        sb.append("DIČ          ");
        sb.append(dataMessage.dic);
        sb.append("\n");
        if (vatPayer) {
            sb.append("IČ DPH       ");
            sb.append(dataMessage.icDph);
            sb.append("\n");
        }
        if ("UF".equals(dataMessage.receiptType)) {
            sb.append("Faktúra      ");
            sb.append(dataMessage.invoiceNumber);
            sb.append("\n");
        }
        // The paragon issue date is printed indented to the value column under the paragon number,
        // and only when a paragon number is present.
        if (dataMessage.paragonNumber != null) {
            sb.append("Paragon      ");
            sb.append(dataMessage.paragonNumber);
            sb.append("\n");

            if (dataMessage.issueDate != null && !dataMessage.issueDate.isEmpty()) {
                String receiptIssueDateTimeStr = MessageUtils.getNormalizedDatetimeAsString(dataMessage.issueDate);

                sb.append("             ");
                sb.append(receiptIssueDateTimeStr);
                sb.append("\n");
            }
        }
        if (dataMessage.getCustomerId() != null) {
            sb.append("Kupujúci     ");
            sb.append(dataMessage.customerId);
            sb.append("\n");
        }

        // If any of municipality, axisX or locationOther is set, the method uses a location-only
        // layout. The street name is printed only inside this block, and axisY is printed beside
        // axisX. After the footer the method returns without the item table, total, identifiers or
        // QR text.
        if (dataMessage.municipality != null || dataMessage.axisX != null || dataMessage.locationOther != null) {
            appendLine(sb, charsPerRow);
            appendCentered(sb, "Poloha pokladnice", charsPerRow);
            appendLine(sb, charsPerRow);

            if (dataMessage.municipality != null) {
                sb.append("Obec         ");
                sb.append(dataMessage.municipality);
                sb.append("\n");
            }
            if (dataMessage.streetName != null) {
                sb.append("Ulica        ");
                sb.append(dataMessage.streetName);
                sb.append("\n");
            }
            if (dataMessage.axisX != null) {
                sb.append("GPS          ");
                sb.append(dataMessage.axisX);
                sb.append(" ");
                sb.append(dataMessage.axisY);
                sb.append("\n");
            }
            if (dataMessage.locationOther != null) {
                sb.append("Umístenie    ");

                sb.append(dataMessage.locationOther);
                sb.append("\n\n\n");
            }

            if (footer != null && !footer.isEmpty()) {
                appendCentered(sb, footer, charsPerRow);
                sb.append("\n");
            }
            printObjects.add(sb.toString());

            // Invalid receipts are marked here as well, because this branch returns before the
            // marking at the end of the method.
            if ("ND".equals(dataMessage.receiptType)) {
                modifyInvalidReceipt(printObjects, charsPerRow);
            }

            return printObjects;
        }

        // appliedPayment records that a VP item was seen. itemsWithVat flags which rate rows the
        // VAT summary prints: index 0 for A, 1 for B and 3 for C. noteProxies starts from the
        // payment notes and collects unused voucher lines, so both print after the total.
        boolean appliedPayment = false;
        boolean itemsWithVat[] = new boolean[]{false, false, false, false};
        String noteProxies = paymentNotes != null ? paymentNotes : "";
        if ("PD".equals(dataMessage.receiptType) || "ND".equals(dataMessage.receiptType) || "VJ".equals(dataMessage.receiptType)) {
            appendLine(sb, charsPerRow);
            sb.append("Názov");
            // The column titles are right-aligned by padding after "Názov" with charsPerRow - 30
            // spaces. At 32 characters that is 2 spaces, and a negative count adds none. Rows
            // under 42 characters show only a price title, because their quantities go on a
            // separate line.
            appendSpaces(sb, charsPerRow - 30);
            if (charsPerRow < 42) {
                if (vatPayer) {
                    sb.append("                   Cena  \n");
                } else {
                    sb.append("                     Cena\n");
                }
            } else {
                if (vatPayer) {
                    sb.append("Kusov     Cena   Celkom  \n");
                } else {
                    sb.append("  Kusov     Cena   Celkom\n");
                }
            }
            appendLine(sb, charsPerRow);

            for (ReceiptItem item : dataMessage.items) {
                StringBuffer sb1 = new StringBuffer();
                // "##" inside an item name marks where the name breaks onto a new line.
                String name = item.name.replace("##", "\n");
                double quantity = item.getQuantity();
                // price holds the line total, so dividing it by a non-zero quantity gives the unit
                // price, rounded to cents, and the line amount is then recomputed from that unit
                // price. For example, price 5.00 and quantity 2 give a unit price of 2.50 and an
                // amount of 5.00. With a zero quantity, price itself is used as the unit price.
                double priceWithoutVat = quantity != 0 ? item.getPrice() / quantity : item.getPrice();
                priceWithoutVat = MessageUtils.round(priceWithoutVat, 2);
                String priceWithVatStr = MessageUtils.formatNumber(MessageUtils.multiply(quantity, priceWithoutVat, 2), 2);
                String quantityStr = MessageUtils.formatNumber(quantity, 3);
                // Whole quantities drop their three zero decimals, so "2,000" prints as "2". Both
                // separators are checked because formatNumber decides which one appears.
                if (quantityStr.endsWith(",000") || quantityStr.endsWith(".000")) {
                    quantityStr = quantityStr.substring(0, quantityStr.length() - 4);
                }
                // Any rate equal to neither the basic nor the reduced rate falls under letter C.
                String vatLetter = item.vatRate == DataMessage.vatRateBasic ? "A" : item.vatRate == DataMessage.vatRateReduced ? "B" : "C";

                if ("VP".equals(item.itemType)) {
                    appliedPayment = true;
                }
                if (vatPayer) {
                    if (item.vatRate == DataMessage.vatRateBasic) {
                        itemsWithVat[0] = true;
                    } else if (item.vatRate == DataMessage.vatRateReduced) {
                        itemsWithVat[1] = true;
                    } else {
                        itemsWithVat[3] = true;
                    }
                }

                // An unused voucher amount is not listed among the items. It is right-aligned into
                // noteProxies and printed below the total.
                if (name.equals("Nevyužitá suma poukazu")) {
                    if (vatPayer) {
                        noteProxies += String.format("%s %" + (charsPerRow - 25) + "s %s\n", name, priceWithVatStr, vatLetter);
                    } else {
                        noteProxies += String.format("%s %" + (charsPerRow - 23) + "s\n", name, priceWithVatStr);
                    }
                    continue;
                }

                if (item.referenceReceiptId == null || item.referenceReceiptId.isEmpty()) {
                    sb1.append(name);
                } else {
                    sb1.append(name);
                    sb1.append(" (ref ");
                    sb1.append(item.referenceReceiptId);
                    sb1.append(")");
                }
                // appendLongText wraps the name at charsPerRow and returns how many characters sit
                // on its last line, which decides whether the numbers fit beside it.
                int rrc = appendLongText(sb, sb1.toString(), charsPerRow);
                // At exactly 32 characters the numbers always go on their own line with fixed
                // column widths. Other widths try to place them right-aligned after the name.
                if (charsPerRow == 32) {
                    sb.append("\n");
                    if (vatPayer) {
                        sb.append(String.format(Locale.getDefault(), "%7s x %8.2f %11s %s", quantityStr, priceWithoutVat, priceWithVatStr, vatLetter));
                    } else {
                        sb.append(String.format(Locale.getDefault(), "%7s x %8.2f %13s", quantityStr, priceWithoutVat, priceWithVatStr));
                    }
                } else {
                    String fstr;
                    if (vatPayer) {
                        fstr = String.format(Locale.getDefault(), "%s %8.2f %8s %s", quantityStr, priceWithoutVat, priceWithVatStr, vatLetter);
                    } else {
                        fstr = String.format(Locale.getDefault(), "%s %8.2f %8s", quantityStr, priceWithoutVat, priceWithVatStr);
                    }

                    // Example at 42 characters: a 20-character name leaves 22 columns, so a
                    // 20-character number string gets 2 leading spaces on the same line. A string
                    // of 22 characters or more moves to a new line and is right-aligned across the
                    // full width.
                    int ndChars = charsPerRow - rrc;
                    if (ndChars > fstr.length()) {
                        appendSpaces(sb, ndChars - fstr.length());
                        sb.append(fstr);
                    } else {
                        sb.append("\n");
                        appendSpaces(sb, charsPerRow - fstr.length());
                        sb.append(fstr);
                    }
                }
                sb.append("\n");
            }
        }

        appendLine(sb, charsPerRow);
        // The amount comes from dataMessage.amount rounded to cents, not from a sum of the printed
        // item lines.
        double priceSum = MessageUtils.round(dataMessage.amount, 2);
        String fstr;
        if (vatPayer) {
            fstr = String.format(Locale.getDefault(), "EUR CELKOM %8.2f  \n", priceSum);
        } else {
            fstr = String.format(Locale.getDefault(), "EUR CELKOM %8.2f\n", priceSum);
        }

        // fstr ends with "\n", so the extra 1 offsets that character and the visible text ends
        // exactly at the right edge. The VAT-payer version carries two trailing spaces to line up
        // with the letter column.
        appendSpaces(sb, charsPerRow - fstr.length() + 1);
        sb.append(fstr);
        appendLine(sb, charsPerRow);

        if (appliedPayment) {
            sb.append("Úhrada poukazom.\n");
        }
        if (cardPayment == 1) {
            sb.append("Platba kartou.\n");
        }
        if (appliedPayment || cardPayment != 0) {
            sb.append("\n");
        }
        // noteProxies starts non-null and is only appended to. It is followed by one blank line,
        // and its own trailing newline counts toward that when present.
        if (noteProxies != null && !noteProxies.isEmpty()) {
            appendLongText(sb, noteProxies, charsPerRow);
            sb.append(noteProxies.endsWith("\n") ? "\n" : "\n\n");
        }
        if ("PD".equals(dataMessage.receiptType) || "ND".equals(dataMessage.receiptType) || "VJ".equals(dataMessage.receiptType)) {
            if (vatPayer) {
                sb.append("Sadzba   Základ      DPH");
                sb.append("\n");

                double priceWithoutVatA = MessageUtils.round(dataMessage.taxBaseBasic, 2);
                double priceWithoutVatB = MessageUtils.round(dataMessage.taxBaseReduced, 2);
                double vatA = MessageUtils.round(dataMessage.basicVatAmount, 2);
                double vatB = MessageUtils.round(dataMessage.reducedVatAmount, 2);
                // The C base is whatever remains of the total after the A and B bases and their
                // VAT, and its VAT is zero. For a 12.00 total with A at 5.00 + 1.00 and B at 4.00
                // + 0.40, C is 1.60.
                double priceWithoutVatC = MessageUtils.round(priceSum - priceWithoutVatA - vatA - priceWithoutVatB - vatB, 2);
                double vatC = 0.0;

                if (itemsWithVat[0]) {
                    sb.append(String.format(Locale.getDefault(), "A  %2.0f%% %8.2f %8.2f\n", DataMessage.vatRateBasic, priceWithoutVatA, vatA));
                }
                if (itemsWithVat[1]) {
                    sb.append(String.format(Locale.getDefault(), "B  %2.0f%% %8.2f %8.2f\n", DataMessage.vatRateReduced, priceWithoutVatB, vatB));
                }
                if (itemsWithVat[3]) {
                    sb.append(String.format(Locale.getDefault(), "C  %2.0f%% %8.2f %8.2f\n", 0.0, priceWithoutVatC, vatC));
                }
                sb.append(String.format(Locale.getDefault(), "Celkom DPH      %8.2f\n", vatA + vatB));
                sb.append(String.format(Locale.getDefault(), "Celkom bez DPH  %8.2f\n", priceWithoutVatA + priceWithoutVatB + priceWithoutVatC));

            } else {
                sb.append("Nie sme platcami DPH.\n");
            }

            sb.append("\n");
        }

        if (!isCopy) {
            // On narrow rows the UID is split after 28 characters and the OKP after 27, and the
            // rest is indented four spaces. Values at or below those lengths are not printed at
            // all. The UID prints whole from 42 characters, while the OKP prints whole only above
            // 42.
            if (dataMessage.uuid != null && dataMessage.uuid.length() > 28) {
                sb.append("UID ");
                if (charsPerRow >= 42) {
                    sb.append(dataMessage.uuid);
                } else {
                    sb.append(dataMessage.uuid.substring(0, 28));
                    sb.append("\n");
                    sb.append("    ");
                    sb.append(dataMessage.uuid.substring(28));
                }
                sb.append("\n");
            }
        }
        if (!isCopy) {
            if (dataMessage.okp != null && dataMessage.okp.length() > 27) {
                sb.append("OKP ");
                if (charsPerRow > 42) {
                    sb.append(dataMessage.okp);
                } else {
                    sb.append(dataMessage.okp.substring(0, 27));
                    sb.append("\n");
                    sb.append("    ");
                    sb.append(dataMessage.okp.substring(27));
                }
                sb.append("\n");
            }
        }
        if (!isCopy) {
            // PKP is printed, wrapped to the row width, only for receipts without a uuid, matching
            // the OFF-LINE banner condition.
            if ((dataMessage.uuid == null || dataMessage.uuid.isEmpty()) && !"VJ".equals(dataMessage.receiptType)) {
                appendLongText(sb, "PKP " + dataMessage.pkp, charsPerRow);
                sb.append("\n");
            }
        }

        if (!isCopy) {
            // The QR text gets its own print object between the preceding text and the
            // verification note. toString recognises it by the "QR: " prefix. VK, VY and VJ
            // documents have no QR section.
            if (!"VK".equals(dataMessage.receiptType) && !"VY".equals(dataMessage.receiptType) && !"VJ".equals(dataMessage.receiptType)) {
                sb.append("\n");
                printObjects.add(sb.toString());
                sb.setLength(0);

                String qrCode = dataMessage.createQrCode();
                appendLongText(sb, "QR: " + qrCode, charsPerRow);
                printObjects.add(sb.toString());
                sb.setLength(0);

                sb.append("\n");
                appendCentered(sb, "OVERTE DOKLAD POMOCOU QR KÓDU", charsPerRow);
            }
        }

        // A VJ document ends with a signature line and a note. Instead of printing the footer,
        // getFeeds copies only the footer's trailing line feeds here.
        if ("VJ".equals(dataMessage.receiptType)) {
            sb.append("\n\nPrevzal: .......................\n");
            sb.append("\nNie je daňový doklad.\nBude vystavená faktúra.");
            sb.append(getFeeds(footer));
            sb.append("\n");
        }

        if (footer != null && !footer.isEmpty() && !"VJ".equals(dataMessage.receiptType)) {
            appendCentered(sb, footer, charsPerRow);
            sb.append("\n");
        }

        printObjects.add(sb.toString());

        if ("ND".equals(dataMessage.receiptType)) {
            modifyInvalidReceipt(printObjects, charsPerRow);
        }

        return printObjects;
    }

    /*
     * Upravi neplatny doklad tak, ze na kazdych dve riadky vstiekne riadok s "NEPLATNY DOKLAD"
     */
    private void modifyInvalidReceipt(List<Object> printObjects, int charsPerRow) {
        StringBuffer sb = new StringBuffer();
        int lineCount;

        appendCentered(sb, "--- NEPLATNÝ DOKLAD ---", charsPerRow);
        String headerLine = sb.toString();
        // The banner is built once and centred. The line count restarts for each print object, so
        // within each string the banner follows the 2nd, 4th and later newlines. Non-String
        // entries are left unchanged.
        for (int textIndex = 0; textIndex < printObjects.size(); ++textIndex) {
            Object o = printObjects.get(textIndex);

            if (o instanceof String) {
                String txt = (String) o;
                int ndIndex;

                sb.setLength(0);
                lineCount = 0;
                for (ndIndex = 0; ndIndex < txt.length(); ++ndIndex) {
                    char ch = txt.charAt(ndIndex);
                    sb.append(ch);
                    if (ch == '\n') {
                        if (lineCount % 2 == 1) {
                            sb.append(headerLine);
                            // Three extra line feeds are added only when a banner follows the
                            // final newline of the last object.
                            if (ndIndex == txt.length() - 1 && textIndex == printObjects.size() - 1)
                                sb.append("\n\n\n");
                        }
                        ++lineCount;
                    }
                }
                printObjects.set(textIndex, sb.toString());
            }
        }
    }

    /**
     * Returns the trailing run of characters at or below a space in s. For example, "Thanks\n\n"
     * gives "\n\n", and null or empty gives "". The loop stops at index 1, so the first character
     * is never part of the result.
     */
    private String getFeeds(String s) {
        final char space = ' ';

        if (s == null) s = "";
        int i = s.length();
        while (i > 1 && s.charAt(i - 1) <= space) i--;

        return s.substring(i);
    }

    /**
     * rremain counts characters on the current output line, and an embedded newline resets it to
     * 0. When the count already equals width, a newline is inserted before the next character. For
     * width 32 and a 40-character text, a break goes before the 33rd character and 8 is returned.
     * Empty text appends nothing and returns 0.
     */
    private int appendLongText(StringBuffer sb, String longText, int width) {
        int rremain = 0;
        for (int i = 0; i < longText.length(); ++i) {
            char ch = longText.charAt(i);
            if (ch == '\n') {
                rremain = 0;
            } else {
                if (rremain == width) {
                    rremain = 1;
                    sb.append('\n');
                } else {
                    rremain += 1;
                }
            }
            sb.append(ch);
        }

        return rremain;
    }

    private static void appendSpaces(StringBuffer sb, int spaces) {
        for (int i = 0; i < spaces; ++i) sb.append(' ');
    }

    private static void appendRight(StringBuffer sb, int width, String str) {
        // A string longer than width gets no padding, because the loop in appendSpaces does not
        // run for a negative count.
        appendSpaces(sb, width - str.length());

        sb.append(str);
        sb.append("\n");
    }

    /**
     * Each newline-separated part is right-aligned in a field of its own length plus half the
     * spare width, which leaves (width - length) / 2 leading spaces. At width 32, "VKLAD" gets 13.
     * A part longer than width prints unpadded, every part ends with a newline, and split with -1
     * keeps empty parts.
     */
    private static void appendCentered(StringBuffer sb, String text, int width) {
        for (String line : text.split("\\n", -1)) {
            int padSize = width - line.length();
            int padStart = line.length() + padSize / 2;
            String fstr = "%" + padStart + "s\n";

            sb.append(String.format(fstr, line));
        }
    }

    private static void appendLine(StringBuffer sb, int width) {
        for (int i = 0; i < width; ++i) sb.append('-');
        sb.append("\n");
    }

    /**
     * Flattens print objects into one string for display. A Bitmap becomes a placeholder line, the
     * QR string gets a trailing newline because it has none of its own, and other strings are
     * joined as they are.
     */
    public String toString(List<Object> po) {
        String str = "";
        for (Object o : po) {
            if (o instanceof Bitmap) {
                str += "[Bitmap]\n";
                continue;
            }
            String txt = (String) o;
            if (txt.startsWith("QR: ")) {
                str += o + "\n";
                continue;
            }
            str += txt;
        }

        return str;
    }
}
