/*
 * Date picker dialog built with no date-set listener and -1 for year, month and day; its own
 * onDateSet callback does nothing.
 */
package net.jalsavo.papyrus.basekit;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

public class UIDatePicker extends DatePickerDialog implements DatePickerDialog.OnDateSetListener
{
	public UIDatePicker(Context context)
	{
		super(context, null, -1, -1, -1);
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
	{
	}
}
