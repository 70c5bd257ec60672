package cz.calnora.eet.babisjevul;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cz.calnora.DeviceTc;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Calculator: the typed amount goes to the receipt as an item named after the pressed user button,
 * with that button's VAT rate. A long press edits the button, PAY pays the receipt.
 */
public class ActivityCalculator extends AppCompatActivity implements
        View.OnClickListener,
        View.OnLongClickListener,
        EetSenderTask.OnDoneListener {

    /**
     * Request codes of the SumUp activities started by the payment dialog.
     */
    private static final int REQUEST_CODE_LOGIN = 101;
    private static final int REQUEST_CODE_PAYMENT = 102;

    /**
     * User buttons in the order of their ids 0 to 4, as Configuration creates them by default.
     */
    private static final int[] USER_BUTTON_IDS = {
            R.id.button_user0, R.id.button_user1, R.id.button_user2, R.id.button_user3, R.id.button_user4};

    private static final int[] DIGIT_BUTTON_IDS = {
            R.id.button_0, R.id.button_1, R.id.button_2, R.id.button_3, R.id.button_4,
            R.id.button_5, R.id.button_6, R.id.button_7, R.id.button_8, R.id.button_9};

    private List<UserButton> userButtons;
    private List<Item> items = new ArrayList<>();
    private String amount = "";

    private TextView textViewAmount;
    private TextView textViewItems;
    private Button buttonPay;

    /**
     * One user button of the calculator.
     */
    public static class UserButton {
        int id;
        String name;
        double vat;

        public UserButton(int id, String name, double vat) {
            this.id = id;
            this.name = name;
            this.vat = vat;
        }
    }

    /**
     * The buttons as a JSON array, e.g. [{"id":0,"name":"Nealko","vat":15}].
     */
    public static String getUserButtonsAsString(List<UserButton> buttons) {
        JSONArray json = new JSONArray();
        try {
            for (UserButton button : buttons) {
                JSONObject o = new JSONObject();
                o.put("id", button.id);
                o.put("name", button.name);
                o.put("vat", button.vat);
                json.put(o);
            }
        } catch (Exception e) {
            Log.d("", "Chyba: " + e);
        }
        return json.toString();
    }

    /**
     * Reads the text of getUserButtonsAsString. An empty text (not set yet) gives an empty list.
     */
    public static List<UserButton> getUserButtons(String s) {
        List<UserButton> buttons = new ArrayList<>();
        if (s.isEmpty()) {
            return buttons;
        }
        try {
            JSONArray json = new JSONArray(s);
            for (int i = 0; i < json.length(); i++) {
                JSONObject o = json.getJSONObject(i);
                buttons.add(new UserButton(o.getInt("id"), o.getString("name"), o.getDouble("vat")));
            }
        } catch (Exception e) {
            Log.d("", "Chyba: " + e);
        }
        return buttons;
    }

    private UserButton getUserButtonById(int id) {
        for (UserButton button : userButtons) {
            if (button.id == id) {
                return button;
            }
        }
        return null;
    }

    private void showUserButtons() {
        boolean isTaxable = Configuration.isTaxable(this);
        for (int i = 0; i < USER_BUTTON_IDS.length; i++) {
            Button button = (Button) findViewById(USER_BUTTON_IDS[i]);
            UserButton userButton = getUserButtonById(i);
            if (userButton == null) {
                button.setVisibility(View.INVISIBLE);
                continue;
            }
            button.setVisibility(View.VISIBLE);
            button.setText(isTaxable
                    ? userButton.name + "\n" + DataHelper.normalizeNumber(userButton.vat) + " %"
                    : userButton.name);
        }
    }

    private void showAmount() {
        textViewAmount.setText(amount.isEmpty() ? "0" : amount);
    }

    /**
     * Lists the receipt rows and shows the total in the title, as the main screen does.
     */
    private void showSum() {
        StringBuilder sb = new StringBuilder();
        for (Item item : items) {
            sb.append(item.name)
                    .append("   ")
                    .append(DataHelper.formatNumberLoc(item.price * item.amount, 2))
                    .append(" Kč\n");
        }
        textViewItems.setText(sb.toString());
        double sum = Receipt.getSumByItems(items, false);
        getSupportActionBar().setTitle(DataHelper.formatNumber(sum, 0) + " Kč" + getString(R.string._total));
        buttonPay.setEnabled(!items.isEmpty() && (sum != 0 || Configuration.isZeroEnabled(this)));
    }

    /**
     * The typed amount becomes one item of the pressed button. Nothing typed adds nothing.
     */
    private void addItem(UserButton userButton) {
        if (amount.isEmpty()) {
            return;
        }
        double value;
        try {
            value = Double.valueOf(amount.replace(',', '.'));
        } catch (Exception e) {
            return;
        }
        Item item = new Item(userButton.name, 1, value, userButton.vat);
        // With tax excluded, the typed amount is the net price, as in the main screen's rows;
        // the gross price is computed from it.
        if (Configuration.isExcludeTax(this) & Configuration.isTaxable(this)) {
            item.price = 0;
            item.priceExclTax = value;
            item.computeTax(true, false);
        }
        items.add(item);
        amount = "";
        showAmount();
        showSum();
    }

    private void pay() {
        Receipt receipt = new Receipt();
        receipt.setItems(items);
        receipt.setSum(Receipt.getSumByItems(items, false));
        // With confirmation or a received amount enabled, the payment dialog runs first; otherwise
        // the receipt is sent at once.
        if (Configuration.isConfirm(this)
                || Configuration.isReceivedAmount(this)) {
            DialogFragmentPayment fragmentPayment = DialogFragmentPayment.newInstance(receipt);
            fragmentPayment.show(getSupportFragmentManager(), "dialogPayment");
        } else {
            EetSenderTask runner = new EetSenderTask(this, receipt, this);
            runner.execute();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        for (int i = 0; i < DIGIT_BUTTON_IDS.length; i++) {
            if (id == DIGIT_BUTTON_IDS[i]) {
                // A leading zero is replaced by the next digit.
                amount = (amount.equals("0") ? "" : amount) + i;
                showAmount();
                return;
            }
        }
        for (int i = 0; i < USER_BUTTON_IDS.length; i++) {
            if (id == USER_BUTTON_IDS[i]) {
                UserButton userButton = getUserButtonById(i);
                if (userButton != null) {
                    addItem(userButton);
                }
                return;
            }
        }
        switch (id) {
            case R.id.button_comma:
                if (!amount.contains(",")) {
                    amount = (amount.isEmpty() ? "0" : amount) + ",";
                    showAmount();
                }
                break;
            case R.id.button_clear:
                // C clears the typed amount; a second C with nothing typed clears the receipt.
                if (amount.isEmpty()) {
                    items.clear();
                    showSum();
                }
                amount = "";
                showAmount();
                break;
            case R.id.button_pay:
                pay();
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        for (int i = 0; i < USER_BUTTON_IDS.length; i++) {
            if (v.getId() == USER_BUTTON_IDS[i]) {
                UserButton userButton = getUserButtonById(i);
                if (userButton != null) {
                    DialogFragmentEditCalcButton dialog = DialogFragmentEditCalcButton.newInstance(
                            userButton.id, userButton.name, userButton.vat);
                    dialog.show(getFragmentManager(), "dialogEditButton");
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Called by DialogFragmentEditCalcButton: the button gets the new label and VAT rate, and all
     * buttons are saved.
     */
    public void onClickOkEditButton(int buttonId, String name, double vat) {
        UserButton userButton = getUserButtonById(buttonId);
        if (userButton != null) {
            userButton.name = name;
            userButton.vat = vat;
            Configuration.setCalcUserButtons(this, userButtons);
            showUserButtons();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calculator);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        textViewAmount = (TextView) findViewById(R.id.textView_amount);
        textViewItems = (TextView) findViewById(R.id.textView_items);
        buttonPay = (Button) findViewById(R.id.button_pay);
        buttonPay.setOnClickListener(this);
        findViewById(R.id.button_comma).setOnClickListener(this);
        findViewById(R.id.button_clear).setOnClickListener(this);
        for (int id : DIGIT_BUTTON_IDS) {
            findViewById(id).setOnClickListener(this);
        }
        for (int id : USER_BUTTON_IDS) {
            findViewById(id).setOnClickListener(this);
            findViewById(id).setOnLongClickListener(this);
        }

        if (savedInstanceState != null) {
            items = DataHelper.getItemsByJsonString(savedInstanceState.getString("items"));
            amount = savedInstanceState.getString("amount", "");
        }

        userButtons = Configuration.getCalcUserButtons(this);
        showUserButtons();
        showAmount();
        showSum();
    }

    @Override
    protected void onPause() {
        super.onPause();
        DeviceTc.getInstance().close(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("items", DataHelper.getItemsAsJsonString(items));
        outState.putString("amount", amount);
    }

    /**
     * SumUp answers to this activity; the open payment dialog gets the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_LOGIN || requestCode == REQUEST_CODE_PAYMENT) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("dialogPayment");
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onTaskDone(Receipt receipt) {
        // The receipt is paid: the calculator starts a new one.
        items.clear();
        amount = "";
        showAmount();
        showSum();
    }
}
