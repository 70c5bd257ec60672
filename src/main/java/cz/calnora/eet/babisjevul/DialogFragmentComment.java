/*
 * Shows a dialog for editing a receipt comment and, on OK, passes the edited text and the
 * fragment's tag to the hosting ActivityMain. newInstance stores the starting comment in the
 * arguments bundle, and onCreateDialog reads it back to fill the field.
 */
package cz.calnora.eet.babisjevul;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

public class DialogFragmentComment extends DialogFragment {

    /**
     * The comment is kept in the arguments rather than a field, so it is still there when the
     * fragment is recreated.
     */
    public static DialogFragmentComment newInstance(String comment) {
        DialogFragmentComment frag = new DialogFragmentComment();
        Bundle args = new Bundle();
        args.putString("comment", comment);
        frag.setArguments(args);
        return frag;
    }

    @Override 
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String comment = getArguments().getString("comment");
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_edit_comment, null);
        final EditText editText = (EditText) view.findViewById(R.id.editText);
        editText.setText(comment);
        return new AlertDialog.Builder(getActivity())
            .setView(view)
            .setTitle(R.string.Comment_on_receipt)
            .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The host must be ActivityMain, or the cast throws ClassCastException. The
                    // tag the dialog was shown with is passed back along with the text.
                    String comment = editText.getText().toString();
                    String tag = DialogFragmentComment.this.getTag();
                    ((ActivityMain) getActivity()).onClickOkComment(comment, tag);
                }
            })
            .create();
    }
}
