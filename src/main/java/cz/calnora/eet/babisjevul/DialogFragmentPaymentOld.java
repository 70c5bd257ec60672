/*
 * Shows a payment dialog for one receipt, with cash and card buttons labelled with the rounded
 * sum, and passes the paid receipt to an EetSenderTask. The receipt arrives as JSON in the
 * arguments or the saved state. onCreateDialog rebuilds it with taxes checked and the sum
 * recomputed and rounded, and onSaveInstanceState writes it back. Cash and the second card button
 * send at once. The main card button, with SumUp on and premium allowed, first runs SumUp login
 * and checkout, and onActivityResult chains a good login to charge and a good checkout to sending.
 * A received-amount field shows the change due in the title.
 */
package cz.calnora.eet.babisjevul;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.sumup.merchant.Models.TransactionInfo;
import com.sumup.merchant.api.SumUpAPI;
import com.sumup.merchant.api.SumUpLogin;
import com.sumup.merchant.api.SumUpPayment;

import cz.calnora.Utils;

import java.math.BigDecimal;
import java.util.Locale;

public class DialogFragmentPaymentOld extends DialogFragment {

    /**
     * Request codes that let onActivityResult tell a SumUp login result from a checkout result.
     */
    private static final int REQUEST_CODE_LOGIN = 101;
    private static final int REQUEST_CODE_PAYMENT = 102;
    private static final int REQUEST_CODE_PAYMENT_SETTINGS = 103;

    /**
     * Set in onCreateDialog from the host activity; any host that is neither ActivityStorno nor
     * ActivityCalculator is cast to ActivityMain.
     */
    private EetSenderTask.OnDoneListener listener;

    /**
     * Rebuilt from JSON in onCreateDialog; the buttons and SumUp callbacks change this same
     * instance before sending it.
     */
    private Receipt receipt;

    /**
     * Starts a SumUp checkout for the whole receipt sum in EUR or CZK; the result returns to
     * onActivityResult under REQUEST_CODE_PAYMENT.
     */
    private void charge(){

        double amount = receipt.getSum();
        SumUpPayment.Currency currency = (receipt.isEur()) ? SumUpPayment.Currency.EUR : SumUpPayment.Currency.CZK;

        SumUpPayment payment = SumUpPayment.builder()
                .total(new BigDecimal(amount))
                .currency(currency)
                .skipSuccessScreen()
                .build();
        SumUpAPI.checkout(getActivity(), payment, REQUEST_CODE_PAYMENT);

    }

