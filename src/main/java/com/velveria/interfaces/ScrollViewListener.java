package com.velveria.interfaces;

import android.view.MotionEvent;
import android.view.View;

/**
 * Told when a scroll view scrolls, and offered its touches first.
 */
public interface ScrollViewListener {
	void onScrollChanged(View view, int x, int y, int oldx, int oldy);

	boolean onTouch(View v, MotionEvent event);
}
