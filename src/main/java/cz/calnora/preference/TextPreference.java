/*
 * Text preference whose summary mirrors the entered value, masked with bullets for password input
 * types and replaced by the summaryEmpty text when empty. Three custom attributes from the calnora
 * namespace are read once in the constructor. The summary is recomputed on every bind and again
 * after the edit dialog closes.
 */
package cz.calnora.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;

/**
 * EditTextPreference se summary podle zadane hodnoty
 * - hodnota se kontroluje atributem "regex" (PreferenceHelper.checkValue)
 * - hesla se v summary zobrazuji skryta symbolem \u2022
 * - pri prazdne hodnote se zobrazi summary ze stringu summaryEmpty
 * - atribut negativeDependency zakaze preferenci, pokud je dana boolean hodnota true
 */
public class TextPreference extends EditTextPreference
{
	private static final String MOBILECITYNS = "http://calnora.cz";

	private String regex = null;
	private String summaryEmpty = null;
	private String dependencyNeg = null;

	public TextPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		regex = attrs.getAttributeValue(MOBILECITYNS, "regex");
		summaryEmpty = attrs.getAttributeValue(MOBILECITYNS, "summaryEmpty");
		dependencyNeg = attrs.getAttributeValue(MOBILECITYNS, "negativeDependency");

		// try to update enabled state
		if (dependencyNeg != null)
		{
			// The key is read with default true, so a missing boolean also disables this
			// preference; only a stored false enables it.
			boolean toDisable = PreferenceManager
				.getDefaultSharedPreferences(context)
				.getBoolean(dependencyNeg, true)
				? true : false;

			setEnabled(!toDisable);
		}

	}

	protected void onBindView(View view)
	{
		// do-while(false) lets the edit-mode break skip straight to super.onBindView.
		do
		{
			if (view.isInEditMode()) break;

			// Compares the class and variation bits together, so TYPE_CLASS_TEXT with
			// TYPE_TEXT_VARIATION_PASSWORD counts as hidden while other text variations stay
			// visible.
			boolean isTextVisible = (getEditText().getInputType() & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION)) != (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD) &&
				(getEditText().getInputType() & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION)) != (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

			// Each character becomes a bullet, so "abc" shows as three bullets; a null text is
			// passed through unmasked.
			CharSequence stext = PreferenceHelper.checkValue(isTextVisible || getText() == null ? getText() : getText().replaceAll(".", "\u2022"), regex);

			if (summaryEmpty != null && (stext == null || stext.length() == 0))
			{
				setSummary(summaryEmpty);
			}
			else
			{
				setSummary(stext);
			}
		} while (false);

		super.onBindView(view);
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);

		// Any exception, such as replaceAll on a null password text, is swallowed and the summary
		// keeps its previous value.
		try
		{
			// Tests the two password variation bits individually rather than the masked class and
			// variation pair used in onBindView.
			boolean isTextVisible = (getEditText().getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) == 0 &&
				(getEditText().getInputType() & InputType.TYPE_NUMBER_VARIATION_PASSWORD) == 0;

			CharSequence stext = PreferenceHelper.checkValue(isTextVisible ? getText() : getText().replaceAll(".", "\u2022"), regex);
			if (summaryEmpty != null && stext.length() == 0)
			{
				setSummary(summaryEmpty);
			}
			else
			{
				setSummary(stext);
			}
		}
		catch (Exception e)
		{
		}
	}
}
