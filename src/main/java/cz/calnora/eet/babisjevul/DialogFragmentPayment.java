/*
 * Shows a payment dialog for one receipt and hands the paid receipt to an EetSenderTask. The
 * receipt arrives as JSON in the arguments or the saved state. onCreateDialog rebuilds it and
 * recomputes its sum, and onSaveInstanceState writes it back. The cash, card and tickets buttons
 * each record a method and shop id, then start the sender task and dismiss. With SumUp on and
 * premium allowed, the card button instead opens SumUp login, and onActivityResult chains a good
 * login to charge and a good checkout to sending. Typing into the three amount fields runs
 * processValue, which keeps the byCash, byCard and byTickets fields and from them updates the
 * title and which buttons are enabled.
 */
package cz.calnora.eet.babisjevul;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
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

public class DialogFragmentPayment extends DialogFragment {

    /**
     * Method codes stored on the receipt through setPaymentMethod and also passed to processValue
     * to pick which amount field an edit belongs to.
     */
    private static final int BY_CASH = 0;
    private static final int BY_CARD = 1;
    private static final int BY_TICKETS = 2;

    /**
     * Request codes that let onActivityResult tell a SumUp login result from a checkout result.
     */
    private static final int REQUEST_CODE_LOGIN = 101;
    private static final int REQUEST_CODE_PAYMENT = 102;
    private static final int REQUEST_CODE_PAYMENT_SETTINGS = 103;

    /**
     * Set in onCreateDialog from the host activity; ActivityStorno and ActivityCalculator are
     * taken as they are, and any other host is cast to ActivityMain. Every EetSenderTask started
     * here receives it.
     */
    private EetSenderTask.OnDoneListener listener;

    /**
     * Amounts typed for each method; NaN means the field is empty or not a number, which is how
     * processValue tells the methods in use from the unused ones.
     */
    private double byCash = Double.NaN;
    private double byCard = Double.NaN;
    private double byTickets = Double.NaN;

    private Button buttonCash;
    private Button buttonCard;
    private Button buttonPay;
    private Button buttonTickets;

    /**
     * Rebuilt from JSON in onCreateDialog; the button handlers and SumUp callbacks all change this
     * same instance before it is sent.
     */
    private Receipt receipt;

    /**
     * Starts a SumUp checkout for the whole receipt sum in EUR or CZK, without the success screen;
     * the result returns to onActivityResult under REQUEST_CODE_PAYMENT. It runs only after login
     * succeeds or reports an existing session.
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
     * Puts the receipt into the arguments as JSON so the fragment can be recreated from it;
     * onCreateDialog parses it back.
     */
    public static DialogFragmentPayment newInstance(Receipt receipt) {
        DialogFragmentPayment frag = new DialogFragmentPayment();
        Bundle args = new Bundle();
        args.putString("receipt", receipt.getReceiptAsJsonString());
        frag.setArguments(args);
        return frag;
    }

