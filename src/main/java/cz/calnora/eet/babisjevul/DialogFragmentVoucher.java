/*
 * Asks for a price and a voucher number in a dialog built on the framework DialogFragment. On OK
 * it passes both entries as raw strings to ActivityMain.onClickOkVoucher, so it only works when
 * hosted by ActivityMain. Nothing is checked here, and empty fields arrive as empty strings.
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

public class DialogFragmentVoucher extends DialogFragment {

    public static DialogFragmentVoucher newInstance() {
        return new DialogFragmentVoucher();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_edit_voucher, null);
        // Final so the OK listener below can read them when it runs.
        final EditText priceEdit         = (EditText) view.findViewById(R.id.editText_price);
        final EditText voucherNumberEdit = (EditText) view.findViewById(R.id.editText_voucherNumber);
        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .setTitle(R.string.Enter_voucher)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The fields are read only when OK is pressed, not when the dialog opens.
                        String price         = priceEdit        .getText().toString();
                        String voucherNumber = voucherNumberEdit.getText().toString();
                        ((ActivityMain) getActivity()).onClickOkVoucher(price, voucherNumber);
                    }
                })
                .create();
    }
}
