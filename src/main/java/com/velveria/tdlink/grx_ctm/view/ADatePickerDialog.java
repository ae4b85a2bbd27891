/*
 * A DatePickerDialog subclass that passes its arguments straight to the platform constructor;
 * month is zero-based, so 0 means January.
 */
package com.velveria.tdlink.grx_ctm.view;

import android.app.DatePickerDialog;
import android.content.Context;

public class ADatePickerDialog extends DatePickerDialog {

	public ADatePickerDialog(Context context, OnDateSetListener listener, int year, int month, int dayOfMonth) {
		super(context, listener, year, month, dayOfMonth);
	}
}