    /**
     * Stores the parsed edit in the field picked by paymentState, then sums and counts the filled
     * fields, sets the title to the sum plus any change due, and sets which buttons may be
     * pressed.
     */
    private void processValue(Editable s, int paymentState){
        double value = Double.NaN;
        try {
            // The comma is swapped for a dot so "12,50" parses as 12.5; empty or bad text throws,
            // and the exception is swallowed so value stays NaN.
            value = Double.valueOf(s.toString().replace(',', '.'));
        } catch (Exception e) {
        }
        switch (paymentState) {
            case BY_CASH:
                byCash = value;
                break;
            case BY_CARD:
                byCard = value;
                break;
            case BY_TICKETS:
                byTickets = value;
                break;
        }

        // receivedAmount stays NaN until some field holds a number, so an all-empty state yields a
        // NaN diff rather than minus the sum.
        double receivedAmount = Double.NaN;
        int countReceived = 0;

        if (!Double.isNaN(this.byCash)){
            receivedAmount = this.byCash;
            countReceived++;
        }

        // pridam platbu kartou
        if (!Double.isNaN(this.byCard)){
            if (Double.isNaN(receivedAmount)){
                receivedAmount = byCard;
            }
            else {
                receivedAmount += byCard;
            }
            countReceived++;
        }

        // pridam platbu tlustymi
        if (!Double.isNaN(this.byTickets)){
            if (Double.isNaN(receivedAmount)){
                receivedAmount = byTickets;
            }
            else {
                receivedAmount += byTickets;
            }
            countReceived++;
        }

        // Positive diff means overpayment, e.g. sum 87.00 and cash 100 give diff 13.00; NaN when
        // nothing is filled.
        double diff = Double.NaN;
        if (!Double.isNaN(receivedAmount)) {
            diff = receivedAmount - receipt.getSum();
        }

        String strDiff = "";
        String strSum = String.format(Locale.getDefault(), "%.2f %s", receipt.getSum(), (receipt.isEur() ? "\u20ac" : "Kč"));
        // Change is appended only for overpayment; CZK change is printed without decimals, so a
        // diff of 13.40 shows as "vrátit 13 Kč".
        if (!Double.isNaN(receivedAmount) && diff > 0) {
            strDiff = " - vrátit " + String.format(Locale.getDefault(), (receipt.isEur() ? "%.2f \u20ac" : "%.0f Kč"), diff);
        }
        SpannableString spanString = new SpannableString(strSum + strDiff);
        // Only the sum part of the title is coloured red; the change text keeps the default
        // colour.
        spanString.setSpan(new ForegroundColorSpan(Color.rgb(244, 67, 54)), 0, strSum.length(), 0);
        getDialog().setTitle(spanString);

        // A single-method button is enabled only when the other two fields are empty, and its own
        // field is either empty or covers the sum; a NaN diff compares false, so it never passes
        // the diff >= 0 test.
        buttonCash.setEnabled(Double.isNaN(this.byCard) && Double.isNaN(this.byTickets) && (Double.isNaN(this.byCash) || (diff >= 0)));
        buttonCard.setEnabled(Double.isNaN(this.byCash) && Double.isNaN(this.byTickets) && (Double.isNaN(this.byCard) || (diff >= 0)));
        buttonTickets.setEnabled(Double.isNaN(this.byCash) && Double.isNaN(this.byCard) && (Double.isNaN(this.byTickets) || (diff >= 0)));
        // The combined button needs at least two filled methods that together cover the sum, e.g.
        // cash 50 and card 40 on a sum of 87 give diff 3 and enable it.
        buttonPay.setEnabled((countReceived >= 2) && (diff >= 0));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive without an intent are ignored, leaving the dialog as it was.
        if(data == null) {
            return;
        }
        final Bundle extras = data.getExtras();
        // SumUp reports its own result code in the extras, and it alone decides what happens; the
        // activity resultCode argument is not read.
        final int resultCode2 = extras.getInt("smp-result-code");
        final String msg = extras.getString("smp-message");
        System.out.println("Result code: " + resultCode2);
        System.out.println("Message:     " + msg);

        switch (requestCode) {
            case REQUEST_CODE_LOGIN:
                // An existing login counts as success, so checkout starts either way; any other
                // login result leaves the dialog open with no message.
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
                    // Card type, masked last four digits and transaction code go into the comment,
                    // after any existing comment and a blank line, so the sent receipt carries the
                    // card transaction.
                    String txStatus = info.getCard().getType() + " **** **** **** " + info.getCard().getLast4Digits() +
                            "\n" + "Kód transakce " + info.getTransactionCode();

                    final String comment = receipt.getComment();
                    if (comment != null && !comment.isEmpty()){
                        receipt.setComment(comment + "\n\n" + txStatus);
                    }
                    else {
                        receipt.setComment(txStatus);
                    }

                    // Only a successful checkout sends the receipt and closes the dialog; a
                    // failure shows the SumUp message and code and keeps the dialog open.
                    EetSenderTask eetSenderTask = new EetSenderTask(getActivity(), receipt, listener);
                    eetSenderTask.execute();
                    dismiss();
                }
                else {
                    Utils.showDialogOK(getActivity(), "Chyba transakce", msg +
                            "\n\n" + "Kód chyby: " + resultCode2);
                }
                break;
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        // After recreation the receipt comes from onSaveInstanceState instead of the arguments, so
        // changes made to it before recreation are kept.
        String strDoc;
        if (savedInstanceState == null) {
            strDoc = getArguments().getString("receipt");
        }
        else {
            strDoc = savedInstanceState.getString("receipt", "");
        }
        receipt = new Receipt(strDoc);

        LayoutInflater inflater = this.getActivity().getLayoutInflater();
        @SuppressLint("InflateParams") final View dialogView = inflater.inflate(R.layout.dialog_payment, null);

        // The non-short-circuit & evaluates both settings; taxes are enabled only when both are
        // on. The sum is then recomputed from the items and rounded to two places, replacing the
        // sum carried in the JSON.
        boolean enableTaxes = Configuration.isExcludeTax(getContext()) & Configuration.isTaxable(getContext());
        receipt.checkItemsTaxes(enableTaxes, false);
        // nastavim spravnou sumu parakonu
        double sum = Receipt.getSumByItems(receipt.getItems(), receipt.isEur());
        double roundedValue = DataHelper.round(sum, 2);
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
        // A space-separated shop id setting fills the spinner; a single id hides the selector and
        // leaves the spinner without an adapter, so getSelectedItem gives null as the shop id.
        String shopIds = Configuration.getShopId(getContext());
        if (shopIds.contains(" ")) {
            String[] array = shopIds.split(" ");
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item, array);
            spinner.setAdapter(adapter);
        }
        else {
            dialogView.findViewById(R.id.layout_shopIds).setVisibility(View.GONE);
        }

