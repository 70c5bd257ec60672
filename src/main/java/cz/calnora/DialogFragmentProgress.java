package cz.calnora;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * Shows a message with a spinning wheel while a task runs. The task removes it by its tag, so
 * the user cannot cancel it.
 */
public class DialogFragmentProgress extends DialogFragment {

    /** Create new instance.
     *
     * @param message text of the dialog
     * @return new instance */
    public static DialogFragmentProgress newInstance(String message) {
        final DialogFragmentProgress f = new DialogFragmentProgress();
        final Bundle args = new Bundle();
        args.putString("message", message);
        f.setArguments(args);
        f.setCancelable(false);
        return f;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getArguments().getString("message"));
        dialog.setIndeterminate(true);
        return dialog;
    }
}
