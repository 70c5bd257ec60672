/*
 * Shows a PIN entry dialog titled for the administrator or the operator, according to the type
 * stored in its arguments. After every edit it checks the typed text against the PINs read from
 * Configuration. There is no OK button: as soon as the text matches, the dialog dismisses itself
 * and calls onPinOk on the listener chosen in onAttach. It passes its own fragment tag, so the
 * caller can tell which action asked for the PIN. The back key closes the dialog without calling
 * the listener.
 */
package cz.calnora.eet.babisjevul;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

@SuppressWarnings("unused")
public class DialogFragmentPin extends DialogFragment implements DialogInterface.OnKeyListener, TextWatcher {

    /**
     * Receives the tag the dialog was shown with, for example "storno" when shown by
     * DialogFragmentReceipts.
     */
    public interface PinDialogListener {
        void onPinOk(String s);
    }

    /**
     * Set in onAttach, which runs before any text can be typed; afterTextChanged dereferences it.
     */
    private PinDialogListener listener;

    public static final int TYPE_ADMINISTRATOR = 0;
    public static final int TYPE_OPERATOR      = 1;

    private int type;

    /**
     * The type is kept in the arguments bundle rather than in a field, so it survives recreation
     * of the fragment; onCreateDialog reads it back.
     */
    public static DialogFragmentPin newInstance(int t) {
        DialogFragmentPin dfl = new DialogFragmentPin();
        Bundle args = new Bundle();
        args.putInt("type", t);
        dfl.setArguments(args);
        return dfl;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        type = getArguments().getInt("type");
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_enter_pin, null);
        EditText editText = (EditText) view.findViewById(R.id.editText);
        editText.addTextChangedListener(this);

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setTitle((type == TYPE_ADMINISTRATOR) ? "PIN administr\u00e1tora" : "PIN oper\u00e1tora")
                .setCancelable(false)
                .setOnKeyListener(this)
                .create();
        dialog.setCanceledOnTouchOutside(false);

        // The soft keyboard opens with the dialog unless the configuration says it should stay
        // hidden.
        if (!Configuration.isKeyboardHidden(getActivity())) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        return dialog;
    }

    @Override
    public void afterTextChanged(Editable s) {
        String pinAdministrator = Configuration.getPinAdministrator(getActivity());
        String pinOperator      = Configuration.getPinOperator(getActivity());
        String enteredPin       = s.toString();

        // The operator PIN counts only in an operator dialog, while a non-empty administrator PIN
        // opens both kinds. For example, typing the operator PIN into an administrator dialog does
        // nothing.
        if (        ((type == TYPE_OPERATOR     ) && enteredPin.equals(pinOperator     ))
                || ((enteredPin.length() > 0) && enteredPin.equals(pinAdministrator)) ) {
            // The dialog is dismissed before the listener runs, so the callback starts with this
            // dialog already closing.
            dismiss();
            listener.onPinOk(getTag());
        }
    }

    @Override
    public void onAttach(Context c) {
        super.onAttach(c);
        // Takes the first fragment of the activity's support fragment manager as the listener. Any
        // failure, such as a cast error or an empty list, falls back to the activity itself, which
        // must then implement PinDialogListener.
        try {
            listener = (PinDialogListener) ((AppCompatActivity) c).getSupportFragmentManager().getFragments().get(0);
        } catch (Exception e) {
            listener = (PinDialogListener) c;
        }
    }

    public void beforeTextChanged (CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged (CharSequence s, int start, int before, int count) {
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Only the key release dismisses, so one back press closes the dialog once; returning
        // false leaves the event unconsumed.
        if ((event.getAction() == KeyEvent.ACTION_UP) && (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
            dismiss();
        }
        return false;
    }
}
