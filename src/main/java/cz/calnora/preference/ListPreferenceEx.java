/*
 * Extends ListPreference so the summary always shows the label of the selected entry, refreshed on
 * every bind and again when the choice dialog is dismissed. On one device model, the dialog
 * builder's context gets an AppCompat light alert theme before the superclass fills it.
 */
package cz.calnora.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;

import com.sumup.merchant.R;

public class ListPreferenceEx extends ListPreference {


    public ListPreferenceEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
        setSummary(getEntry());
        super.onBindView(view);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        setSummary(getEntry());
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

        if("P2000".equals(Build.MODEL)){
            builder.getContext().setTheme(R.style.Theme_AppCompat_Light_Dialog_Alert);
        }

        super.onPrepareDialogBuilder(builder);
    }

}