        buttonCash = (Button) dialogView.findViewById(R.id.button_cash);
        buttonCash.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The received cash is recorded only for CZK receipts, and only when the cash
                // field parses; otherwise the receipt's received amount is left unchanged.
                receipt.setPaymentMethod(BY_CASH);
                double receivedAmount;
                try {
                    if (!receipt.isEur()) {
                        receivedAmount = Double.valueOf(((EditText) dialogView.findViewById(R.id.editText_receivedCash)).getText().toString().replace(',', '.'));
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

        // Read once while building the dialog; the card handler uses these captured values.
        final boolean sumup = Configuration.isSumUp(getActivity());
        final boolean premium = DataHelper.isPremiumAllowed(getActivity());

        buttonCard = (Button) dialogView.findViewById(R.id.button_card);
        buttonCard.setVisibility(Configuration.isConfirm(getActivity()) ? View.VISIBLE : View.GONE);
        buttonCard.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                receipt.setPaymentMethod(BY_CARD);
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
                // Here sending waits for login and checkout in onActivityResult, and the dialog
                // stays open meanwhile.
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
        // The disabled marker shows when SumUp is on but premium is not, the same case in which
        // card payment skips SumUp.
        dialogView.findViewById(R.id.imageview_disabled).setVisibility(sumup && !premium ? View.VISIBLE : View.GONE);

        buttonTickets = (Button) dialogView.findViewById(R.id.button_tickets);
        buttonTickets.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                receipt.setPaymentMethod(BY_TICKETS);
                receipt.setShopId((String) spinner.getSelectedItem());
                EetSenderTask eetSenderTask = new EetSenderTask(getActivity(), receipt, listener);
                eetSenderTask.execute();
                dismiss();
            }
        });

        buttonPay = (Button) dialogView.findViewById(R.id.button_pay);
        // The combined button and its amount field share one visibility, taken from the
        // received-amount setting.
        buttonPay.setVisibility(Configuration.isReceivedAmount(getActivity()) ? View.VISIBLE : View.GONE);
        dialogView.findViewById(R.id.editText_receivedAmount).setVisibility(buttonPay.getVisibility());
        buttonPay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // -1 is stored instead of a single method code when paying through the combined
                // button.
                receipt.setPaymentMethod(-1);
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

        EditText editTextCash = (EditText) dialogView.findViewById(R.id.editText_receivedCash);
        editTextCash.setVisibility(Configuration.isReceivedAmount(getActivity()) ? View.VISIBLE : View.GONE);
        // Each edit re-runs processValue, so the title and button states follow the three fields
        // as they change.
        editTextCash.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                processValue(s, BY_CASH);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        EditText editTextCard = (EditText) dialogView.findViewById(R.id.editText_receivedCard);
        editTextCard.setVisibility(Configuration.isReceivedAmount(getActivity()) ? View.VISIBLE : View.GONE);
        editTextCard.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                processValue(s, BY_CARD);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        EditText editTextTickets = (EditText) dialogView.findViewById(R.id.editText_receivedTickets);
        editTextTickets.setVisibility(Configuration.isReceivedAmount(getActivity()) ? View.VISIBLE : View.GONE);
        editTextTickets.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                processValue(s, BY_TICKETS);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Build the dialog
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .create();

        dialog.setCanceledOnTouchOutside(false);
        // Initial title is the red sum alone; processValue replaces it once amounts are typed.
        String strSum = String.format(Locale.getDefault(), "%.2f %s", receipt.getSum(), (receipt.isEur() ? "\u20ac" : "Kč"));
        SpannableString spanString = new SpannableString(strSum);
        spanString.setSpan(new ForegroundColorSpan(Color.rgb(244, 67, 54)), 0, strSum.length(), 0);
        dialog.setTitle(spanString);

        // The soft keyboard opens at once only when the amount fields are shown and the
        // keyboard-hidden setting is off.
        if (Configuration.isReceivedAmount(getActivity()) && !Configuration.isKeyboardHidden(getActivity())) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        return dialog;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the receipt here lets onCreateDialog rebuild it, with its current changes, when
        // the fragment is recreated.
        outState.putString("receipt", receipt.getReceiptAsJsonString());
    }


}
