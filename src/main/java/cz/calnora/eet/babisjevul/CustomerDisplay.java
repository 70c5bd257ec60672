package cz.calnora.eet.babisjevul;

import android.content.Context;

import cn.jaltevex.wtandroidjar.ComIO;
import cn.jaltevex.wtandroidjar.DspPos;

import cz.calnora.DeviceZonerich;
import cz.calnora.SunmiPrinter;
import cz.calnora.Utils;

public class CustomerDisplay {

    /**
     * The type picks the display: 1 and 2 are Jaltevex displays with 16 and 20 characters per line,
     * 4 is Sunmi and 9 is Zonerich. Any other value shows nothing. The two strings are used only
     * on Jaltevex, and the amount only on Sunmi and Zonerich.
     */
    public static void show(Context context, int type, String str1, String str2, double amount) {
        switch (type) {
            case 1:
                showOnJaltevex(str1, str2, 16);
                break;
            case 2:
                showOnJaltevex(str1, str2, 20);
                break;
            case 4:
                showOnSunmi(context, amount);
                break;
            case 9:
                showOnZq(context, amount);
                break;
        }
    }

    private static void showOnJaltevex(String str1, String str2, int maxChars) {
        // An empty str2 clears the display and ignores str1. Otherwise str1 keeps its first
        // maxChars characters, and str2 keeps its last maxChars and is right-aligned. For example,
        // with maxChars 16, "123.00" is padded with 10 leading spaces.
        if (!str2.isEmpty()) {
            if (str1.length() > maxChars)
                str1 = str1.substring(0, maxChars);
            if (str2.length() > maxChars)
                str2 = str2.substring(str2.length() - maxChars);
            str2 = String.format("%" + maxChars + "s", str2);
        }
        // The serial port is opened on every call and closed at the end.
        DspPos dspPos = new DspPos("/dev/ttySAC3", ComIO.Baudrate.BAUD_9600);
        if (str2.isEmpty())
            dspPos.DSP_Init();
        else {
            // Line 1 shows str1 and line 0 shows str2. Diacritics are removed before the GBK
            // encoding.
            dspPos.DSP_DisplayLine(1, Utils.removeDiacritics(str1), "GBK");
            dspPos.DSP_DisplayLine(0, Utils.removeDiacritics(str2), "GBK");
        }
        dspPos.DSP_Close();
    }

    private static void showOnSunmi(Context context, double amount) {
        String text = String.format("%.2f", amount);
        SunmiPrinter sunmiPrinter = SunmiPrinter.getInstance();
        sunmiPrinter.lcd(context, text);
    }

    private static void showOnZq(Context context, double amount) {
        new DeviceZonerich();
        DeviceZonerich.lcd(context, amount);
    }
}
