/*
 * Keeps a receipt's items in a list and mirrors them in a vertical layout of inflated line views,
 * one per item, each view tagged with its Item. Text watchers, editor-action and click listeners
 * write user edits back into the tagged Item and report them through the abstract callbacks, which
 * the subclass implements. showSum walks the list to recompute discount rows and the total, then
 * updates the toolbar title, the customer display and the pay button. The visibility and
 * editability flags and the currency flags are shared state read whenever a row is built or
 * refreshed. Before this onCreate runs, the subclass must supply a non-null list through setItems
 * and a content view that holds the header, toolbar and item container ids.
 */
package cz.calnora.eet.babisjevul;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

public abstract class ItemsActivity extends AppCompatActivity implements View.OnFocusChangeListener {

    /**
     * Kept index-aligned with the children of layoutItems: item i is the tag of child i.
     * refreshVatViews and setAndShowPrice pair items.get(i) with getChildAt(i) and rely on this.
     */
    private List<Item> items;
    /**
     * Read once in onCreate from Configuration and only passed on to CustomerDisplay.show.
     */
    private int hardware;

    /**
     * Assigned in onCreate. Every method that touches rows needs onCreate to have run first.
     */
    public LinearLayout layoutItems;
    /**
     * These flags are read when a row is inflated, so changing them later affects existing rows
     * only through refreshVatViews or showPrices.
     */
    public boolean isCodeVisible = false;
    public boolean isFolderVisible = false;
    public boolean isCheckboxVisible = false;
    public boolean isAmountVisible = true;
    public boolean isVatVisible = true;
    public boolean isNameEditable = true;
    public boolean isPriceEditable = true;
    public boolean isAmountEditable = true;
    public boolean isVatEditable = true;
    public boolean isSpecialTaxMode = false;
    public boolean isExcludeTax = false;
    public boolean isZeroPriceEnabled = false;

    /**
     * Set by showPrices. Both can be true, which shows both price columns, but isEur alone decides
     * which price is summed, displayed and written by setAndShowPrice.
     */
    private boolean isCzk = true;
    private boolean isEur = false;

    /**
     * Set around programmatic focus changes so onFocusChange does not report a focus the user did
     * not make.
     */
    private boolean focusListenerDisabled = false;

    abstract void onItemCreated(Item item);
    abstract void onItemChanged(Item item, int viewId);
    abstract void onItemFocused(Item item);
    abstract void onItemAdded(Item item);
    abstract void onItemRemoved(Item item);
    abstract void onItemCategoryClicked(Item item);

    /**
     * Attached to the price fields and the VAT field, and to the amount field when VAT is hidden
     * or not editable. Pressing Next there can grow the receipt by one blank row.
     */
    private class LocalEditorActionListener implements TextView.OnEditorActionListener {

        private Item item;

