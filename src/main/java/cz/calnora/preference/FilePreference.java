/*
 * Settings row that stores a file or folder path chosen in DialogFragmentSelectFile and shows it
 * as its summary. The mask and isSelectFolder XML attributes are passed to the dialog, the dialog
 * reports the choice through onFileSelected, and onAttachedToActivity reconnects that callback to
 * a dialog that already exists.
 */
package cz.calnora.preference;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Environment;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import cz.calnora.DialogFragmentSelectFile;

public class FilePreference extends Preference implements DialogFragmentSelectFile.OnFileSelectedListener {

    private static final String MOBILECITYNS = "http://calnora.cz";
    private static final String TAG_FRAGMENT = "dialogSelectFile";
    private String mask;
    private boolean isSelectFolder;

    public FilePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        mask = attrs.getAttributeValue(MOBILECITYNS, "mask");
        // Boolean.valueOf yields true only for the text "true" in any letter case; a missing
        // attribute gives false.
        isSelectFolder = Boolean.valueOf(attrs.getAttributeValue(MOBILECITYNS, "isSelectFolder"));
    }

    @Override
    protected void onAttachedToActivity() {
        super.onAttachedToActivity();

        try {
            // The dialog may already exist (e.g. after screen rotation), reattach the listener
            FragmentManager fm = ((Activity) getContext()).getFragmentManager();
            DialogFragmentSelectFile dlg = (DialogFragmentSelectFile) fm.findFragmentByTag(TAG_FRAGMENT);
            if (dlg != null) {
                dlg.setListener(this);
            }
        } catch (Exception e) {
            // ignored
        }
    }

    @Override
    protected void onBindView(View view) {
        // Set before super.onBindView so the bound view shows the stored path, or an empty summary
        // when nothing is stored yet.
        setSummary(getPersistedString(""));
        super.onBindView(view);
    }

    @Override
    protected void onClick() {
        super.onClick();

        if(!PreferenceHelper.isStoragePermissionsGranted((Activity) getContext(), 13)) {
            return;
        }

        // Browsing starts at the root of external storage.
        DialogFragmentSelectFile dlg = DialogFragmentSelectFile.newInstance(
                Environment.getExternalStorageDirectory() + "/",
                mask,
                isSelectFolder);
        dlg.setListener(this);
        dlg.show(((Activity) getContext()).getFragmentManager(), TAG_FRAGMENT);

    }

    @Override
    public void onFileSelected(String path) {
        setSummary(path);
        // persistString stores the path under this preference's key, so the next bind shows it
        // again.
        persistString(path);
    }
}
