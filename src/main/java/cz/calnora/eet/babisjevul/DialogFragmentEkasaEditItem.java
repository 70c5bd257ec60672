/*
 * Edits the item type code and the special regulation code of one Item, taken from ActivityMain's
 * item list at itemPos. The dialog enables type choices by the sign of the price, preselects the
 * stored codes or defaults, and shows the regulation block only for taxable items without positive
 * VAT. The OK listener writes the checked codes back into that same Item object.
 */
package cz.calnora.eet.babisjevul;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.RadioButton;

public class DialogFragmentEkasaEditItem extends DialogFragment
{
	public DialogFragmentEkasaEditItem ()	{}

	//method to create a new instance of this dialog with parameters
	public static DialogFragmentEkasaEditItem newInstance (int itemPos)
	{
		DialogFragmentEkasaEditItem fragment = new DialogFragmentEkasaEditItem();

		Bundle bundle = new Bundle();

		bundle.putInt("itemPos", itemPos);

		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	public Dialog onCreateDialog (Bundle savedInstanceState)
	{
		// The key must match the one written in newInstance.
		int itemPos = getArguments().getInt("itemPos");

		// Final so the OK listener can write into this same list entry.
		final Item item = ((ActivityMain) getActivity()).getItems().get(itemPos);

		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_ekasa_item, null);

		final View specialRegulationLayout = view.findViewById(R.id.linearLayout_specialRegulation);

		final RadioButton radioK = (RadioButton) view.findViewById(R.id.radioButton_K);
		final RadioButton radioVO = (RadioButton) view.findViewById(R.id.radioButton_VO);
		final RadioButton radioZ = (RadioButton) view.findViewById(R.id.radioButton_Z);
		final RadioButton radioOZ = (RadioButton) view.findViewById(R.id.radioButton_OZ);
		final RadioButton radioVP = (RadioButton) view.findViewById(R.id.radioButton_VP);

		//"Danovy rezim" part
		final RadioButton radioOD = (RadioButton) view.findViewById(R.id.radioButton_OD);
		final RadioButton radioPDP = (RadioButton) view.findViewById(R.id.radioButton_PDP);
		final RadioButton radioCK = (RadioButton) view.findViewById(R.id.radioButton_CK);
		final RadioButton radioPT = (RadioButton) view.findViewById(R.id.radioButton_PT);
		final RadioButton radioUD = (RadioButton) view.findViewById(R.id.radioButton_UD);
		final RadioButton radioZPS = (RadioButton) view.findViewById(R.id.radioButton_ZPS);

		// K needs a price of zero or more, and the other four need zero or less. A price of 0
		// enables all five; a price of 12 enables only K.
		radioK.setEnabled(item.price >= 0);
		radioVO.setEnabled(item.price <= 0);
		radioZ.setEnabled(item.price <= 0);
		radioOZ.setEnabled(item.price <= 0);
		radioVP.setEnabled(item.price <= 0);

		String type = item.itemType;
		String regulation = item.specialRegulation;

		// A missing type defaults to K for a price of zero or more and to Z for a negative price,
		// for example -5.
		if (type == null || type.isEmpty())
		{
			type = item.price >= 0 ? "K" : "Z";
		}

		if (Configuration.isTaxable(getContext())
				&& item.vat > 0
				&& (regulation == null || regulation.isEmpty()))
		{
			regulation = "OD"; //Obecný režim
		}

		// Any type code not listed here selects K.
		switch (type)
		{
			case "VO": radioVO.setChecked(true); break;
			case "Z": radioZ.setChecked(true); break;
			case "OZ": radioOZ.setChecked(true); break;
			case "VP": radioVP.setChecked(true); break;
			default: radioK.setChecked(true); break;
		}

		if (Configuration.isTaxable(getContext())
				&& !(item.vat > 0)) //special regulation is offered only for items without VAT, otherwise this block is hidden
		{
			// A null or unknown regulation selects OD.
			switch (regulation == null ? "" : regulation)
			{
				case "PDP": radioPDP.setChecked(true); break;
				case "CK": radioCK.setChecked(true); break;
				case "PT": radioPT.setChecked(true); break;
				case "UD": radioUD.setChecked(true); break;
				case "ZPS": radioZPS.setChecked(true); break;
				default: radioOD.setChecked(true); break;
			}
		}
		else
			specialRegulationLayout.setVisibility(View.GONE);

		return new AlertDialog.Builder(getActivity())
				.setView(view)
				.setTitle(item.name)

				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick (DialogInterface dialogInterface, int i)
					{
						// The first checked button in this chain sets itemType; if none is
						// checked, itemType keeps its old value.
						if (radioK.isChecked()) item.itemType = "K";
						else
							if (radioVO.isChecked()) item.itemType = "VO";
							else
								if (radioZ.isChecked()) item.itemType = "Z";
								else
									if (radioOZ.isChecked()) item.itemType = "OZ";
									else
										if (radioVP.isChecked()) item.itemType = "VP";

					// When the block is hidden, item.specialRegulation is left as it was, not set
					// to the default computed above.
					if (specialRegulationLayout.getVisibility() == View.VISIBLE)
					{
						if (radioOD.isChecked()) item.specialRegulation = "OD";
						else
							if (radioPDP.isChecked()) item.specialRegulation = "PDP";
							else
								if (radioCK.isChecked()) item.specialRegulation = "CK";
								else
									if (radioPT.isChecked()) item.specialRegulation = "PT";
									else
										if (radioUD.isChecked()) item.specialRegulation = "UD";
										else
											if (radioZPS.isChecked()) item.specialRegulation = "ZPS";
					}
					}
				})

				.create();
}
}
