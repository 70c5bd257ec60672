/*
 * Builds one byte stream of printer commands for a receipt and passes it to whichever outputs are
 * configured. print turns the optional logo and footer bitmaps, the receipt text and the feed text
 * into byte arrays, using the helpers here and PrinterCommand. It joins them in a fixed order with
 * init, line-spacing, drawer and cut sequences. It then sends the same bytes to a Bluetooth
 * service, a USB service and/or a built-in device chosen by the hardware code. Text containing {x}
 * markers is split into segments, each centered, whose size is set by the marker before it.
 */
package cz.calnora;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import cz.calnora.eet.babisjevul.BluetoothPrinterService;
import cz.calnora.eet.babisjevul.Configuration;
import cz.calnora.eet.babisjevul.ReceiptHelper;
import cz.calnora.eet.babisjevul.UsbService;
import cz.calnora.printer.PrintPicture;
import cz.calnora.printer.PrinterCommand;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;

public class EpsonPrinter {

    /**
     * Growable byte array that reallocates on every append; print uses it to join command blocks
     * in order, and a null block (no logo, no drawer, no cut) adds nothing.
     */
    private class ByteBuffer {
        byte[] data;

        ByteBuffer() {
            data = new byte[0];
        }

        void append(byte[] more) {
            if (more != null) {
                // The new array is exactly the old length plus the added length, so each append
                // copies all earlier bytes again.
                byte[] newData = new byte[data.length + more.length];
                System.arraycopy(data, 0, newData, 0, data.length);
                System.arraycopy(more, 0, newData, data.length, more.length);
                data = newData;
            }
        }

        byte[] toByteArray() {
            return data;
        }
    }

    /**
     * With the UTF-8 flag the feed text goes through POS_Print_Text2 as GBK; otherwise it is first
     * encoded as CP852 bytes and sent through POS_Print_Text3.
     */
    private byte[] createFeedData(String feeds, boolean isEetUtf8) {
        // Specialni pro GBK kodovani
        byte[] feedsGBK;
        if (isEetUtf8) {
            feedsGBK = PrinterCommand.POS_Print_Text2(feeds, "GBK", 0, 0, 0, 0);
        } else {
            byte[] byFeeds = Utils.getBytesAsCP852(feeds);
            feedsGBK = PrinterCommand.POS_Print_Text3(byFeeds, 18, 0, 0, 0);
        }

        return feedsGBK;
    }

    /**
     * Appends data to line as centered rows of at most pageWidth characters. One trailing newline
     * is dropped. Every remaining line, including empty ones kept by the -1 split limit, is cut
     * into pageWidth-sized chunks, and each chunk is trimmed and padded.
     */
    private void appendCentered(StringBuffer line, String data, int pageWidth) {
        if (data.endsWith("\n")) {
            data = data.substring(0, data.length() - 1);
        }

        String[] lines = data.split("\\n", -1);
        for (String aLine: lines) {
            do {
                // Takes at most pageWidth characters; an empty line still passes once through this
                // do-while and yields one padded blank row.
                int width = aLine.length() > pageWidth ? pageWidth : aLine.length();
                String left = aLine.substring(0, width).trim();
                aLine = aLine.substring(width);
                int lngLeft = left.length();
                // The format width is the text length plus half the free space, so %s pads on the
                // left only. With pageWidth 32 and "Total" (5 chars) the width is 5 + 13 = 18,
                // giving 13 leading spaces.
                line.append(String.format("%" + (lngLeft + ((pageWidth - lngLeft) / 2)) + "s\n", left));
            } while (!aLine.isEmpty());
        }
    }