    /**
     * Puts the receipt into the arguments as JSON so onCreateDialog can parse it back after the
     * fragment is recreated.
     */
    public static DialogFragmentPaymentOld newInstance(Receipt receipt) {
        DialogFragmentPaymentOld frag = new DialogFragmentPaymentOld();
        Bundle args = new Bundle();
        args.putString("receipt", receipt.getReceiptAsJsonString());
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(data == null) {
            return;
        }
        final Bundle extras = data.getExtras();
        // SumUp's own result code in the extras decides the outcome; the activity resultCode
        // argument is not read.
        final int resultCode2 = extras.getInt("smp-result-code");
        final String msg = extras.getString("smp-message");
        System.out.println("Result code: " + resultCode2);
        System.out.println("Message:     " + msg);

        switch (requestCode) {
            case REQUEST_CODE_LOGIN:
                // An existing login counts as success, so checkout starts either way; other login
                // results leave the dialog open silently.
                if (resultCode2 == SumUpAPI.Response.ResultCode.SUCCESSFUL || resultCode2 == SumUpAPI.Response.ResultCode.ERROR_ALREADY_LOGGED_IN) {
                    charge();
                }
                break;

            case REQUEST_CODE_PAYMENT:

                final String txCode = extras.getString("smp-tx-code");
                final String txCodeMsg = txCode == null ? "" : "Transaction Code: " + txCode;
                System.out.println(txCodeMsg);
                final TransactionInfo info = extras.getParcelable("tx-info");
                final String infoMsg = ((info != null) ? "Transaction Info : " + info : "");
                System.out.println(infoMsg);

                if (resultCode2 == SumUpAPI.Response.ResultCode.SUCCESSFUL) {
                    // Card type, masked last four digits and transaction code, with localized
                    // labels, are appended after any existing comment and a blank line.
                    String txStatus = info.getCard().getType() + " **** **** **** " + info.getCard().getLast4Digits() +
                            "\n" + getString(R.string.Transaction_code) + " " + info.getTransactionCode();

                    final String comment = receipt.getComment();
                    if (comment != null && !comment.isEmpty()){
                        receipt.setComment(comment + "\n\n" + txStatus);
                    }
                    else {
                        receipt.setComment(txStatus);
                    }

                    // Only a successful checkout sends and closes the dialog; a failure shows the
                    // SumUp message and code and keeps it open.
                    EetSenderTask eetSenderTask = new EetSenderTask(getActivity(), receipt, listener);
                    eetSenderTask.execute();
                    dismiss();
                }
                else {
                    Utils.showDialogOK(getActivity(), getString(R.string.Transaction_error), msg +
                            "\n\n" + getString(R.string.Error_code) + ": " + resultCode2);
                }
                break;
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        String strDoc;
        // After recreation the saved receipt is used, keeping changes made before recreation.
        if (savedInstanceState == null) {
            strDoc = getArguments().getString("receipt");
        }
        else {
            strDoc = savedInstanceState.getString("receipt", "");
        }
        receipt = new Receipt(strDoc);

        LayoutInflater inflater = this.getActivity().getLayoutInflater();
        @SuppressLint("InflateParams") final View dialogView = inflater.inflate(R.layout.dialog_payment_old, null);

        // Both settings are evaluated, and taxes are enabled only if both are on; the sum is then
        // recomputed from the items and rounded to two places.
        boolean enableTaxes = Configuration.isExcludeTax(getContext()) & Configuration.isTaxable(getContext());
        receipt.checkItemsTaxes(enableTaxes, false);
        // nastavim spravnou sumu parakonu
        double sum = Receipt.getSumByItems(receipt.getItems(), receipt.isEur());
        // Final so that the text watcher below can compare typed amounts against it.
        final double roundedValue = DataHelper.round(sum, 2);
        receipt.setSum(roundedValue);

        FragmentActivity activity = getActivity();
        if (activity instanceof ActivityStorno) {
            listener = (ActivityStorno) activity;
        }
        else if (activity instanceof ActivityCalculator) {
            listener = (ActivityCalculator) activity;
        }
        else {
            listener = (ActivityMain) activity;
        }

        final Spinner spinner = (Spinner) dialogView.findViewById(R.id.spinner_shopIds);
        String shopIds = Configuration.getShopId(getContext());
        if (shopIds.contains(" ")) {
            String[] array = shopIds.split(" ");
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item, array);
            spinner.setAdapter(adapter);
        }
        else {
            dialogView.findViewById(R.id.layout_shopIds).setVisibility(View.GONE);
        }

        // CZK sums are printed whole with a literal ",00" after them, e.g. 87.4 shows as "87,00
        // Kč", while EUR keeps two decimals.
        String strSum = String.format(Locale.getDefault(), (receipt.isEur() ? "%.2f \u20ac" : "%.0f,00 Kč"), roundedValue);
        Button buttonCash = (Button) dialogView.findViewById(R.id.button_cash);
        buttonCash.setText("\n" + getString(R.string.By_cash).toUpperCase() + " " + strSum + "\n");
        buttonCash.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Code 0 records cash; the received amount is taken only for CZK receipts whose
                // field parses, and is left unchanged otherwise.
                receipt.setPaymentMethod(0);
                double receivedAmount;
                try {
                    if (!receipt.isEur()) {
                        receivedAmount = Double.valueOf(((EditText) dialogView.findViewById(R.id.editText_receivedAmount)).getText().toString().replace(',', '.'));
                        receipt.setReceivedAmount(receivedAmount);
                    }
                } catch (Exception e) {
                }
                receipt.setShopId((String) spinner.getSelectedItem());
                EetSenderTask eetSenderTask = new EetSenderTask(getActivity(), receipt, listener);
                eetSenderTask.execute();
                dismiss();
            }
        });

        // Card labels show two decimals followed by the currency sign.
        strSum = String.format(Locale.getDefault(), "%.2f %s", roundedValue, (receipt.isEur() ? "\u20ac" : "Kč"));
        final boolean sumup = Configuration.isSumUp(getActivity());
        final boolean premium = DataHelper.isPremiumAllowed(getActivity());

        Button buttonCard = (Button) dialogView.findViewById(R.id.button_card);
        buttonCard.setVisibility(Configuration.isConfirm(getActivity()) ? View.VISIBLE : View.GONE);
        buttonCard.setText("\n" + getString(R.string.By_card).toUpperCase() + " " + strSum + "\n");
        buttonCard.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                receipt.setPaymentMethod(1);
                receipt.setShopId((String) spinner.getSelectedItem());
                // Setting 0 stores "NEREGISTROVAT" as the FIK and 1 clears it; any other value
                // leaves the FIK unchanged.
                switch (Configuration.getRegByCard(getActivity()))
                {
                    case 0:
                        receipt.setFik("NEREGISTROVAT");
                        break;
                    case 1:
                        receipt.setFik("");
                        break;
                }
                // Sending then waits for SumUp login and checkout in onActivityResult, with the
                // dialog still open.
                if (sumup && premium) {
                    // spustim SUMUP zavolanim logovacho pokutu
                    SumUpLogin login = SumUpLogin.builder("YOUR_SUMUP_AFFILIATE_KEY").build();
                    SumUpAPI.openLoginActivity(getActivity(), login, REQUEST_CODE_LOGIN);
                }
                else {
                    EetSenderTask eetSenderTask = new EetSenderTask(getActivity(), receipt, listener);
                    eetSenderTask.execute();
                    dismiss();
                }
            }
        });
        dialogView.findViewById(R.id.imageview_sumup).setVisibility(sumup ? View.VISIBLE : View.GONE);
        dialogView.findViewById(R.id.imageview_disabled).setVisibility(sumup && !premium ? View.VISIBLE : View.GONE);

        // Second card button, shown only when both the confirm and next-card-terminal settings are
        // on; it sends directly without SumUp.
        Button rlcard2 = (Button) dialogView.findViewById(R.id.button_card2);
        rlcard2.setVisibility(Configuration.isConfirm(getActivity()) && Configuration.isNextCardTerminal(getActivity()) ? View.VISIBLE : View.GONE);
        rlcard2.setText("\n" + getString(R.string.By_card).toUpperCase() + " " + strSum + "\n");
        rlcard2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                receipt.setPaymentMethod(1);
                receipt.setShopId((String) spinner.getSelectedItem());
                switch (Configuration.getRegByCard(getActivity()))
                {
                    case 0:
                        receipt.setFik("NEREGISTROVAT");
                        break;
                    case 1:
                        receipt.setFik("");
                        break;
                }
                EetSenderTask eetSenderTask = new EetSenderTask(getActivity(), receipt, listener);
                eetSenderTask.execute();
                dismiss();
            }
        });

        EditText editText = (EditText) dialogView.findViewById(R.id.editText_receivedAmount);
        editText.setVisibility(Configuration.isReceivedAmount(getActivity()) ? View.VISIBLE : View.GONE);
        editText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {

                // Empty or bad input counts as 0, so the diff turns negative and the title falls
                // back to the plain payment text.
                double inputValue = 0.0;

                try {
                    inputValue = Double.valueOf(s.toString().replace(',', '.'));
                } catch (Exception e) {
                }

                double diff = inputValue - roundedValue;

                // Change is shown only for overpayment, e.g. sum 87.00 with 100 typed gives a
                // title ending "13 Kč" for CZK.
                if (diff > 0) {
                    String strDiff = String.format(Locale.getDefault(), (receipt.isEur() ? "%.2f \u20ac" : "%.0f Kč"), diff);
                    getDialog().setTitle(getString(R.string.Return) + " " + strDiff);
                }
                else {
                    getDialog().setTitle(R.string.Payment);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Build the dialog
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .setTitle(R.string.Payment)
                .create();

        dialog.setCanceledOnTouchOutside(false);

        // The soft keyboard opens at once only when the amount field is shown and the
        // keyboard-hidden setting is off.
        if (Configuration.isReceivedAmount(getActivity()) && !Configuration.isKeyboardHidden(getActivity())) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        return dialog;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the receipt here lets onCreateDialog rebuild it, with its current changes, on
        // recreation.
        outState.putString("receipt", receipt.getReceiptAsJsonString());
    }


}
