/*
 * Text setting holding a number format whose summary previews its result. getSummary formats the
 * value stored under the preference named by the forKey attribute with the entered format through
 * PreferenceHelper, checks the result against the regex attribute, and builds a hint, an error or
 * a preview text. The summary is recomputed when the view is bound and again when the edit dialog
 * closes.
 */
package cz.calnora.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.View;

public class FormatedTextPreference extends EditTextPreference {

    private static final String MOBILECITYNS = "http://calnora.cz";
    private String forKey;
    private String regex;

    public FormatedTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        forKey = attrs.getAttributeValue(MOBILECITYNS, "forKey");
        regex = attrs.getAttributeValue(MOBILECITYNS, "regex");
    }


    // describes the value produced by the entered number format
    private CharSequence getSummary(CharSequence txt) {
        CharSequence formatedVal = null;
        if(txt != null) {
            // "1" is used when nothing is stored under forKey, so a preview can still be built.
            String tmp = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(forKey, "1");
            String val = PreferenceHelper.getFormattedNumber(txt.toString(), tmp);
            // A null result from checkValue marks the format as invalid and selects the error text
            // below.
            formatedVal = PreferenceHelper.checkValue(val, regex);
        }

        SpannableStringBuilder text = new SpannableStringBuilder();
        // Null and empty text both show the hint, whatever the format check returned.
        if(txt == null || txt.length() == 0) {
            text.append("Můžete nastavit vlastní tvar čísla. Příklady najdete v dokumentaci.");
        } else {
            if(formatedVal == null) {
                text.append("Zadaný tvar '" + txt + "' je chybný!");
            } else {
                text.append("Tvar '" + txt + "' vytváří údaj '");
                text.append(formatedVal);
                text.append("'.");
            }
        }
        return text;
    }


    @Override
    protected void onBindView(View view) {

        CharSequence txt = getSummary(getText());
        setSummary(txt);
        super.onBindView(view);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Refreshing here makes the summary follow the newly entered text as soon as the dialog
        // closes.
        CharSequence txt = getSummary(getText());
        setSummary(txt);
    }
}