    /**
     * With the UTF-8 flag, diacritics are removed and the text goes out as GBK, using
     * POS_Print_Text4 for hardware codes 3 to 7 and POS_Print_Text2 otherwise. Without it the text
     * becomes CP852 bytes, sent with POS_Print_Text3 when both size flags are 0 and
     * POS_Print_Text3b otherwise. print passes isNarrowSize as appBold.
     */
    private byte[] createTextData(int hardware, String line, boolean isEetUtf8, int width, int height, boolean appBold) {
        if (isEetUtf8) {
            if (hardware == 3 || hardware == 4 || hardware == 5 || hardware == 6 || hardware == 7) {
                return PrinterCommand.POS_Print_Text4(Utils.removeDiacritics(line), "GBK", 0, width, height, appBold ? 1 : 0);
            } else {
                return PrinterCommand.POS_Print_Text2(Utils.removeDiacritics(line), "GBK", 0, width, height, appBold ? 1 : 0);
            }
        } else {
            byte[] byLine = Utils.getBytesAsCP852(line);

            if (width == 0 && height == 0) {
                return PrinterCommand.POS_Print_Text3(byLine, 18, width, height, appBold ? 1 : 0);
            } else {
                return PrinterCommand.POS_Print_Text3b(byLine, 18, width, height, appBold ? 1 : 0);
            }
        }
    }

