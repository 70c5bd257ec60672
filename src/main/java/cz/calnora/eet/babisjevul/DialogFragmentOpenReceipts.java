/*
 * Shows the open receipts loaded from EetDb as a list sorted by their comments, or a plain message
 * dialog when there are none. Picking an entry hands that receipt's id to the host ActivityMain.
 */
package cz.calnora.eet.babisjevul;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DialogFragmentOpenReceipts extends DialogFragment {
	
	public static DialogFragmentOpenReceipts newInstance() {
		return new DialogFragmentOpenReceipts();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		//načte z databáze rozepsané účtenky
		final List<Receipt> receipts = new ArrayList<Receipt>();
		new EetDb().getReceiptsByType(getActivity(), receipts, true);
		
		//pokud je načtený seznam prázdný, zobrazí dialogové okno s takovou informací
		if(receipts.size() == 0)
			return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.Open_receipts)
				.setMessage(R.string.List_is_empty_)
				.setPositiveButton(R.string.OK, null)
				.create();

		//načtené účtenky seřadí podle jejich popisku
		Collections.sort(receipts, new Comparator<Receipt>() {
			@Override
			public int compare(Receipt o1, Receipt o2) {
				// Case is ignored, so "apple" sorts before "Bread".
				return o1.getComment().compareToIgnoreCase(o2.getComment());
			}
		});
		
		//pro zobrazení v seznamu se z načteného seznamu vytvoří pole řetězců
		String[] receiptComments = new String[receipts.size()];
		// The array is filled after sorting, so a clicked position indexes the same receipt in the
		// sorted list.
		for(int i = 0; i < receipts.size(); i++)
			receiptComments[i] = receipts.get(i).getComment();
		
		return new AlertDialog.Builder(getActivity())
			.setTitle(R.string.Select_receipt)
			.setItems(receiptComments, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int position) {
					// The host must be ActivityMain, or the cast throws ClassCastException.
					long id = receipts.get(position).getId();
					((ActivityMain) getActivity()).onReceiptSelected(id);
				}
			})
			.create();
	}
}
