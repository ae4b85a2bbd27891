/*
 * Supplies wheel-picker entries for glucose values, where entry i stands for the mg/dL value
 * minValue + interval * i. Its label is that value, converted to mmol/L when the unit setting asks
 * for it. The unit is read once in the constructor, which also replaces any given format with one
 * that suits that unit.
 */
package com.velveria.tdlink.grx_ctm.adapter;

import android.content.Context;

import com.velveria.tdlink.grx_ctm.constant.TDLinkEnum;
import com.velveria.tdlink.grx_ctm.util.MathUtils;
import com.velveria.tdlink.grx_ctm.util.MedicalRecordUtils;
import com.velveria.tdlink.grx_ctm.widget.wheel.adapter.AbstractWheelTextAdapter;

public class TargetValueWheelPickerAdapter extends AbstractWheelTextAdapter {
	public static final int DEFAULT_MAX_VALUE = 9;
	private static final int DEFAULT_MIN_VALUE = 0;
	
	private static final int INTERVAL = 1;

	// Values
	private int mMinValue;
	private int mMaxValue;
	private int mInterval;

	// format
	private String mFormat;

	private TDLinkEnum.GlucoseUnit mGlucoseUnit;

	public TargetValueWheelPickerAdapter(Context context) {
		this(context, DEFAULT_MIN_VALUE, DEFAULT_MAX_VALUE);
	}

	public TargetValueWheelPickerAdapter(Context context, int minValue, int maxValue) {
		this(context, minValue, maxValue, INTERVAL);
	}

	public TargetValueWheelPickerAdapter(Context context, int minValue, int maxValue, int interval) {
		this(context, minValue, maxValue, interval, null);
	}

	public TargetValueWheelPickerAdapter(Context context, int minValue, int maxValue, int interval,
			String format) {
		super(context);

		mMinValue = minValue;
		mMaxValue = maxValue;
		mInterval = interval;

		this.mFormat = format;

		this.mGlucoseUnit = MedicalRecordUtils.getGlucoseUnitSetting(context);
		// For units other than mgdL and mmolL the caller's format is kept, even if it is null.
		switch (this.mGlucoseUnit) {
		case mgdL:
			mFormat = "###";
			break;
			
		case mmolL:
			mFormat = "#0.0";
			break;

		default:
			break;
		}
	}

	@Override
	public int getItemsCount() {
		// Integer division drops a partial step: min 0, max 10 and interval 3 give 4 items (0, 3,
		// 6, 9).
		return (mMaxValue - mMinValue) / mInterval + 1;
	}

	@Override
	public CharSequence getItemText(int index) {
		CharSequence result = null;

		// An index out of range yields null.
		if (index >= 0 && index < getItemsCount()) {
			double value = getItemValue(index);

			// Stored values stay in mg/dL, and conversion happens only for the label.
			if (this.mGlucoseUnit.equals(TDLinkEnum.GlucoseUnit.mmolL)) {
				value = MedicalRecordUtils.convertMgdlToMmol(value);
			}

			result = MathUtils.convertValueToString(value, mFormat);
		}

		return result;
	}

	public int getItemValue(int index) {
		return mMinValue + mInterval * index;
	}
}
