/*
 * Asks for a discount percentage on one item or on the whole purchase, and returns the raw text
 * together with the type to ActivityMain.onClickOkDiscount. newInstance puts the starting text and
 * the type into the arguments, and onCreateDialog reads them back to fill the field and choose the
 * title.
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

public class DialogFragmentDiscount extends DialogFragment {
    /**
     * These type codes are passed to newInstance and returned with the result. They are public but
     * not final.
     */
    public static int TYPE_ITEM = 1;
    public static int TYPE_ALL = 2;

    public static DialogFragmentDiscount newInstance(String discount, int type) {
        DialogFragmentDiscount frag = new DialogFragmentDiscount();
        Bundle args = new Bundle();
        args.putString("discount", discount);
        args.putInt("type", type);
        frag.setArguments(args);
        return frag;
    }

    @Override 
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String discount = getArguments().getString("discount");
        final int type = getArguments().getInt("type");
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_edit_discount, null);
        final EditText editText = (EditText) view.findViewById(R.id.editText);
        editText.setText(discount);
        // TYPE_ITEM selects the per-item title; any other type, not only TYPE_ALL, selects the
        // purchase title.
        int title = type == TYPE_ITEM ? R.string.Discount_on_item_in_percents :
                R.string.Discount_on_purchase_in_percents;
        return new AlertDialog.Builder(getActivity())
            .setView(view)
            .setTitle(title)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The text is passed back unparsed. The host must be ActivityMain, or the cast
                    // throws ClassCastException.
                    String text = editText.getText().toString();
                    ((ActivityMain) getActivity()).onClickOkDiscount(text, type);
                }
            })
            .create();
    }
}
