/*
 * Shows the name of the built-in printer's maker as the checkbox summary, chosen by the code from
 * Configuration.getHardware(). Several codes share one label, for example 3, 4 and 5.
 */
package cz.calnora.preference;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

import cz.calnora.eet.babisjevul.Configuration;

/**
 * CheckBoxPreference aktivujici vnitrni tiskarnu
 */
public class CheckBoxPreferenceInnerPrinter extends CheckBoxPreference {

    /**
     * Constructor
     *
     * @param context
     * @param attrs
     */
    public CheckBoxPreferenceInnerPrinter(final Context context, AttributeSet attrs) {
        super(context, attrs);
        // popis podle zarizeni
        switch (Configuration.getHardware()) {
            case 1:
            case 2:
                setSummary("Jaltevex");
                break;

            case 3:
            case 4:
            case 5:
                setSummary("Sunmi");
                break;

            case 6:
                setSummary("P2000");
                break;

            case 7:
            case 8:
                setSummary("ZKC");
                break;

            case 9:
                setSummary("Zonerich");
                break;

            case 10:
            case 11:
                setSummary("iMachine");
                break;

            case 12:
                setSummary("TC");
                break;

            // Any code not listed, for example 0 or 13, disables the checkbox and leaves the
            // summary as it was set in XML.
            default:
                setEnabled(false);
                break;
        }
    }

}
