/*
 * Renders a pie slice into an offscreen bitmap by building a PieView that is never attached to a
 * window. It sizes the view to a square of Size pixels, gives it a transparent background and the
 * start and sweep angles, and then draws it straight onto a Canvas backed by the new bitmap, which
 * is returned to the caller.
 */
package com.velveria.tdlink.grx_ctm.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.FrameLayout;

import com.velveria.tdlink.grx_ctm.view.PieView;

public class PieUtils {

	/**
	 * 繪製圓餅圖
	 * @param Size 圖片大小
	 * @param startDeg 圓餅起始度數
	 * @param sweepDeg 圓餅轉動度數
	 */
	public static Bitmap drawPie(Context context, int Size, float startDeg, float sweepDeg){
		int BgColor = context.getResources().getColor(
				android.R.color.transparent);
		int tmpSize = 0;
		Bitmap mBackgroundImage;
		// With tmpSize at 0, the bitmap is exactly Size by Size pixels. ARGB_8888 keeps the alpha
		// channel, so the transparent background stays see-through.
		mBackgroundImage = Bitmap.createBitmap(Size + tmpSize, Size + tmpSize,
				Bitmap.Config.ARGB_8888);

		PieView pieView = new PieView(context);
		pieView.setLayoutParams(new FrameLayout.LayoutParams(Size + tmpSize, Size
				+ tmpSize));
		pieView.setGeometry(Size, Size, 0, 0, 0, 0);
		pieView.setSkinParams(BgColor);
		pieView.setData(startDeg, sweepDeg);
		pieView.invalidate();
		Canvas c = new Canvas(mBackgroundImage);
		pieView.draw(c);

		return mBackgroundImage;
	}
}
