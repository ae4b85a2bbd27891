/*
 * Extends HorizontalScrollView with an optional ScrollViewListener, which hears every scroll
 * position change and may consume touches before the view does. A flag can also turn user dragging
 * off: when it is false, the view neither handles nor intercepts touches, while scrolling from
 * code still moves it and still reaches the listener.
 */
package com.velveria.tdlink.grx_ctm.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import com.velveria.interfaces.ScrollViewListener;

/**
 * A horizontal scroll view that reports its scrolling and can stop the user from dragging it;
 * scrolling by code still works.
 */
public class HScrollView extends HorizontalScrollView {

	private ScrollViewListener mScrollViewListener;
	private boolean mScrollable = true;

	public HScrollView(Context context) {
		super(context);
	}

	public HScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		mScrollViewListener = scrollViewListener;
	}

	public void setScrollingEnabled(boolean enabled) {
		mScrollable = enabled;
	}

	public boolean isScrollable() {
		return mScrollable;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mScrollViewListener != null) {
			mScrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mScrollable) {
			// Returning false declines the gesture, so it goes back to the parent instead of
			// scrolling this view.
			return false;
		}
		// When the listener returns true, it has consumed the event and the view does not scroll
		// for it.
		if (mScrollViewListener != null && mScrollViewListener.onTouch(this, ev)) {
			return true;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While disabled, the view never intercepts, so children keep receiving all their touches.
		return mScrollable && super.onInterceptTouchEvent(ev);
	}
}
