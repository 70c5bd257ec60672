/*
 * Builds a dialog for entering one of several special receipt types, or for cancelling a stored
 * invoice receipt when a receipt is passed in. newInstance packs the type and the receipt's JSON
 * into the arguments. onCreateDialog reads them back, hides the input sections the type does not
 * use, wires the location radio buttons so only the matching fields are enabled, and sends the
 * collected values to the host activity on OK. A text watcher keeps OK enabled only while the
 * amount parses as a number, and onStart re-sets the amount text so that check runs once the
 * dialog is shown.
 */
package cz.calnora.eet.babisjevul;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.RadioButton;

public class DialogFragmentEkasaSpecialReceipt extends DialogFragment {
	
	/**
	 * Receipt type codes passed to newInstance and matched by the switch in onCreateDialog. The
	 * value 5 is not used here; any unlisted value falls to the default branch, which hides
	 * nothing and leaves the title null.
	 */
	public static final int TYPE_DEPOSIT = 0;
	public static final int TYPE_WITHDRAW = 1;
	public static final int TYPE_INVOICE = 2;
	public static final int TYPE_PARAGON = 3;
	public static final int TYPE_PARAGON_INVOICE = 4;
	public static final int TYPE_CUSTOMER = 6;
	public static final int TYPE_LOCATION = 7;
	
	/**
	 * Kept as a field, unlike the other inputs, because onStart must reach it after onCreateDialog
	 * has returned.
	 */
	private EditText editAmount;
	
	/**
	 * A null receipt stores a null string, which onCreateDialog treats as a new entry from the
	 * main screen. A non-null receipt is stored as JSON and turns the dialog into a storno of that
	 * receipt. The keys must match the ones read back in onCreateDialog.
	 */
	public static DialogFragmentEkasaSpecialReceipt newInstance(int type, Receipt receipt) {
		DialogFragmentEkasaSpecialReceipt frag = new DialogFragmentEkasaSpecialReceipt();
		Bundle args = new Bundle();
		args.putInt("receiptType", type);
		args.putString("receipt", receipt != null ? receipt.getReceiptAsJsonString() : null);
		frag.setArguments(args);
		return frag;
	}

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		final int receiptType = getArguments().getInt("receiptType");
		String receiptJson = getArguments().getString("receipt");
		
		// This flag also picks which activity the OK handler casts the host to. The dialog must be
		// shown from ActivityReceipts when a receipt is given and from ActivityMain otherwise, or
		// the cast throws ClassCastException.
		final boolean fromReceipts = receiptJson != null; //vkládá receipt jen dialog volaný ze seznamu účtenek
		
		LayoutInflater inflater=getActivity().getLayoutInflater();
		
		View view = inflater.inflate(R.layout.dialog_edit_ekasa_special_receipt, null);
		final View layoutAmount = view.findViewById(R.id.linearLayout_amount);
		final View layoutCustomerId = view.findViewById(R.id.linearLayout_customerId);
		final View layoutInvoiceNumber = view.findViewById(R.id.linearLayout_invoiceNumber);
		final View layoutParagonNumber = view.findViewById(R.id.linearLayout_paragonNumber);
		final View layoutLocation = view.findViewById(R.id.linearLayout_location);
		editAmount = (EditText) view.findViewById(R.id.editText_amount);
		final EditText editComment = (EditText) view.findViewById(R.id.editText_comment);
		final EditText editInvoiceNumber = (EditText) view.findViewById(R.id.editText_invoiceNumber);
		final EditText editParagonNumber = (EditText) view.findViewById(R.id.editText_paragonNumber);
		final EditText editCustomerId = (EditText) view.findViewById(R.id.editText_custommerId);
		final EditText editMunicipality = (EditText) view.findViewById(R.id.editText_municipality);
		final EditText editStreetName = (EditText) view.findViewById(R.id.editText_streetName);
		final EditText editAxisX = (EditText) view.findViewById(R.id.editText_axisX);
		final EditText editAxisY = (EditText) view.findViewById(R.id.editText_axisY);
		final EditText editLocationOther = (EditText) view.findViewById(R.id.editText_locationOther);
		
