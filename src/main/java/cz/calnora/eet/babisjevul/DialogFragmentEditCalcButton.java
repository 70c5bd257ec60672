/*
 * Edits the label and VAT rate of a calculator button and returns them with the button id to
 * ActivityCalculator.onClickOkEditButton. newInstance stores the id, label and rate as arguments.
 * onCreateDialog fills the fields from them on first creation and hides the VAT row when
 * Configuration.isTaxable returns false. The OK handler reads the id from the arguments again and
 * parses the rate from the field.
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
import android.widget.LinearLayout;

public class DialogFragmentEditCalcButton extends DialogFragment {

    /**
     * The rate is stored under the key "vat", which the OK handler also reads as its fallback.
     */
    public static DialogFragmentEditCalcButton newInstance(int buttonId, String label, double vatRate) {
        DialogFragmentEditCalcButton frag = new DialogFragmentEditCalcButton();
        Bundle args = new Bundle();
        args.putInt("buttonId", buttonId);
        args.putString("label", label);
        args.putDouble("vat", vatRate);
        frag.setArguments(args);
        return frag;
    }

    @Override 
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_calc_edit_button, null);
        final EditText labelEdit = (EditText) view.findViewById(R.id.editText_label);
        final EditText vatEdit = (EditText) view.findViewById(R.id.editText_vat);
        final LinearLayout vatLayout = (LinearLayout) view.findViewById(R.id.linearLayout_vat);

        // The fields are filled only on first creation, so after recreation the original arguments
        // do not overwrite the views' restored text.
        if (savedInstanceState == null) {
            String label = getArguments().getString("label");
            double vat = getArguments().getDouble("vat");
            labelEdit.setText(label);
            // The rate is shown rounded to a whole number, so 10.5 appears as "11", and confirming
            // without changes returns 11.
            vatEdit.setText(DataHelper.normalizeNumber(vat) + "");
        }

        boolean isTaxable = Configuration.isTaxable(getActivity());
        // A hidden VAT row still sends a rate: the field's text, which is the rounded starting
        // rate.
        vatLayout.setVisibility(isTaxable ? View.VISIBLE : View.GONE);

        return new AlertDialog.Builder(getActivity())
            .setView(view)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    int buttonId = DialogFragmentEditCalcButton.this.getArguments().getInt("buttonId");
                    String name = labelEdit.getText().toString();
                    double vatRate;
                    try {
                        // Text that is empty or not a number falls back to the original rate from
                        // the arguments; a cleared field returns the initial rate unrounded. The
                        // host must be ActivityCalculator, or the cast throws ClassCastException.
                        vatRate = Double.valueOf(vatEdit.getText().toString());
                    } catch (Exception e) {
                        vatRate = DialogFragmentEditCalcButton.this.getArguments().getDouble("vat");
                    }
                    ((ActivityCalculator) getActivity()).onClickOkEditButton(buttonId, name, vatRate);
                }
            })
            .create();
    }
}
