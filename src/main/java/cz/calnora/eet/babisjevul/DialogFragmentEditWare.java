/*
 * Lets the user create or edit a ware or a category in the host ActivityWares2's list. onAttach
 * stores the host activity before onCreateDialog runs. onCreateDialog reads pos and parentId,
 * takes the existing entry from listWares or builds a new Item with the default VAT, sets
 * visibility flags from Configuration and fills the fields. All three buttons go to onClick, which
 * copies the fields back into item and calls removeItem, addItem or updateItem on the host. The
 * radio buttons toggle isCategory, which hides the code, price, amount, VAT and special-tax views
 * and switches the spinner icons between folder and receipt.
 */
package cz.calnora.eet.babisjevul;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class DialogFragmentEditWare extends DialogFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
	/**
	 * In onClick, -1 sends the item to addItem and any other value sends it to updateItem.
	 */
	private int pos;

	/**
	 * Set on new items only, both when they are built and again in the add branch of onClick.
	 */
	private long parentId;

	private ImageView imageviewSpecTax;

	private TextView textviewCode;
	private TextView textviewPrice;
	private TextView textviewPriceEur;
	private TextView textviewAmount;
	private TextView textviewVat;

	private Button buttonSave;
	private Button buttonSaveAndNew;
	private Button buttonRemove;

	private RadioButton radioIsCategory;
	private RadioButton radioIsWare;

	private CheckBox checkboxSpecTax;

	private EditText edittextCode;
	private EditText edittextName;
	private EditText edittextPrice;
	private EditText edittextPriceEur;
	private EditText edittextAmount;
	private EditText edittextVat;

	private Spinner spinnerColors;

	private Activity activity;

	/**
	 * Filled from Configuration in onCreateDialog; each view is shown only when its flag is set
	 * and isCategory is false.
	 */
	private boolean isEur;
	private boolean isCzk;
	private boolean isAmountVisible;
	private boolean isVatVisible;
	private boolean isSpecialTaxMode;
	private boolean isCodeVisible;
	/**
	 * Starts from item.type == 2 when editing and false for a new entry, then follows the radio
	 * buttons; the spinner adapter also reads it to pick its icon.
	 */
	private boolean isCategory;
	/**
	 * Chooses which price pair the two price fields edit: priceExclTax and priceEurExclTax when
	 * true, price and priceEur otherwise. It is true only when the tax setting is also on.
	 */
	private boolean isExcludeTax;

	/**
	 * When editing, this is the same object held in listWares, so the writes in onClick change the
	 * list entry before updateItem is called.
	 */
	private Item item;

	//selectable item colors (Material palette)
	private List<Integer> LIST_COLORS = Arrays.asList(
			0xfff44336, //red
			0xffe91e63, //pink
			0xff9c27b0, //purple
			0xff673ab7, //dark purple
			0xff3f51b5, //indigo
			0xff2196f3, //blue
			0xff03a9f4, //blue light
			0xff00bcd4, //cyan
			0xff009688, //teal
			0xff4caf50, //green
			0xff8bc34a, //green light
			0xffcddc39, //lime
			0xffffeb3b, //yellow
			0xffffc107, //amber
			0xffff9800, //orange
			0xffff5722, //orange dark
			0xff795548, //brown
			0xff9e9e9e, //grey
			0xff607d8b  //blue grey
	);

	public DialogFragmentEditWare ()
	{
		super();
	}

    //helper method to get double from EditText, returns 0 for empty or invalid input
	private double getDouble (EditText edittext)
	{
		double result = 0d;

		try
		{
			String string = edittext.getText().toString();

			// Double.valueOf accepts only '.' as the decimal separator, so "12,5" throws and the
			// field counts as 0, as does "abc".
			if (!string.isEmpty()) { result = Double.valueOf(string); }
		}
		catch (Exception e) { result = 0; }

		return result;
	}

    //method to create a new instance of this dialog with parameters
	public static DialogFragmentEditWare newInstance (int pos, long parentId)
	{
		DialogFragmentEditWare fragment = new DialogFragmentEditWare();

		Bundle bundle = new Bundle();

		// These keys must match the ones read at the top of onCreateDialog.
		bundle.putInt("pos", pos);
		bundle.putLong("parentId", parentId);

		fragment.setArguments(bundle);

		return fragment;
	}

	/**
	 * Prices are read according to isExcludeTax, so this must run after that flag is set in
	 * onCreateDialog.
	 */
	private void setEditValues (Item item)
	{
		checkboxSpecTax.setChecked(item.isSpecialTaxMode);

		edittextCode.setText(item.code);
		edittextName.setText(item.name);

		edittextPrice.setText(DataHelper.normalizePrice(isExcludeTax ? item.priceExclTax : item.price));
		edittextPriceEur.setText(DataHelper.normalizePrice(isExcludeTax ? item.priceEurExclTax : item.priceEur));

		edittextAmount.setText(DataHelper.normalizeAmount(item.amount));
		edittextVat.setText(DataHelper.normalizeNumber(item.vat));

		edittextName.requestFocus();
	}

	/**
	 * Applies the same conditions as setValuesVisibility, so each label hides together with its
	 * input; change both methods together.
	 */
	private void setFieldNamesVisibility ()
	{
		imageviewSpecTax.setVisibility(isSpecialTaxMode && !isCategory ? View.VISIBLE : View.GONE);
		textviewCode.setVisibility((isCodeVisible && !isCategory ? View.VISIBLE : View.GONE));
		textviewPrice.setVisibility((isCzk && !isCategory ? View.VISIBLE : View.GONE));
		textviewPriceEur.setVisibility((isEur && !isCategory ? View.VISIBLE : View.GONE));
		textviewAmount.setVisibility(isAmountVisible && !isCategory ? View.VISIBLE : View.GONE);
		textviewVat.setVisibility((isVatVisible && !isCategory ? View.VISIBLE : View.GONE));
	}

	private void setValuesVisibility ()
	{
		checkboxSpecTax.setVisibility((isSpecialTaxMode && !isCategory ? View.VISIBLE : View.GONE));
		edittextCode.setVisibility((isCodeVisible && !isCategory ? View.VISIBLE : View.GONE));
		edittextPrice.setVisibility((isCzk && !isCategory ? View.VISIBLE : View.GONE));
		edittextPriceEur.setVisibility((isEur && !isCategory ? View.VISIBLE : View.GONE));
		edittextAmount.setVisibility((isAmountVisible && !isCategory ? View.VISIBLE : View.GONE));
		edittextVat.setVisibility((isVatVisible && !isCategory ? View.VISIBLE : View.GONE));
	}

    //redraws the spinner so its icons (folder or receipt) match the current item type
	private void updateSpinnerIcon ()
	{
		// Makes the spinner rebuild its rows through getView and getDropDownView, which read
		// isCategory again.
		adapterColors.notifyDataSetChanged();
	}

	/**
	 * Each entry is a color int; each row shows a white folder or receipt icon tinted with the
	 * color at that row's position.
	 */
	public class ArrayAdapterSpinnerColors extends ArrayAdapter<Integer> implements SpinnerAdapter
	{
		private List<Integer> colors;

		public ArrayAdapterSpinnerColors (Context context, List<Integer> colors)
		{
			super(context,
					R.layout.layout_wares_listitem_color,
					colors);

			this.colors = colors;
		}

		public View getDropDownView (int position, View convertView, ViewGroup parent)
		{
			if (convertView == null) { convertView = View.inflate(getContext(), R.layout.layout_wares_listitem_color, null); }

			ImageView imageviewColor = (ImageView) convertView.findViewById(R.id.imageview_color);

			imageviewColor.setImageResource((isCategory ? R.mipmap.ic_folder_white_24dp : R.mipmap.ic_receipt_white_24dp));
			imageviewColor.setColorFilter(colors.get(position));

			return convertView;
		}

		/**
		 * Builds the same row as getDropDownView for the closed spinner, so the two methods must
		 * be changed together.
		 */
		public View getView (int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				convertView = inflater.inflate(R.layout.layout_wares_listitem_color, null);
			}

			ImageView iconColor = (ImageView) convertView.findViewById(R.id.imageview_color);

			iconColor.setImageResource((isCategory ? R.mipmap.ic_folder_white_24dp : R.mipmap.ic_receipt_white_24dp));
			iconColor.setColorFilter(colors.get(position));

			return convertView;
		}
	}

	/**
	 * Created in onCreateDialog; updateSpinnerIcon must not run before that.
	 */
	private ArrayAdapterSpinnerColors adapterColors;

	@Override
	public void onAttach (Activity activity)
	{
		super.onAttach(activity);
		// The casts to ActivityWares2 in onClick and onCreateDialog rely on this reference.
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged (CompoundButton buttonView, boolean isChecked)
	{
		// Each switch fires once for the button that was checked and once for the one that was
		// cleared; only the checked call is handled, so the refresh runs once.
		if (isChecked)
		{
			if (buttonView == radioIsCategory) { isCategory = true; }
			else if (buttonView == radioIsWare) { isCategory = false; }

			updateSpinnerIcon();
			setFieldNamesVisibility();
			setValuesVisibility();
		}
	}

	/**
	 * Shared by all three buttons. The fields are written into item before the button is
	 * identified, so Remove also stores the edited values first.
	 */
	@Override
	public void onClick (View view)
	{
		//set new values _from_ corresponding editorial fields
		item.isSpecialTaxMode = checkboxSpecTax.isChecked();

		item.code = edittextCode.getText().toString();
		item.name = edittextName.getText().toString();

		item.amount = getDouble(edittextAmount);
		item.vat = getDouble(edittextVat);

		// Formats the spinner's color as hex, so 0xfff44336 at position 0 becomes "#FFF44336";
		// every entry has alpha ff, so the width of 8 is always filled.
		item.color = String.format(Locale.US, "#%8X", LIST_COLORS.get(spinnerColors.getSelectedItemPosition()));

		if (!isExcludeTax) //prices include tax
		{
			item.price = getDouble(edittextPrice);
			item.priceEur = getDouble(edittextPriceEur);
		}
		else //tax not included in price
		{
			item.priceExclTax = getDouble(edittextPrice);
			item.priceEurExclTax = getDouble(edittextPriceEur);
		}

		// Receives the same flag that chose which price pair was just written.
		item.checkPrices(isExcludeTax);

		if (view == buttonRemove)
		{
			((ActivityWares2) activity).removeItem(item);

			this.dismiss();
		}
		else
		if (pos == -1) //new item
		{
			// 2 marks a category and 1 a ware, the same codes onCreateDialog tests with item.type
			// == 2.
			item.type = (isCategory ? 2 : 1);
			// A new category gets one more than the last category id stored in EetDb; a ware gets
			// 0.
			item.itemId = (isCategory ? new EetDb().getLastCategoryId(activity)+1 : 0);
			item.parentId = parentId;

			((ActivityWares2) activity).addItem(item);
		}
		else //edit item
		{
			((ActivityWares2) activity).updateItem(item);
		}

		// Save and new is hidden when editing, so it only follows the add branch. It keeps the
		// dialog open with a fresh item, while isCategory and the spinner's color stay as they
		// were.
		if (view == buttonSave) { this.dismiss(); }
		else
		if (view == buttonSaveAndNew)
		{
			item = new Item();

			item.vat = Configuration.getDefaultTax(activity); //use default VAT rate

			setEditValues(item);
		}
	}

	/**
	 * The order matters: views are looked up, item is chosen, the adapter and color are set, then
	 * the Configuration flags, which visibility and setEditValues need. Listeners are attached
	 * only after the radio buttons are checked, so onCheckedChanged does not fire during setup.
	 */
	@Override
	public Dialog onCreateDialog (Bundle savedInstanceState)
	{
		pos = getArguments().getInt("pos"); //-1 for a new item, otherwise position of the edited item
		parentId = getArguments().getLong("parentId"); //id of the parent category

		//get view of layout which has EditText field inside AlertDialog
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_wares_edit_ware, null);

		imageviewSpecTax = (ImageView) view.findViewById(R.id.imageView_specialTaxMode);
		textviewCode = (TextView) view.findViewById(R.id.textView_code);

		textviewPrice = (TextView) view.findViewById(R.id.textView_price);
		textviewPriceEur = (TextView) view.findViewById(R.id.textView_price_eur);
		textviewAmount = (TextView) view.findViewById(R.id.textView_amount);
		textviewVat = (TextView) view.findViewById(R.id.textView_vat);

		spinnerColors = (Spinner) view.findViewById(R.id.spinner_colors);

		radioIsCategory = (RadioButton) view.findViewById(R.id.radioButton_isCategory);
		radioIsWare = (RadioButton) view.findViewById(R.id.radioButton_isWare);

		buttonSave = (Button) view.findViewById(R.id.button_save);
		buttonSaveAndNew = (Button) view.findViewById(R.id.button_saveAndNew);
		buttonRemove = (Button) view.findViewById(R.id.button_remove);

		checkboxSpecTax = (CheckBox) view.findViewById(R.id.checkBox_specialTaxMode);

		edittextCode = (EditText) view.findViewById(R.id.editText_itemCode);
		edittextName = (EditText) view.findViewById(R.id.editText_itemName);

		edittextPrice = (EditText) view.findViewById(R.id.editText_itemPrice);
		edittextPriceEur = (EditText) view.findViewById(R.id.editText_itemPriceEur);
		edittextAmount = (EditText) view.findViewById(R.id.editText_itemAmount);
		edittextVat = (EditText) view.findViewById(R.id.editText_itemTax);

		// When editing, only the radio button for the item's own kind is shown, so a ware cannot
		// become a category or the reverse.
		if (pos >= 0)
		{
			item = ((ActivityWares2) activity).listWares.get(pos);

			view.findViewById(R.id.button_saveAndNew).setVisibility(View.GONE);

			isCategory = (item.type == 2);

			radioIsCategory.setText(getString(R.string.Edit_group));
			radioIsWare.setText(getString(R.string.Edit_ware));

			radioIsCategory.setVisibility((isCategory ? View.VISIBLE : View.GONE));
			radioIsWare.setVisibility((isCategory ? View.GONE : View.VISIBLE));

			radioIsCategory.setChecked(isCategory);
			radioIsWare.setChecked(!isCategory);

			buttonRemove.setVisibility(View.VISIBLE);
		}
		else //new item or category
		{
			item = new Item();

			item.vat = Configuration.getDefaultTax(activity); //use default VAT rate
			item.parentId = parentId;
			isCategory = false; //ware is the default state

			radioIsCategory.setText(R.string.New_group);
			radioIsWare.setText(R.string.New_ware);

			radioIsCategory.setVisibility(View.VISIBLE);
			radioIsWare.setVisibility(View.VISIBLE);

			buttonRemove.setVisibility(View.GONE);
		}

		adapterColors = new ArrayAdapterSpinnerColors(getActivity(), LIST_COLORS);

		spinnerColors.setAdapter(adapterColors);

		int index = 0;

		//find the item's color, last entry is used when not found
		for (index = 0; index < LIST_COLORS.size()-1; index ++) { if (LIST_COLORS.get(index).intValue() == item.getItemColorAsInt()) { break; } }

		spinnerColors.setSelection(index);

		isAmountVisible = Configuration.isStockSupported(activity);
		isVatVisible = Configuration.isTaxable(activity);
		isSpecialTaxMode = Configuration.isSpecialTaxMode(activity) && Configuration.isTaxable(activity);

		isCodeVisible = Configuration.isCodeSupported(activity);

		// The CZK price is always offered; the EUR price appears only when the exchange rate is
		// positive.
		isCzk = true;
		isEur = (Configuration.getExchangeRate(activity) > 0);

		isExcludeTax = (Configuration.isExcludeTax(activity) && Configuration.isTaxable(activity));

		// These run after the flags above, and updateSpinnerIcon runs after adapterColors exists.
		setFieldNamesVisibility();
		setValuesVisibility();
		updateSpinnerIcon();

		view.findViewById(R.id.textView_control).setVisibility(View.GONE);

		//events
		buttonSave.setOnClickListener(this); //OK button - you'll be dismissed
		buttonSaveAndNew.setOnClickListener(this); //dialog stays open for another item
		buttonRemove.setOnClickListener(this);

		radioIsWare.setOnCheckedChangeListener(this);
		radioIsCategory.setOnCheckedChangeListener(this);

		if (savedInstanceState == null) //fresh dialog, not restored from saved state
		{
			setEditValues(item);
		}

		return new AlertDialog.Builder(getActivity())
				.setView(view) //add layout with EditText to AlertDialog
				.create();
	}
}