        LocalEditorActionListener(Item item) {
            this.item = item;
        }

        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                // An unparsable entry consumes the action, so focus stays on the field.
                if (!isValidEntry((EditText) textView)) {
                    return true;
                }
                // Only the last row appends a new item. For other rows false is returned, so the
                // system's default Next handling moves focus.
                if (item == items.get(items.size() - 1)) {
                    Item newItem = new Item();
                    items.add(newItem);
                    onItemCreated(newItem);
                    addItemToView(newItem);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Validates by trying to parse the field's text for its id. Empty or malformed text throws,
     * which is caught and turned into false. The price case falls through to the name case's
     * return true. Ids not listed, including the code field, return false. Example: an amount of
     * "3" gives true, while "" gives false.
     */
    private boolean isValidEntry(EditText editText) {
        try {
            String s = editText.getText().toString();
            switch (editText.getId()) {
                case R.id.editText_itemAmount:
                    Integer intVal = Integer.valueOf(s);
                    return true;
                case R.id.editText_itemPrice:
                    Double doubleVal = Double.valueOf(s);
                case R.id.editText_itemName:
                    return true;
                case R.id.editText_itemPriceEur:
                    Double doubleValEur = Double.valueOf(s);
                    return true;
                case R.id.editText_itemTax:
                    intVal = Integer.valueOf(s);
                    return true;
            }
            return false;
        }
        catch (Exception e) {}
        return false;
    }

    /**
     * The row's tag identifies the item to drop from both the list and the layout. The list is
     * never left empty, which keeps showSum's last-item lookups valid.
     */
    private void removeItemInView(View view) {
        Item item = (Item) view.getTag();
        items.remove(item);
        layoutItems.removeView(view);

        // in case of empty list, we add a new empty item
        if (items.size() == 0) {
            item = new Item();
            items.add(item);
            onItemCreated(item);
            addItemToView(item);
        }
    }

    /**
     * One watcher per field per row, bound to the row's item and the field's id. Each change is
     * copied into the matching Item field.
     */
    private class LocalTextWacher implements TextWatcher {

        Item item;
        int viewId;

        LocalTextWacher(Item item, int viewId) {
            this.item = item;
            this.viewId = viewId;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

        @Override
        public void afterTextChanged(Editable editable) {
            // Set by refreshItemInView while it rewrites fields. Without it, clearing the amount
            // and VAT fields would zero item.amount and item.vat.
            if (suppressTextChanges) {
                return;
            }
            // Empty text stores 0. Unparsable text throws and is swallowed, so the item keeps its
            // previous value and no callback fires.
            try {
                String s = editable.toString();
                switch (viewId) {
                    case R.id.editText_itemCode:
                        item.code = s;
                        break;
                    case R.id.editText_itemName:
                        item.name = s;
                        break;
                    case R.id.editText_itemPrice:
                        // With tax-exclusive entry the typed price goes to the ExclTax fields, and
                        // price/priceEur are left untouched.
                        if (isExcludeTax) {
                            item.priceExclTax = s.isEmpty() ? 0 : Double.valueOf(s);
                        }
                        else {
                            item.price = s.isEmpty() ? 0 : Double.valueOf(s);
                        }
                        break;
                    case R.id.editText_itemPriceEur:
                        if (isExcludeTax) {
                            item.priceEurExclTax = s.isEmpty() ? 0 : Double.valueOf(s);
                        }
                        else {
                            item.priceEur = s.isEmpty() ? 0 : Double.valueOf(s);
                        }
                        break;
                    case R.id.editText_itemAmount:
                        item.amount = s.isEmpty() ? 0 : Double.valueOf(s);
                        break;
                    case R.id.editText_itemTax:
                        item.vat = s.isEmpty() ? 0 : Integer.valueOf(s);
                        break;
                }

                // Edits to non-ware items reach onItemChanged only when they change the amount.
                if (item.type == Item.TYPE_WARE_ITEM || viewId == R.id.editText_itemAmount) {
                    onItemChanged(item, viewId);
                }
            }
            catch (Exception e) {}
        }
    }

    View.OnClickListener specialTaxClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The checkbox sits directly in the row view, so its parent's tag is the row's Item.
            // The same parent lookup is used by the category and remove listeners.
            View itemView = (View) view.getParent();
            Item item = (Item) itemView.getTag();
            // findViewById on the clicked view with its own id returns that same checkbox.
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox_specialTaxMode);
            item.isSpecialTaxMode = checkBox.isChecked();
            onItemChanged(item, R.id.checkBox_specialTaxMode);
        }
    };

