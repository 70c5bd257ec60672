/*
 * Lets the user pick a date in a dialog and stores it as epoch milliseconds. onSetInitialValue
 * loads the value and splits it into year, month and day for the picker; when the dialog is
 * confirmed, those parts are read back, joined into milliseconds and persisted if the change
 * listener accepts them.
 */
package cz.calnora.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DatePreference extends DialogPreference {
	private DatePicker picker;
	private long value;
    private int year, month, day;


    public DatePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public CharSequence getSummary() {
		SimpleDateFormat sdf = new SimpleDateFormat("d.M.yyyy", Locale.getDefault());
		return sdf.format(value);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
        // picker is created in onCreateDialogView, which runs before this bind, and is set to the
        // last stored fields.
        picker.updateDate(year, month, day);
	}

    @Override
    protected View onCreateDialogView() {
        picker = new DatePicker(getContext());
        picker.setCalendarViewShown(false);
        return (picker);
    }

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
            year = picker.getYear();
            month = picker.getMonth();
            day = picker.getDayOfMonth();
            Calendar calendar = new GregorianCalendar();
            // set() changes only year, month and day, so the hour, minute and second of the new
            // calendar's current time stay in the stored milliseconds.
            calendar.set(year, month, day);
            value = calendar.getTimeInMillis();

            if (callChangeListener(value)) {
                persistLong(value);
                // DatePicker months start at 0, so month index 2 is shown as 3.
                setSummary(day + "." + (month + 1) + "."
                    + year);
            }
        }
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        Calendar calendar = Calendar.getInstance();

        // The calendar is moved to the restored or default value before the picker fields are
        // taken from it.
        if (restoreValue) {
            // When no default is given, the current time is the fallback if nothing is persisted.
            value = getPersistedLong((Long)((defaultValue == null) ? System.currentTimeMillis() : defaultValue));
        }
        else {
            // Without restore, the default must be text that parses as a long, matching the string
            // returned by onGetDefaultValue.
            value = Long.parseLong(String.valueOf(defaultValue));
        }
        calendar.setTimeInMillis(value);
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);

	}
}
