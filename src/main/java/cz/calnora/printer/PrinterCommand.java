package cz.calnora.printer;

import java.io.UnsupportedEncodingException;

/**
 * ESC/POS commands for printer set-up and text. Each text command carries its own settings
 * (character set, size, font) before the text bytes, so one job can mix them.
 * Width and height are the magnification minus one, as the callers pass them: 0 normal, 1 double.
 */
public class PrinterCommand {

    /**
     * ESC @: inicializace tiskarny.
     */
    public static byte[] POS_Set_PrtInit() {
        return new byte[]{0x1B, 0x40};
    }

    /**
     * ESC 3 n: radkovani n bodu.
     */
    public static byte[] POS_Set_LineSpace(int nHeight) {
        return new byte[]{0x1B, 0x33, (byte) nHeight};
    }

    /**
     * Text in the given encoding, printed with code page codepage (ESC t).
     */
    public static byte[] POS_Print_Text(String text, String encoding, int codepage, int widthTimes, int heightTimes, int fontType) {
        return POS_Print_Text3(getBytes(text, encoding), codepage, widthTimes, heightTimes, fontType);
    }

    /**
     * Text for generic printers: the same command as POS_Print_Text.
     */
    public static byte[] POS_Print_Text2(String text, String encoding, int codepage, int widthTimes, int heightTimes, int fontType) {
        return POS_Print_Text(text, encoding, codepage, widthTimes, heightTimes, fontType);
    }

    /**
     * Text for the built-in printers (Sunmi, P2000, ZKC): their own double-byte character set (GBK)
     * is switched on with FS & instead of a code page.
     */
    public static byte[] POS_Print_Text4(String text, String encoding, int codepage, int widthTimes, int heightTimes, int fontType) {
        return textCommand(new byte[]{0x1C, 0x26}, getBytes(text, encoding), widthTimes, heightTimes, fontType);
    }

    /**
     * Text already encoded for code page codepage (ESC t), e.g. 18 = PC852, 19 = PC858.
     */
    public static byte[] POS_Print_Text3(byte[] data, int codepage, int widthTimes, int heightTimes, int fontType) {
        return textCommand(new byte[]{0x1B, 0x74, (byte) codepage}, data, widthTimes, heightTimes, fontType);
    }

    /**
     * Enlarged text already encoded for code page codepage: the size goes in the same GS ! as in
     * POS_Print_Text3.
     */
    public static byte[] POS_Print_Text3b(byte[] data, int codepage, int widthTimes, int heightTimes, int fontType) {
        return POS_Print_Text3(data, codepage, widthTimes, heightTimes, fontType);
    }

    /**
     * An encoding the platform does not know gives the default encoding.
     */
    private static byte[] getBytes(String text, String encoding) {
        try {
            return text.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            return text.getBytes();
        }
    }

    /**
     * charset, GS ! (size), ESC M (font), then the text bytes.
     */
    private static byte[] textCommand(byte[] charset, byte[] data, int widthTimes, int heightTimes, int fontType) {
        byte[] head = {0x1D, 0x21, (byte) ((widthTimes << 4) | heightTimes), 0x1B, 0x4D, (byte) fontType};
        byte[] result = new byte[charset.length + head.length + data.length];
        System.arraycopy(charset, 0, result, 0, charset.length);
        System.arraycopy(head, 0, result, charset.length, head.length);
        System.arraycopy(data, 0, result, charset.length + head.length, data.length);
        return result;
    }
}
