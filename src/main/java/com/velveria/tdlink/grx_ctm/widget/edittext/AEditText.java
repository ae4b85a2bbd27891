/*
 * An EditText with an optional listener, which receives the field and its current text when Back
 * is released before the input method handles it.
 */
package com.velveria.tdlink.grx_ctm.widget.edittext;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * An EditText that reports the Back key which closes the soft keyboard.
 */
public class AEditText extends EditText {

	public interface AEditTextListener {
		void onImeBack(AEditText ctrl, String text);
	}

	private AEditTextListener mOnImeBack;

	public AEditText(Context context) {
		super(context);
	}

	public AEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Only the key-up of Back is reported, so one press calls the listener once. The event
		// still goes on to the superclass, so the keyboard closes as usual.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && mOnImeBack != null) {
			mOnImeBack.onImeBack(this, getText().toString());
		}
		return super.onKeyPreIme(keyCode, event);
	}

	public void setOnEditTextImeBackListener(AEditTextListener listener) {
		mOnImeBack = listener;
	}
}
