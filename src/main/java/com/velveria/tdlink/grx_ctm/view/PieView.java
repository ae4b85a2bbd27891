/*
 * Fills the view with a background colour, then draws a filled wedge in the progress_pie_mask
 * colour inside the rectangle left after the four gaps. The setters only store geometry, colour
 * and angles, so the caller must invalidate for a change to show.
 */
package com.velveria.tdlink.grx_ctm.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.velveria.tdlink.grx_ctm.R;

/**
 * Draws one pie slice over a background. It is drawn without layout, so its size comes from
 * setGeometry.
 */
public class PieView extends View {

	private int mWidth;
	private int mHeight;
	private int mGapLeft;
	private int mGapRight;
	private int mGapTop;
	private int mGapBottom;
	private int mBackgroundColor;
	private float mStartDeg;
	private float mSweepDeg;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PieView(Context context) {
		super(context);
		mPaint.setColor(context.getResources().getColor(R.color.progress_pie_mask));
	}

	public void setGeometry(int width, int height, int gapLeft, int gapRight, int gapTop, int gapBottom) {
		mWidth = width;
		mHeight = height;
		mGapLeft = gapLeft;
		mGapRight = gapRight;
		mGapTop = gapTop;
		mGapBottom = gapBottom;
	}

	public void setSkinParams(int backgroundColor) {
		mBackgroundColor = backgroundColor;
	}

	public void setData(float startDeg, float sweepDeg) {
		mStartDeg = startDeg;
		mSweepDeg = sweepDeg;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The background is 0, fully transparent, until setSkinParams is called.
		canvas.drawColor(mBackgroundColor);
		// With width 100, height 80 and every gap 10, the oval spans from (10,10) to (90,70).
		RectF oval = new RectF(mGapLeft, mGapTop, mWidth - mGapRight, mHeight - mGapBottom);
		// Angles are in degrees, starting at three o'clock and running clockwise. useCenter true
		// closes the arc through the centre into a wedge.
		canvas.drawArc(oval, mStartDeg, mSweepDeg, true, mPaint);
	}
}