    View.OnClickListener categoryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            View itemView = (View) view.getParent();
            Item item = (Item) itemView.getTag();
            onItemCategoryClicked(item);
        }
    };

    View.OnClickListener removeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Removal happens first. The view keeps its tag afterwards, so the removed item can
            // still be read and passed to onItemRemoved.
            View itemView = (View) view.getParent();
            removeItemInView(itemView);
            Item item = (Item) itemView.getTag();
            onItemRemoved(item);
        }
    };

    /**
     * Stores the currency choice, then toggles the header labels and each existing row's CZK/EUR
     * price field to match. Rows built later read the same flags in addItemToView.
     */
    public void showPrices(boolean isCzk, boolean isEur) {
        this.isCzk = isCzk;
        this.isEur = isEur;

        ((TextView) findViewById(R.id.textView_price)).setVisibility(isCzk ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.textView_price_eur)).setVisibility(isEur ? View.VISIBLE : View.GONE);

        int itemsCount = layoutItems.getChildCount();
        for (int i = 0; i < itemsCount; i++) {
            View itemView = layoutItems.getChildAt(i);
            ((TextView) itemView.findViewById(R.id.editText_itemPrice)).setVisibility(isCzk ? View.VISIBLE : View.GONE);
            ((TextView) itemView.findViewById(R.id.editText_itemPriceEur)).setVisibility(isEur ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * enabled masks VAT editability, VAT visibility, special tax mode and tax-exclusive mode.
     * Example: enabled=false with vatEditable=true and excludeVat=true leaves isVatEditable and
     * isExcludeTax false.
     */
    public void refreshVatViews(boolean enabled,
                                boolean nameEditable,
                                boolean priceEditable,
                                boolean amountEditable,
                                boolean vatEditable,
                                boolean specialTaxMode,
                                boolean excludeVat,
                                boolean isAmountVisible,
                                boolean zeroPriceEnabled) {
        isNameEditable = nameEditable;
        isPriceEditable = priceEditable;
        isAmountEditable = amountEditable;
        isVatEditable = enabled & vatEditable;
        isVatVisible = enabled;
        isSpecialTaxMode = specialTaxMode & enabled;
        isExcludeTax = excludeVat & enabled;
        this.isAmountVisible = isAmountVisible;
        this.isZeroPriceEnabled = zeroPriceEnabled;

        findViewById(R.id.textView_vat).setVisibility(isVatVisible ? View.VISIBLE : View.GONE);
        findViewById(R.id.imageView_specialTaxMode).setVisibility(isSpecialTaxMode ? View.VISIBLE : View.GONE);
        findViewById(R.id.textView_amount).setVisibility(this.isAmountVisible ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.textView_price)).setText(isExcludeTax ? "Kč za kus\nbez DPH" : "Kč za kus");
        ((TextView) findViewById(R.id.textView_price_eur)).setText(isExcludeTax ? "EUR za kus\nbez DPH" : "EUR za kus");

        int itemsCount = layoutItems.getChildCount();
        for (int i = 0; i < itemsCount; i++) {
            View itemView = layoutItems.getChildAt(i);
            // Relies on the list and layout having the same order and length.
            Item item = items.get(i);
            EditText itemTax;

            CheckBox specialTaxCheckBox = (CheckBox) itemView.findViewById(R.id.checkBox_specialTaxMode);
            specialTaxCheckBox.setVisibility(isSpecialTaxMode ? View.VISIBLE : View.GONE);
            specialTaxCheckBox.setEnabled(isVatEditable);

            EditText itemName = (EditText) itemView.findViewById(R.id.editText_itemName);
            // Names and prices stay editable only for ware items, even when the editable flags are
            // true.
            itemName.setEnabled(item.type == Item.TYPE_WARE_ITEM && isNameEditable);
            itemName.setHighlightColor(itemName.isEnabled() ? 0xFF81D4FA : 0x80BDBDBD);

            ((TextView) itemView.findViewById(R.id.editText_itemPrice)).setEnabled(item.type == Item.TYPE_WARE_ITEM && isPriceEditable);
            ((TextView) itemView.findViewById(R.id.editText_itemPriceEur)).setEnabled(item.type == Item.TYPE_WARE_ITEM && isPriceEditable);

            EditText itemAmount = (EditText) itemView.findViewById(R.id.editText_itemAmount);
            itemAmount.setEnabled(isAmountEditable);
            itemAmount.setVisibility(isAmountVisible ? View.VISIBLE : View.GONE);

            itemTax = (EditText) itemView.findViewById(R.id.editText_itemTax);
            itemTax.setVisibility(isVatVisible ? View.VISIBLE : View.GONE);
            itemTax.setEnabled(isVatEditable);
        }
    }

    /**
     * Writes a computed discount price into the item and its visible field. In EUR mode it writes
     * priceEur whatever isExcludeTax is. Otherwise it chooses the ExclTax or inclusive CZK field.
     */
    private void setAndShowPrice(int index, double price) {
        View itemView = layoutItems.getChildAt(index);
        Item item = items.get(index);
        EditText itemPrice;

        if (isEur) {
            item.priceEur = price;
            itemPrice = (EditText) itemView.findViewById(R.id.editText_itemPriceEur);
        }
        else {
            if (isExcludeTax) {
                item.priceExclTax = price;
            }
            else {
                item.price = price;
            }
            itemPrice = (EditText) itemView.findViewById(R.id.editText_itemPrice);
        }

        // setText triggers the row's text watcher, which parses the formatted text back into the
        // item.
        itemPrice.setText(String.format(Locale.getDefault(), "%.2f", DataHelper.round(price, 2)));
    }

    /**
     * Does two passes: per-item discounts and the running total first, then purchase discounts
     * applied to that total. Does nothing when no pay button is given.
     */
    public void showSum(Button btnPay) {

        if (btnPay == null) {
            return;
        }

        double sum = 0;
        boolean zeroItemPrice = false;
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);

            // A discount-on-item row takes its price from the row before it, with tmp as a
            // percentage. Example: previous price 50, amount 2, tmp -10 gives
            // Math.round(-1000)/100 = -10.0.
            if (item.type == Item.TYPE_DISCOUNT_ON_ITEM && i > 0) {
                Item prevItem = items.get(i - 1);
                double prevItemPrice = isEur ? prevItem.priceEur : isExcludeTax ? prevItem.priceExclTax : prevItem.price;
                double itemPrice = isEur ? item.priceEur : isExcludeTax ? item.priceExclTax : item.price;
                double newPrice = Math.round(prevItemPrice * prevItem.amount * item.tmp) / 100.0;
                // The price is rewritten only when it differs, which avoids a setText and its
                // watcher on every call.
                if (itemPrice != newPrice) {
                    setAndShowPrice(i, newPrice);
                }
            }

            if (item.type != Item.TYPE_DISCOUNT_ON_PURCHASE) {
                double price;
                if (isExcludeTax) {
                    price = isEur ? item.priceEurExclTax : item.priceExclTax;
                    if (!item.isSpecialTaxMode) {
                        // Tax-exclusive prices get VAT added unless the item is in special tax
                        // mode. Example: 100 at vat 21 counts as 121.
                        price *= (item.vat + 100.0) / 100.0;
                    }
                }
                else {
                    price = isEur ? item.priceEur : item.price;
                }
                // A named item priced zero marks the receipt, and the pay button then depends on
                // isZeroItemEnabled.
                if (price == 0 && !item.name.isEmpty()) {
                    zeroItemPrice = true;
                }

                // Each line is rounded to two decimals before it is added, so the total is a sum
                // of rounded lines.
                sum += DataHelper.round(price * item.amount, 2);
            }

            "VP".equals(item.itemType);
        }
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);

            if (item.type == Item.TYPE_DISCOUNT_ON_PURCHASE) {
                // Uses the total reached so far, so a later purchase discount also includes
                // earlier purchase discounts. Example: sum 200 and tmp -5 give -10, and the sum
                // becomes 190.
                double newPrice = item.tmp / 100.0 * sum;
                double itemPrice = isEur ? item.priceEur : isExcludeTax ? item.priceExclTax : item.price;
                if (itemPrice != newPrice) {
                    setAndShowPrice(i, newPrice);
                }
                sum += DataHelper.round(newPrice * item.amount, 2);
            }
        }

        String currency = isEur ? "€" : "Kč";
        // CZK totals are shown with no decimals and EUR totals with two.
        int decimals = isEur ? 2 : 0;
        String s = DataHelper.formatNumber(sum, decimals) + " " + currency + getString(R.string._total);

        getSupportActionBar().setTitle(s);

        // If the last row has an empty name, the row before it is shown instead, when one exists.
        Item customerDisplayItem = items.get(items.size() - 1);
        if (customerDisplayItem.name.isEmpty() && items.size() >= 2) {
            customerDisplayItem = items.get(items.size() - 2);
        }
        CustomerDisplay.show(this, hardware, customerDisplayItem.name, sum == 0 ? "" : s, sum);

        // enable/disable the PAY button
        btnPay.setEnabled( (sum != 0 || Configuration.isZeroEnabled(this)) &&  (!zeroItemPrice || Configuration.isZeroItemEnabled(this)) );
    }

    /**
     * Returns true when the item was merged into an existing row by raising that row's amount.
     * Otherwise it appends a copy with amount 1 and returns false.
     */
    public boolean insertItem(Item newItem, boolean groupIdenticalItems) {

        int addUnit = 1;
        if (groupIdenticalItems) {
            for (int i = 0; i < layoutItems.getChildCount(); i++) {
                View itemView = layoutItems.getChildAt(i);
                Item item = (Item) itemView.getTag();
                // Rows are identical when name, all three prices and VAT match. Code and type are
                // not compared.
                if (newItem.name.equals(item.name) && newItem.price == item.price && newItem.priceExclTax == item.priceExclTax &&
                        newItem.priceEur == item.priceEur && newItem.vat == item.vat) {
                    addUnit = 0;
                    item.amount++;
                    EditText viewItemAmount = (EditText) itemView.findViewById(R.id.editText_itemAmount);
                    EditText viewItemName = (EditText) itemView.findViewById(R.id.editText_itemName);
                    // The programmatic focus on the merged row is hidden from onFocusChange, and
                    // onItemFocused is called explicitly below instead.
                    focusListenerDisabled = true;
                    viewItemAmount.setText(DataHelper.normalizeAmount(item.amount));
                    viewItemName.requestFocus();
                    viewItemName.selectAll();
                    focusListenerDisabled = false;
                    itemView.findViewById(R.id.editText_itemPrice).setVisibility(isCzk ? View.VISIBLE : View.GONE);
                    itemView.findViewById(R.id.editText_itemPriceEur).setVisibility(isEur ? View.VISIBLE : View.GONE);
                    onItemFocused(item);
                    break;
                }
            }
        }

        if (addUnit ==1) {
            int receiptLimit = Configuration.getLimitReceiptItems(this);

            // Copying keeps the caller's object out of the list, so repeated inserts of one
            // template do not share state.
            newItem = new Item(newItem);
            newItem.amount = 1;
            View view = addItem(newItem);
            // A limit of 0 means unlimited. Over the limit, the just-added row is taken back out.
            if (items.size() <= receiptLimit || receiptLimit == 0) {
                onItemAdded(newItem);
                onItemFocused(newItem);
                double price = (isEur) ? newItem.priceEur : isExcludeTax ? newItem.priceExclTax : newItem.price;
                // A zero price when zero prices are not allowed moves focus to the new last row's
                // price field for entry.
                if (price == 0 && !Configuration.isZeroPriceEnabled(this)) {
                    ((EditText) layoutItems.getChildAt(layoutItems.getChildCount() - 1).findViewById(
                            isEur ? R.id.editText_itemPriceEur : R.id.editText_itemPrice)).requestFocus();
                }
            }
            else {
                removeItemInView(view);
                items.remove(newItem);
            }
        }

        return addUnit == 0;
    }

    /**
     * Clears everything and leaves one blank item, so the list is never empty.
     */
    public void removeAll() {
        layoutItems.removeAllViews();
        items.clear();
        Item item = new Item();
        items.add(item);
        onItemCreated(item);
        addItemToView(item);
    }

    /**
     * Appends to the list before building the view, because addItemToView compares the item
     * against the list's last element.
     */
    public View addItem(Item item) {
        items.add(item);
        View itemView = addItemToView(item);

        if (items.size() > 1) {
            Item prevItem = items.get(items.size() - 2);
            double prevPrice = (isEur) ? prevItem.priceEur : isExcludeTax ? prevItem.priceExclTax : prevItem.price;
            // The previous row is dropped when its price is zero and either zero prices are off,
            // or its name is the literal "Položka", or its name equals the new item's code. The
            // new item then takes its place.
            if (prevPrice == 0 && (!isZeroPriceEnabled || prevItem.name.equals("Položka") || prevItem.name.equals(item.code))) {
                View lastView = layoutItems.getChildAt(layoutItems.getChildCount() - 2);
                removeItemInView(lastView);
            }
        }

        return itemView;
    }

    /**
     * Read by every LocalTextWacher. Only refreshItemInView sets it.
     */
    boolean suppressTextChanges = false;

    /**
     * Builds one row from layout_line, binds it to the item via the tag, and configures each field
     * from the current flags. Callers add the item to the list first.
     */
    public View addItemToView(Item item) {
        LayoutInflater inflater = getLayoutInflater();
        View lineView = inflater.inflate(R.layout.layout_line, null, false);

        lineView.setTag(item);

        CheckBox checkBoxControll = (CheckBox) lineView.findViewById(R.id.checkBox_control);
        checkBoxControll.setVisibility(isCheckboxVisible ? View.VISIBLE : View.GONE);

        CheckBox checkBoxSpecialVat = (CheckBox) lineView.findViewById(R.id.checkBox_specialTaxMode);
        checkBoxSpecialVat.setChecked(item.isSpecialTaxMode);
        checkBoxSpecialVat.setOnClickListener(specialTaxClickListener);
        checkBoxSpecialVat.setVisibility(isSpecialTaxMode ? View.VISIBLE : View.GONE);
        if (isFolderVisible && item.type == 2 && isSpecialTaxMode) {
            checkBoxSpecialVat.setVisibility(View.INVISIBLE);
        }

        ImageButton imageButtonType = (ImageButton) lineView.findViewById(R.id.imageButton_type);
        imageButtonType.setOnClickListener(categoryClickListener);
        imageButtonType.setVisibility((isFolderVisible && item.type == 2) ? View.VISIBLE : View.GONE);

        EditText itemCode = (EditText) lineView.findViewById(R.id.editText_itemCode);
        itemCode.setText(item.code);
        itemCode.addTextChangedListener(new LocalTextWacher(item, R.id.editText_itemCode));
        itemCode.setVisibility(isCodeVisible ? View.VISIBLE : View.GONE);
        itemCode.setEnabled(isCodeVisible && item.type == 1);

        EditText itemName = (EditText) lineView.findViewById(R.id.editText_itemName);
        itemName.setText(item.name);
        itemName.addTextChangedListener(new LocalTextWacher(item, R.id.editText_itemName));
        // The listener is detached while the name field takes focus, so onFocusChange does not
        // fire. onItemFocused is called once explicitly further down.
        itemName.setOnFocusChangeListener(null);
        itemName.requestFocus();
        itemName.setOnFocusChangeListener(this);
        itemName.setEnabled(item.type == Item.TYPE_WARE_ITEM && isNameEditable);

        ColorStateList defaultEditableColor = itemName.getTextColors();
        // Disabled and default states get the same color, so non-editable fields are not shown
        // greyed out.
        ColorStateList nonEditableColor = new ColorStateList(new int[][]{{-android.R.attr.state_enabled},{}},
                new int[]{defaultEditableColor.getDefaultColor(),defaultEditableColor.getDefaultColor()});
        itemName.setTextColor(nonEditableColor);
        itemName.setHighlightColor(itemName.isEnabled() ? 0xFF81D4FA : 0x80BDBDBD);
        if (isCheckboxVisible) {
            // With checkboxes visible, the name background shows the item's color, and type 2 rows
            // also get a fixed text color.
            itemName.setBackgroundColor(item.getItemColorAsInt());
            if (item.type == 2) {
                itemName.setTextColor(Color.parseColor("#FFEB3B"));
            }
        }
        onItemFocused(item);

        EditText itemPrice = (EditText) lineView.findViewById(R.id.editText_itemPrice);
        double price = isExcludeTax ? item.priceExclTax : item.price;
        // zeroItem is computed from the list's last element, not from this item.
        boolean zeroItem = isZeroPriceEnabled && !items.get(items.size() - 1).name.equals("Položka");
        // Only the last row with a zero price and no zeroItem gets an empty price field, so the
        // user can type into it directly. Other rows show their stored price.
        if (item != items.get(items.size() - 1) || price != 0 || zeroItem) {
            itemPrice.setText(DataHelper.normalizePrice(price));
        }
        else {
            itemPrice.setText("");
        }
        itemPrice.addTextChangedListener(new LocalTextWacher(item, R.id.editText_itemPrice));
        itemPrice.setOnEditorActionListener(new LocalEditorActionListener(item));
        itemPrice.setOnFocusChangeListener(this);
        itemPrice.setVisibility(isCzk ? View.VISIBLE : View.GONE);
        itemPrice.setEnabled(item.type == Item.TYPE_WARE_ITEM && isPriceEditable);
        itemPrice.setTextColor(nonEditableColor);

        EditText itemPriceEur = (EditText) lineView.findViewById(R.id.editText_itemPriceEur);
        double priceEur = isExcludeTax ? item.priceEurExclTax : item.priceEur;
        zeroItem = isZeroPriceEnabled && !items.get(items.size() - 1).name.equals("Položka");
        if (item != items.get(items.size() - 1) || priceEur != 0 || zeroItem) {
            itemPriceEur.setText(DataHelper.normalizePrice(priceEur));
        }
        else {
            itemPriceEur.setText("");
        }
        itemPriceEur.addTextChangedListener(new LocalTextWacher(item, R.id.editText_itemPriceEur));
        itemPriceEur.setOnEditorActionListener(new LocalEditorActionListener(item));
        itemPriceEur.setOnFocusChangeListener(this);
        itemPriceEur.setVisibility(isEur ? View.VISIBLE : View.GONE);
        itemPriceEur.setEnabled(item.type == Item.TYPE_WARE_ITEM && isPriceEditable);
        itemPriceEur.setTextColor(nonEditableColor);

        EditText itemAmount = (EditText) lineView.findViewById(R.id.editText_itemAmount);
        itemAmount.setText(DataHelper.normalizeAmount(item.amount));
        itemAmount.addTextChangedListener(new LocalTextWacher(item, R.id.editText_itemAmount));
        // With the VAT column hidden or locked, the amount field acts as the row's last field for
        // Next.
        if (!isVatVisible || !isVatEditable) {
            itemAmount.setOnEditorActionListener(new LocalEditorActionListener(item));
        }
        itemAmount.setOnFocusChangeListener(this);
        itemAmount.setVisibility(isAmountVisible ? View.VISIBLE : View.GONE);
        itemAmount.setEnabled(isAmountEditable);

        EditText itemTax = (EditText) lineView.findViewById(R.id.editText_itemTax);
        itemTax.setText(DataHelper.normalizeNumber(item.vat));
        itemTax.addTextChangedListener(new LocalTextWacher(item, R.id.editText_itemTax));
        itemTax.setOnEditorActionListener(new LocalEditorActionListener(item));
        itemTax.setOnFocusChangeListener(this);
        itemTax.setVisibility(isVatVisible ? View.VISIBLE : View.GONE);
        itemTax.setEnabled(isVatEditable);

        ImageButton imageButtonRemove = (ImageButton) lineView.findViewById(R.id.imageButton_delete);
        imageButtonRemove.setOnClickListener(removeClickListener);

        layoutItems.addView(lineView);

        return lineView;
    }

    /**
     * Replaces the list contents with dataItems in order, so list and layout stay aligned. An
     * empty input still yields one blank item.
     */
    public void setAndShowItems(List<Item> dataItems) {
        layoutItems.removeAllViews();
        items.clear();
        for (Item item : dataItems) {
            items.add(item);
            addItemToView(item);
        }
        if (dataItems.size() == 0) {
            Item item = new Item();
            onItemCreated(item);
            items.add(item);
            addItemToView(item);
        }
    }

    /**
     * Finds the row by identity, rewrites its name and clears its amount and VAT fields. The
     * watchers are suppressed, so item.amount and item.vat keep their values while the fields show
     * blank.
     */
    public void refreshItemInView(Item itemRefresh) {
        for (int i = 0; i < layoutItems.getChildCount(); i++) {
            View itemView = layoutItems.getChildAt(i);
            Item item = (Item) itemView.getTag();
            if (item == itemRefresh) {
                EditText itemName = (EditText) itemView.findViewById(R.id.editText_itemName);
                EditText itemAmount = (EditText) itemView.findViewById(R.id.editText_itemAmount);
                EditText itemTax = (EditText) itemView.findViewById(R.id.editText_itemTax);
                suppressTextChanges = true;
                focusListenerDisabled = true;

                itemName.setText(item.name);
                itemName.requestFocus();
                itemName.selectAll();
                itemAmount.setText("");
                itemTax.setText("");

                suppressTextChanges = false;
                focusListenerDisabled = false;
                // Callbacks run after both flags are reset, so the subclass sees a normal state.
                onItemFocused(item);
                onItemChanged(item, R.id.editText_itemName);
                break;
            }
        }
    }

    /**
     * Acts only on rows whose control checkbox is ticked. A non-null itemColor is stored and
     * painted, and onlyWares converts non-type-2 items to type 2. Rows already of type 2 are left
     * unchanged.
     */
    public void refreshSelectedItemsInView(boolean onlyWares, String itemColor) {
        int itemsCount = layoutItems.getChildCount();
        for (int i = 0; i < itemsCount; i++) {
            View itemView = layoutItems.getChildAt(i);
            CheckBox checkBox = (CheckBox) itemView.findViewById(R.id.checkBox_control);
            if (checkBox.isChecked()) {
                Item item = (Item) itemView.getTag();

                if (itemColor != null) {
                    item.color = itemColor;
                    itemView.findViewById(R.id.editText_itemName).setBackgroundColor(Color.parseColor(itemColor));
                }

                if (onlyWares) {
                    // The toggled value is 1 for type 2 and 2 for anything else. Only the result 2
                    // is applied.
                    int type = item.type == 2 ? 1 : 2;
                    // only conversion to a folder is applied
                    if (type == 2) {
                        item.type = type;
                        itemView.findViewById(R.id.checkBox_specialTaxMode).setVisibility(View.INVISIBLE);
                        itemView.findViewById(R.id.imageButton_type).setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Returns the live list, so callers' changes show up directly in this activity's state.
     */
    public List<Item> getItems() {
        return items;
    }

    public void setItems(List<Item> items) {
        this.items = items;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must already be set before these lookups. Otherwise findViewById returns null
        // here.
        hardware = Configuration.getHardware();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        findViewById(R.id.textView_control).setVisibility(isCheckboxVisible ? View.VISIBLE : View.GONE);
        findViewById(R.id.imageView_specialTaxMode).setVisibility(isSpecialTaxMode ? View.VISIBLE : View.GONE);
        findViewById(R.id.textView_code).setVisibility(isCodeVisible ? View.VISIBLE : View.GONE);
        findViewById(R.id.textView_amount).setVisibility(isAmountVisible ? View.VISIBLE : View.GONE);
        findViewById(R.id.textView_vat).setVisibility(isVatVisible ? View.VISIBLE : View.GONE);
        findViewById(R.id.textView_price).setVisibility(isCzk ? View.VISIBLE : View.GONE);
        findViewById(R.id.textView_price_eur).setVisibility(isEur ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.textView_price)).setText(isExcludeTax ? "Kč za kus\nbez DPH" : "Kč za kus");
        ((TextView) findViewById(R.id.textView_price_eur)).setText(isExcludeTax ? "EUR za kus\nbez DPH" : "EUR za kus");

        layoutItems = (LinearLayout) findViewById(R.id.linearLayout_items);
        // Guarantees at least one row before the initial views are built.
        if (items.size() == 0) {
            Item firstItem = new Item();
            items.add(firstItem);
            onItemCreated(firstItem);
        }
        // For every item except the last, addItemToView always fills the price fields, because the
        // item is not the list's last element.
        for (Item item : items) {
            addItemToView(item);
        }
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        if (focusListenerDisabled) {
            return;
        }
        if (b) {
            // Each focusable field sits directly in its row, so the parent's tag is the row's
            // Item.
            Item item = (Item) ((View) view.getParent()).getTag();
            onItemFocused(item);
        }
    }

    @Override
    public boolean onSupportNavigateUp(){
        // The toolbar's up arrow behaves like Back.
        onBackPressed();
        return true;
    }
}
