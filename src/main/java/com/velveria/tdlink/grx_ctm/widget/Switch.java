/*
 * A platform Switch that reads the app's Switch styleable attributes in its constructor and
 * applies only those present. textLeft becomes the off text and textRight the on text,
 * backgroundDrawable becomes the track and switchDrawable the thumb.
 */
package com.velveria.tdlink.grx_ctm.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.velveria.tdlink.grx_ctm.R;

/**
 * A two-state switch that takes its texts, sizes and drawables from the app's Switch attributes.
 */
public class Switch extends android.widget.Switch {

	public Switch(Context context) {
		this(context, null);
	}

	public Switch(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.switchStyle);
	}

	public Switch(Context context, AttributeSet attrs, int defStyle) {
		// Only attrs reach the superclass. defStyle is used just for the app attributes read
		// below.
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Switch, defStyle, 0);
		if (a.hasValue(R.styleable.Switch_textLeft)) {
			setTextOff(a.getText(R.styleable.Switch_textLeft));
		}
		if (a.hasValue(R.styleable.Switch_textRight)) {
			setTextOn(a.getText(R.styleable.Switch_textRight));
		}
		if (a.hasValue(R.styleable.Switch_switchMinWidth)) {
			setSwitchMinWidth(a.getDimensionPixelSize(R.styleable.Switch_switchMinWidth, 0));
		}
		if (a.hasValue(R.styleable.Switch_switchPadding)) {
			setSwitchPadding(a.getDimensionPixelSize(R.styleable.Switch_switchPadding, 0));
		}
		if (a.hasValue(R.styleable.Switch_backgroundDrawable)) {
			setTrackDrawable(a.getDrawable(R.styleable.Switch_backgroundDrawable));
		}
		if (a.hasValue(R.styleable.Switch_switchDrawable)) {
			setThumbDrawable(a.getDrawable(R.styleable.Switch_switchDrawable));
		}
		// The default is the current state, so leaving isChecked out keeps what the superclass
		// set.
		setChecked(a.getBoolean(R.styleable.Switch_isChecked, isChecked()));
		// Recycling returns the TypedArray to the pool, so it must not be read after this.
		a.recycle();
	}
}
