/*
 * Builds a storno receipt for an existing receipt. onCreate loads the receipt named by the
 * RECEIPT_ID extra together with its items, with every price negated, and the inherited item
 * editor shows them with the running sum on the done button. Pressing done marks the receipt as a
 * storno of the original number and clears its FIK (unless it is NEREGISTROVAT), its PKP and its
 * sum. It then either opens the payment dialog or sends the receipt right away through
 * EetSenderTask. onTaskDone returns the id of the receipt it gets back as STORNO_ID and closes the
 * activity.
 */
package cz.calnora.eet.babisjevul;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;

import cz.calnora.DeviceTc;

import java.util.List;

public class ActivityStorno extends ItemsActivity implements
        View.OnClickListener,
        EetSenderTask.OnDoneListener {

    private Receipt receipt;
    private Button buttonDone;

    @Override
    void onItemAdded(Item item) {
    }

    @Override
    void onItemCategoryClicked(Item item) {
    }

    @Override
    void onItemCreated(Item item) {
        // New items get the configured default tax rate.
        item.vat = Configuration.getDefaultTax(this);
    }

    @Override
    public void onClick(View v) {
        // The edited items replace the loaded ones, and the original receipt number becomes the
        // storno number.
        receipt.setItems(super.getItems());
        receipt.setStornoNumber(receipt.getNumber());
        if (!"NEREGISTROVAT".equals(receipt.getFik())) {
            receipt.setFik(null);
        }
        receipt.setPkp(null);
        receipt.setSum(0);
        // The payment dialog is used when confirmation or entry of the received amount is enabled;
        // otherwise the receipt is sent at once with this activity as the done listener.
        if (Configuration.isConfirm(this)
                || Configuration.isReceivedAmount(this)) {
            DialogFragmentPaymentOld fragmentPlatbaMinus = DialogFragmentPaymentOld.newInstance(receipt);
            fragmentPlatbaMinus.show(getSupportFragmentManager(), "dialogPayment");
        } else {
            // tisknout/odeslat ihned
            EetSenderTask.OnDoneListener delegate = this;
            EetSenderTask runner = new EetSenderTask(this,
                    receipt,
                    delegate);
            runner.execute();
        }
    }

    @Override
    public void onItemChanged(Item item, int i) {
        super.showSum(buttonDone);
    }

    @Override
    public void onItemFocused(Item item) {
    }

    @Override
    public void onItemRemoved(Item item) {
        super.showSum(buttonDone);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Configuration.initDefaultPreferences(this);
        long receiptId = getIntent().getLongExtra("RECEIPT_ID", 0L);
        receipt = new EetDb().getReceiptById(this, receiptId);
        List<Item> items;
        // Prices are negated only on a fresh start. After recreation the items come from the saved
        // JSON, which already holds negated values, so negating them again would flip them back to
        // positive.
        if (savedInstanceState == null) {
            receipt.setReceivedAmount(0);
            items = new EetDb().getItemsByTypeAndParentId(this, 0, receiptId);
            for (Item item: items) {
                item.price = -item.price;
                item.priceEur = -item.priceEur;
                item.priceExclTax = -item.priceExclTax;
                item.priceEurExclTax = -item.priceEurExclTax;
            }
        } else {
            items = DataHelper.getItemsByJsonString(savedInstanceState.getString("items"));
        }
        super.setItems(items);

        setContentView(R.layout.app_bar_activity_main);

        isVatVisible = Configuration.isTaxable(this);
        isNameEditable = Configuration.isNameEditable(this);
        isPriceEditable = Configuration.isPriceEditable(this);
        isAmountEditable = Configuration.isAmountEditable(this);
        isVatEditable = Configuration.isVatEditable(this);
        // Special tax mode and excluded tax apply only when tax is enabled; the single & still
        // evaluates both calls.
        isSpecialTaxMode = Configuration.isSpecialTaxMode(this) & Configuration.isTaxable(this);
        isExcludeTax = Configuration.isExcludeTax(this) & Configuration.isTaxable(this);
        // The amount column shows when amounts are editable or when items are merged.
        isAmountVisible = Configuration.isAmountEditable(this) | Configuration.isMergeItems(this);
        isZeroPriceEnabled = Configuration.isZeroPriceEnabled(this) && Configuration.isZeroItemEnabled(this);

        super.onCreate(savedInstanceState);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        buttonDone = (Button) findViewById(R.id.button_done);
        buttonDone.setOnClickListener(this);
        String text = Configuration.getKeyEnterText(this);
        buttonDone.setText(text.isEmpty() ? getString(R.string.Print_receipt) : text);
        buttonDone.setTextSize(TypedValue.COMPLEX_UNIT_SP, Configuration.getButtonsTextSize(this));
        (findViewById(R.id.button_list)).setVisibility(View.INVISIBLE);
        super.showPrices(!receipt.isEur(), receipt.isEur());
        super.showSum(buttonDone);
        getSupportActionBar().setSubtitle(receipt.getComment());

        android.content.res.Configuration configuration = getResources().getConfiguration();
        // In portrait orientation the wares layout is hidden.
        if (configuration.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
            (findViewById(R.id.linearLayout_wares)).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        DeviceTc.getInstance().close(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the edited items as JSON so that onCreate can restore them without reloading and
        // negating them again.
        outState.putString("items", DataHelper.getItemsAsJsonString(super.getItems()));
    }

    @Override
    public void onTaskDone(Receipt receipt) {
        // The caller gets the returned receipt's id in STORNO_ID on the same intent that started
        // this activity.
        getIntent().putExtra("STORNO_ID", receipt.getId());
        setResult(RESULT_OK, getIntent());
        finish();
    }
}
