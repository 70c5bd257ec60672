package cz.calnora.preference;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

public class CheckBoxPreferenceEx extends CheckBoxPreference {

    private static final String MOBILECITYNS = "http://calnora.cz";
    private int targetApi = 0;
    private String summaryAlt;
    private String dependencyExt; // dependency z nadrazene tridy
    private String permission = null;

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param attrs
	 */
	public CheckBoxPreferenceEx(final Context context, AttributeSet attrs) {
		super(context, attrs);
        try {
            // A missing or non-numeric attribute throws, leaving 0, so the API check never
            // disables the box.
            targetApi = Integer.valueOf(attrs.getAttributeValue(MOBILECITYNS, "targetApi"));
        }
        catch(Exception e) {
            targetApi = 0;
        }
        summaryAlt = attrs.getAttributeValue(MOBILECITYNS, "summaryAlt");
        dependencyExt = attrs.getAttributeValue(MOBILECITYNS, "dependency");
        permission = attrs.getAttributeValue(MOBILECITYNS, "permission");

        if (android.os.Build.VERSION.SDK_INT < targetApi) {
            setSummary(summaryAlt);
            setEnabled(false);
        }

        // Read once at construction, with a default of true. This runs after the API check and
        // keeps a box disabled there.
        if (dependencyExt != null) {
            setEnabled(android.os.Build.VERSION.SDK_INT >= targetApi
                    && PreferenceManager.getDefaultSharedPreferences(context).getBoolean(dependencyExt, true));
        }
	}

    @Override
    protected void onClick() {
        // if checkbox is toggled off, do not call permission listener (the listener would be intent for on)
        if (!this.isChecked() && permission != null) {
            // Only the presence of the permission attribute matters. Returning early skips the
            // toggle, so the box stays unchecked until permission is granted.
            if (!PreferenceHelper.isStoragePermissionsGranted((Activity) getContext(), 13))
                return;
        }
        super.onClick();
    }

}
