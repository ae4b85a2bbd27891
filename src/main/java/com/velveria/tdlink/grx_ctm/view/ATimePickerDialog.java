/*
 * A TimePickerDialog subclass that only forwards its arguments. hourOfDay runs from 0 to 23, and
 * is24HourView picks the clock format.
 */
package com.velveria.tdlink.grx_ctm.view;

import android.app.TimePickerDialog;
import android.content.Context;

public class ATimePickerDialog extends TimePickerDialog {

	public ATimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute,
			boolean is24HourView) {
		super(context, listener, hourOfDay, minute, is24HourView);
	}
}