		final RadioButton radioIco = (RadioButton) view.findViewById(R.id.radioButton_ico);
		final RadioButton radioDic = (RadioButton) view.findViewById(R.id.radioButton_dic);
		final RadioButton radioIcDph = (RadioButton) view.findViewById(R.id.radioButton_icDph);
		final RadioButton radioIne = (RadioButton) view.findViewById(R.id.radioButton_ine);
		final RadioButton radioAddress = (RadioButton) view.findViewById(R.id.radioButton_address);
		final RadioButton radioGps = (RadioButton) view.findViewById(R.id.radioButton_gps);
		final RadioButton radioOther = (RadioButton) view.findViewById(R.id.radioButton_other);
		
		String title = null;

		//pro storno faktury je třeba načíst účtenku, z níž se přebírá částka a číslo faktury (pokud je faktura, je to faktura, která se storne)
		if(fromReceipts) {
			// The fields are locked because a storno must copy the original amount and invoice number.
			editAmount.setEnabled(false);
			editInvoiceNumber.setEnabled(false);
		}
		if(savedInstanceState == null && fromReceipts) {
			// The receipt is rebuilt from the JSON in the arguments, and its sum is negated before
			// formatting, so a stored sum of 150 is shown as -150.
			Receipt receipt = new Receipt(receiptJson);
			// Only on first creation, so a restored dialog keeps the text it had.
			editAmount.setText(DataHelper.formatNumber(-receipt.getSum(), 2)); //částka se z uložené účtenky převezme záporná
			editInvoiceNumber.setText(receipt.getInvoiceNumber());
		}
		
