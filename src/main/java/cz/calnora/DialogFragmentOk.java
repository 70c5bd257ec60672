package cz.calnora;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * Shows a message with an OK button. A null or empty title leaves the dialog without a title.
 */
public class DialogFragmentOk extends DialogFragment {

    /** Create new instance.
     *
     * @param title dialog title, may be null
     * @param message text of the dialog
     * @return new instance */
    public static DialogFragmentOk newInstance(String title, String message) {
        final DialogFragmentOk f = new DialogFragmentOk();
        final Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setMessage(getArguments().getString("message"))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
