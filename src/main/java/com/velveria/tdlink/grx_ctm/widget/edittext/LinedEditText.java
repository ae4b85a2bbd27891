/*
 * Draws a horizontal rule under each text line, adding rules until the view's height is filled,
 * and then draws the text over them. Separately, when Back is released before the input method
 * handles it, the current text is passed to the registered listener.
 */
package com.velveria.tdlink.grx_ctm.widget.edittext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * A note editor ruled like paper, which reports the Back key that closes the soft keyboard.
 */
public class LinedEditText extends EditText {

	public interface LinedEditTextListener {
		void onImeBack(LinedEditText ctrl, String text);
	}

	private LinedEditTextListener mOnImeBack;
	private Rect mRect = new Rect();
	/**
	 * The stroke colour is read once, from the text colour at construction, so changing the text
	 * colour later leaves the rules in the old colour.
	 */
	private Paint mPaint = new Paint();

	public LinedEditText(Context context) {
		this(context, null);
	}

	public LinedEditText(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.editTextStyle);
	}

	public LinedEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(getCurrentTextColor());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int lineHeight = getLineHeight();
		// If the line height is 30 px and the view is 300 px tall, at least 10 rules are drawn
		// even for 3 lines of text. A line height of 0, as before layout, falls back to the line
		// count and avoids dividing by zero.
		int count = Math.max(getLineCount(), lineHeight > 0 ? getHeight() / lineHeight : 0);
		int baseline = getLineBounds(0, mRect);
		for (int i = 0; i < count; i++) {
			canvas.drawLine(mRect.left, baseline + 1, mRect.right, baseline + 1, mPaint);
			baseline += lineHeight;
		}
		// The text is drawn after the rules so it sits on top of them.
		super.onDraw(canvas);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Only the key-up is reported, so one press calls the listener once; super is still
		// called, so Back still closes the keyboard.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && mOnImeBack != null) {
			mOnImeBack.onImeBack(this, getText().toString());
		}
		return super.onKeyPreIme(keyCode, event);
	}

	public void setOnEditTextImeBackListener(LinedEditTextListener listener) {
		mOnImeBack = listener;
	}
}