		//podle zvoleného způsobu zadání místa se povolí jen příslušná vstupní pole
		radioAddress.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				// Only the checking event acts and the unchecking event is ignored, because the
				// newly checked button's own listener sets all five fields; the GPS and other
				// listeners below follow the same pattern.
				if(isChecked) {
					editMunicipality.setEnabled(isChecked);
					editStreetName.setEnabled(isChecked);
					editAxisX.setEnabled(!isChecked);
					editAxisY.setEnabled(!isChecked);
					editLocationOther.setEnabled(!isChecked);
				}
			}
		});
		
		radioGps.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				if(isChecked) {
					editMunicipality.setEnabled(!isChecked);
					editStreetName.setEnabled(!isChecked);
					editAxisX.setEnabled(isChecked);
					editAxisY.setEnabled(isChecked);
					editLocationOther.setEnabled(!isChecked);
				}
			}
		});
		
		radioOther.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				if(isChecked) {
					editMunicipality.setEnabled(!isChecked);
					editStreetName.setEnabled(!isChecked);
					editAxisX.setEnabled(!isChecked);
					editAxisY.setEnabled(!isChecked);
					editLocationOther.setEnabled(isChecked);
				}
			}
		});
		
		//zaškrtne se GPS a poté adresa
		radioGps.setChecked(true);
		// Each setChecked call fires its listener only if it changes the button's state. The
		// address call runs last, so its listener leaves the municipality and street fields
		// enabled and the others disabled.
		radioAddress.setChecked(true);
		
		//podle typu účtenky se nastaví titulek a skryjí příslušná vstupní pole pro zadání dat
		switch (receiptType) {
		// Deposit and withdraw keep only the amount and comment sections visible, and both append
		// a fixed currency suffix to the title.
		case TYPE_DEPOSIT:
			title = getString(R.string.Deposit) + " Kč";
			layoutCustomerId.setVisibility(View.GONE);
			layoutInvoiceNumber.setVisibility(View.GONE);
			layoutParagonNumber.setVisibility(View.GONE);
			layoutLocation.setVisibility(View.GONE);
			break;
		case TYPE_WITHDRAW:
			title = getString(R.string.Withdraw) + " Kč";
			layoutCustomerId.setVisibility(View.GONE);
			layoutInvoiceNumber.setVisibility(View.GONE);
			layoutParagonNumber.setVisibility(View.GONE);
			layoutLocation.setVisibility(View.GONE);
			break;
		case TYPE_INVOICE:
			// The storno suffix is added only when a receipt was passed in. The amount and invoice
			// number sections stay visible, so the locked, copied values can be seen.
			title = getString(R.string.Payment_invoice) + (fromReceipts ? " - " + getString(R.string.Storno) : "");
			layoutParagonNumber.setVisibility(View.GONE);
			layoutCustomerId.setVisibility(View.GONE);
			layoutLocation.setVisibility(View.GONE);
			break;
		// Paragon, customer and location hide the amount section, so no amount watcher is attached
		// below and OK does not depend on the amount field. Paragon invoice keeps the amount,
		// invoice and paragon number sections.
		case TYPE_PARAGON:
			title = getString(R.string.Register_paragon);
			layoutAmount.setVisibility(View.GONE);
			layoutCustomerId.setVisibility(View.GONE);
			layoutInvoiceNumber.setVisibility(View.GONE);
			layoutLocation.setVisibility(View.GONE);
			break;
		case TYPE_PARAGON_INVOICE:
			title = getString(R.string.Register_paragon_invoice);
			layoutCustomerId.setVisibility(View.GONE);
			layoutLocation.setVisibility(View.GONE);
			break;
		case TYPE_CUSTOMER:
			title = getString(R.string.Custommer_identification);
			layoutAmount.setVisibility(View.GONE);
			layoutInvoiceNumber.setVisibility(View.GONE);
			layoutParagonNumber.setVisibility(View.GONE);
			layoutLocation.setVisibility(View.GONE);
			break;
		case TYPE_LOCATION:
			title = getString(R.string.Register_location);
			layoutAmount.setVisibility(View.GONE);
			layoutCustomerId.setVisibility(View.GONE);
			layoutInvoiceNumber.setVisibility(View.GONE);
			layoutParagonNumber.setVisibility(View.GONE);
			break;
		// An unknown type keeps every section visible and leaves the title null.
		default:
			break;
		}
		
		final AlertDialog dialog = new AlertDialog.Builder(getActivity())
			.setView(view)
			.setTitle(title)
			.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Every field is read even when its section is hidden; a hidden field still
					// returns its current text.
					String amount = editAmount.getText().toString();
					String comment = editComment.getText().toString();
					String invoiceNumber = editInvoiceNumber.getText().toString();
					String paragonNumber = editParagonNumber.getText().toString();
					String customerId = editCustomerId.getText().toString();
					// Falls back to INE whenever none of the first three buttons is checked, so
					// radioIne itself is never read.
					String idTypeCode = radioIco.isChecked() ? "ICO" : radioDic.isChecked() ? "DIC" : radioIcDph.isChecked() ? "IC_DPH" : "INE";
					// Each location part is null unless its radio button is checked. With address
					// checked, for example, axisX, axisY and locationOther are all null.
					String municipality = (radioAddress.isChecked() ? editMunicipality.getText().toString() : null);
					String streetName = (radioAddress.isChecked() ? editStreetName.getText().toString() : null);
					String axisX = (radioGps.isChecked() ? editAxisX.getText().toString() : null);
					String axisY = (radioGps.isChecked() ? editAxisY.getText().toString() : null);
					String locationOther = (radioOther.isChecked() ? editLocationOther.getText().toString() : null);
					// The storno path passes only the amount and invoice number, while the main
					// screen gets every value plus the receipt type.
					if(fromReceipts) {
						((ActivityReceipts) getActivity()).onClickOkEkasaSpecialReceipt(amount, invoiceNumber);
					} else {
						((ActivityMain) getActivity()).onClickOkEkasaSpecialReceipt(receiptType, amount, comment, invoiceNumber, paragonNumber, customerId, idTypeCode, municipality, streetName, axisX, axisY, locationOther);
					}
				}
			})
			.create();
		
		
		TextWatcher textWatcher = new TextWatcher() {
			// Double.valueOf accepts forms such as "12.5" or "-150". It throws for an empty string
			// or a decimal comma like "12,5", and both count as not a number here.
			private boolean isNumber(String str) {
			    try {
			        @SuppressWarnings("unused")
					double d = Double.valueOf(str);
			    } catch(NumberFormatException e) {
			        return false;
			    }
			    return true;
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			
			// Runs after each edit of the amount and enables OK only while the text parses. For
			// example, an empty amount on a new deposit leaves OK disabled until a number is
			// typed.
			@Override
			public void afterTextChanged(Editable s) {
				//kontrola, zda zadaná částka je reálné číslo
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(isNumber(s.toString()));
			}
		};
		
		//je-li vstupní pole s částkou viditelné, přidá se mu listener, který kontroluje zadanou částku
		if(layoutAmount.getVisibility() == View.VISIBLE) editAmount.addTextChangedListener(textWatcher);

		// The amount watcher is attached only when the amount section stayed visible. It is added
		// after any storno amount was set, so its first check comes from onStart.
		return dialog;
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    // Re-setting the same text fires the amount watcher after super.onStart has shown the
	    // dialog, so OK starts enabled or disabled to match the initial amount. With the amount
	    // section hidden, no watcher is attached and this changes nothing visible.
	    editAmount.setText(editAmount.getText());
	}
}