    /**
     * Builds a raster image block: an 11-byte header, then height rows of bytesPerRow bytes, one
     * bit per pixel with the leftmost pixel in the high bit. Returns null if reading the bitmap
     * throws.
     */
    public byte[] PRN_PrintDotBitmap(Bitmap bitmap, int mode) {
        byte[] sendata = null;

        try {
            try {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                // Always one byte more than width/8: width 10 gives 2 bytes, and width 16 gives 3
                // with the last byte left zero.
                int bytesPerRow = (width / 8) + 1;
                sendata = new byte[((height * bytesPerRow) + 3) + 5 + 3];
                sendata[0] = 27;
                sendata[1] = 51;
                sendata[2] = 0;
                sendata[3] = 29;
                sendata[4] = 118;
                sendata[5] = 48;
                sendata[6] = (byte) mode;
                // The row byte count and the height are each written low byte first, then high
                // byte; a height of 300 becomes 44 and 1.
                sendata[7] = (byte) (bytesPerRow % 256);
                sendata[8] = (byte) (bytesPerRow / 256);
                sendata[9] = (byte) (height % 256);
                sendata[10] = (byte) (height / 256);
                for (int row = 0; row < height; row++) {
                    for (int column = 0; column < bytesPerRow; column++) {
                        int shift = 0;
                        for (int bit = 0; bit < 8; bit++) {
                            int pixelX = (column * 8) + bit;
                            // Only pixels exactly equal to opaque black (ARGB 0xFF000000) set a
                            // bit; grey or translucent pixels print blank, and padding columns
                            // past width stay zero.
                            if (pixelX < width && bitmap.getPixel(pixelX, row) == -16777216) {
                                byte[] target = sendata;
                                int index = (bytesPerRow * row) + 11 + column;
                                // Each bit is added at most once per byte, so the addition acts
                                // like OR. With shift 0 the value 128 wraps to -128 as a byte, and
                                // the sum still gives the right bit pattern.
                                target[index] = (byte) (((byte) (128 >> shift)) + target[index]);
                            }
                            shift++;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return sendata;
        } catch (Throwable th) {
            throw th;
        }
    }

    /**
     * Prints 256 lines of the same Czech sample text, each with the loop index as the third
     * POS_Print_Text argument and IBM852 as the charset, and sends them through the Bluetooth
     * service. The last line gets three extra newlines.
     */
    private void printTest(Context context) {
        ByteBuffer result = new ByteBuffer();
        for (int i = 0; i < 256; i++) {
            String text = i + ":ěščřžýáíé ";
            if (i == 255) {
                text += "\n\n\n";
            }
            result.append(PrinterCommand.POS_Print_Text(text, "IBM852", i, 0, 0, 0));
        }

        Intent inst = new Intent(context, BluetoothPrinterService.class);
        inst.setAction("PRINT");
        inst.putExtra("DATA", result.toByteArray());
        context.startService(inst);
    }

    /**
     * Collects each available charset name with its aliases, one per line, in the form "name
     * (Aliasy: a b)".
     */
    private void testOfCharsets() {
        SortedMap<String,Charset> charsets = Charset.availableCharsets();
        StringBuffer retVal = new StringBuffer(256);

        for (String csName : charsets.keySet()) {
            retVal.append(csName + " (Aliasy:");
            Charset cs = charsets.get(csName);
            for (String alias : cs.aliases()) {
                retVal.append(" " + alias);
            }
            retVal.append(")\n");
        }
    }

    /**
     * The hardware code from Configuration decides bitmap conversion, drawer sequence, text
     * encoding and which built-in printer is used. The byte stream is built in every case, even
     * for devices 6, 8 and 12, which receive the raw text and bitmaps instead.
     */
    public void print(Context context, String data, boolean isNarrowSize, boolean isEetUtf8, boolean opDrawer, boolean cut, Bitmap logoBmp, Bitmap footerBmp) {
        int hardware = Configuration.getHardware();

        byte[] byInit = PrinterCommand.POS_Set_PrtInit();

        // Predpripraveny retezec radku ...
        String feeds = ReceiptHelper.getFeeds(context) + "\n\n";
        // Trailing whitespace is trimmed and one newline added, so line always ends in "\n". The
        // marker parser depends on this: a '{' can never be the last character, so charAt(i + 1)
        // stays in range.
        String line = Utils.trimRight(data) + "\n";

        // Specialni pro GBK kodovani
        byte[] feedsDash = createFeedData(feeds, isEetUtf8);

        // Argument bitmap do printeru
        byte[] byAlignOn = null;
        byte[] byLogo = null;
        byte[] byFooter = null;
        if (logoBmp != null || footerBmp != null) {
            // The same alignment bytes go before the logo and again before the footer, and only
            // when at least one bitmap is given.
            byAlignOn = new byte[]{0x1B, 0x61, 1};

            if (logoBmp != null) {
                // Hardware codes 1, 2 and 4 take the raster block from PRN_PrintDotBitmap; all
                // other codes use PrintPicture.
                if (hardware == 2 || hardware == 1 || hardware == 4) {
                    byLogo = PRN_PrintDotBitmap(logoBmp, 0);
                } else {
                    byLogo = PrintPicture.POS_PrintNormalizedBMP(logoBmp, 0);
                }
            }
            if (footerBmp != null) {
                // An extra blank line separates the text from the footer bitmap.
                line += "\n";
                if (hardware == 2 || hardware == 1 || hardware == 4) {
                    byFooter = PRN_PrintDotBitmap(footerBmp, 0);
                } else {
                    byFooter = PrintPicture.POS_PrintNormalizedBMP(footerBmp, 0);
                }
            }
        }

        // isNarrowSize selects which configured line height is sent.
        int paramToSend = isNarrowSize ? Configuration.getLineHeightNarrow(context) : Configuration.getLineHeightNormal(context);
        byte[] byLineSpace = PrinterCommand.POS_Set_LineSpace(paramToSend);

        // Otevrit zasuvku
        byte[] byOpenDrawer = null;
        if (opDrawer) {
            // Hardware codes 3, 4 and 5 get a different drawer sequence from all other codes.
            if (hardware == 5 || hardware == 3 || hardware == 4) {
                byOpenDrawer = new byte[]{16, 20, 0, 0, 0};
            } else {
                byOpenDrawer = new byte[]{27, 112, 0, (byte) 30, (byte) 255};
            }
        }

        byte[] byCut = null;
        if (cut) {
            byCut = new byte[]{10, 10, 29, 86, 1};
        }

        // Order: init, alignment, logo, init, line spacing, text, alignment, footer, init, line
        // spacing, feeds, drawer, cut, final init. Line spacing is appended after each of the two
        // inner inits.
        ByteBuffer overall = new ByteBuffer();
        overall.append(byInit);
        overall.append(byAlignOn);
        overall.append(byLogo);
        overall.append(byInit);
        overall.append(byLineSpace);

        // Any brace switches to segment mode, where every segment is centered. A lone '}' only
        // triggers that mode and is printed as text.
        if (line.contains("{") || line.contains("}")) {
            // Retezec s formatovanim {w} {h} {l} {s}
            StringBuffer subLine = new StringBuffer(256);
            int pageWidth = Configuration.getLineLength(context);

            int segmentWidth = 0;
            int segmentHeight = 0;
            // Text collects in subLine until a '{', which flushes the collected text with the
            // current size and then reads the marker.
            for (int i = 0; i < line.length(); i++) {
                char cChar = line.charAt(i);
                if (cChar != '{') {
                    subLine.append(cChar);
                    continue;
                }

                if (subLine.length() > 0) {
                    // Cilovy retezec
                    StringBuffer toPrint = new StringBuffer();

                    // Wide segments get half the page width: with a line length of 32, text after
                    // {w} or {l} is centered in 16 columns.
                    appendCentered(toPrint, subLine.toString(), pageWidth / (segmentWidth + 1));

                    // Poslat na zarizeni
                    overall.append(createTextData(hardware, toPrint.toString(), isEetUtf8, segmentWidth, segmentHeight, isNarrowSize));
                }
                subLine.setLength(0);

                // Ted se zjisti index pringreditu
                char pringridient = line.charAt(i + 1);
                // A marker is exactly three characters: i += 2 lands on its third character, and
                // the loop's i++ skips it whatever it is. Unknown letters leave the previous size
                // in force.
                i += 2;
                switch (pringridient) {
                    case 's':
                        segmentWidth = 0;
                        segmentHeight = 0;
                        break;
                    case 'w':
                        segmentWidth = 1;
                        segmentHeight = 0;
                        break;
                    case 'h':
                        segmentWidth = 0;
                        segmentHeight = 1;
                        break;
                    case 'l':
                        segmentWidth = 1;
                        segmentHeight = 1;
                        break;
                }
            }

            // Explicitní odeslání významu předchozích řádků...
            // Cilovy retezec
            StringBuffer toPrint = new StringBuffer();

            // Flushes the text after the last marker; if that text is empty, it still emits one
            // padded blank row.
            appendCentered(toPrint, subLine.toString(), pageWidth / (segmentWidth + 1));

            // Poslat na zarizeni
            overall.append(createTextData(hardware, toPrint.toString(), isEetUtf8, segmentWidth, segmentHeight, isNarrowSize));
        } else {
            // Without markers the whole text goes out uncentered at normal size.
            overall.append(createTextData(hardware, line, isEetUtf8, 0, 0, isNarrowSize));
        }

        overall.append(byAlignOn);
        overall.append(byFooter);
        overall.append(byInit);
        overall.append(byLineSpace);
        overall.append(feedsDash);
        overall.append(byOpenDrawer);
        overall.append(byCut);
        overall.append(byInit);

        // Bluetooth and USB are checked separately, so with both configured the same bytes go to
        // both, and the built-in printer may print another copy.
        if (!Configuration.getBtPrinter(context).isEmpty()) {
            Intent inst = new Intent(context, BluetoothPrinterService.class);
            inst.setAction("PRINT");
            inst.putExtra("DATA", overall.toByteArray());
            context.startService(inst);
        }
        if (!Configuration.getUsbPrinter(context).isEmpty()) {
            Intent inst = new Intent(context, UsbService.class);
            inst.setAction("PRINT");
            inst.putExtra("DATA", overall.toByteArray());
            context.startService(inst);
        }
        if (Configuration.isInnerPrinter(context)) {
            int pageWidth = Configuration.getLineLength(context);
            // Codes 1 to 5 and 10 receive the built byte stream. Code 7 receives it plus the raw
            // text and bitmaps. Codes 6 and 8 receive only the raw text, still containing any {x}
            // markers, and the bitmaps. Code 12 gets a list of logo, text and footer. Any other
            // code prints nothing here.
            if (hardware == 2 || hardware == 1) {
                new JaltevexPrinter().printData(overall.toByteArray());
            } else if (hardware == 3 || hardware == 4 || hardware == 5) {
                SunmiPrinter.getInstance().print(context, overall.toByteArray());
            } else if (hardware == 7) {
                new ZkcOldmodelsPrinter(context, overall.toByteArray(), pageWidth, line, logoBmp, footerBmp);
            } else if (hardware == 8) {
                new Zkc5501Printer(context, pageWidth, line, logoBmp, footerBmp);
            } else if (hardware == 6) {
                new P2000Printer(context, pageWidth, line, logoBmp, footerBmp);
            } else if (Configuration.isInnerPrinter(context) && hardware == 10) {
                DeviceImachine.getInstance().printData(context, overall.toByteArray());
            } else if (hardware == 12) {
                List<Object> data2Print = new ArrayList<Object>();
                if (logoBmp != null) {
                    data2Print.add(logoBmp);
                }
                data2Print.add(line);
                if (footerBmp != null) {
                    data2Print.add(footerBmp);
                }
                DeviceTc.getInstance().printObjects(context, Configuration.getLineLength(context),data2Print);
            }
        }
    }
}
