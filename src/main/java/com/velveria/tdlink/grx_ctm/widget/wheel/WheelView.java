/*
 * Draws adapter rows around a centred band: the current item sits in the band and its neighbours
 * above and below, all shifted by a pixel offset. Touch goes through a GestureDetector. Drags call
 * scrollBy directly, flings start a Scroller that computeScroll drains frame by frame, and taps
 * select the row under the finger. scrollBy keeps the offset within one row by moving
 * mCurrentItem, and finishScrolling snaps what is left to the nearest row. mIsScrolling makes
 * scroll listeners hear one start and one finish per gesture.
 */
package com.velveria.tdlink.grx_ctm.widget.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.velveria.tdlink.grx_ctm.R;
import com.velveria.tdlink.grx_ctm.constant.TDLinkEnum;
import com.velveria.tdlink.grx_ctm.widget.wheel.adapter.AbstractWheelTextAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker wheel. Dragging and flinging move it by whole rows and snap to the nearest one;
 * tapping a row makes it current and tells the clicking listeners.
 */
public class WheelView extends View {

    private static final int DEFAULT_VISIBLE_ITEMS = 5;
    private static final int DEFAULT_ITEM_HEIGHT_DP = 40;

    private AbstractWheelTextAdapter mViewAdapter;
    private int mVisibleItems = DEFAULT_VISIBLE_ITEMS;
    private int mCurrentItem = 0;
    /**
     * Pixels the rows are shifted down from rest; a positive value brings earlier items toward the
     * band. After scrollBy its size stays below one row height.
     */
    private float mScrollOffset = 0;
    private boolean mIsScrolling = false;
    private int mItemHeight;
    private int mGravity = Gravity.CENTER;
    private String mCenterRectText;
    private Paint mCenterTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Only a parent for the adapter to inflate rows against; it is never attached or drawn.
     */
    private final FrameLayout mItemsLayout;
    private final GestureDetector mGestureDetector;
    private final Scroller mScroller;
    /**
     * The Scroller position already applied, so each frame passes only the difference to scrollBy.
     */
    private int mLastScrollY;

    private List<OnWheelClickedListener> mClickingListeners = new ArrayList<OnWheelClickedListener>();
    private List<OnWheelScrollListener> mScrollingListeners = new ArrayList<OnWheelScrollListener>();

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mItemsLayout = new FrameLayout(context);
        // 40 dp converted to pixels, for example 120 px at a density of 3.
        mItemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_ITEM_HEIGHT_DP,
                getResources().getDisplayMetrics());
        mScroller = new Scroller(context);
        mGestureDetector = new GestureDetector(context, mGestureListener);
        // With long press off, a finger held still before lifting still ends in a tap instead of a
        // long press.
        mGestureDetector.setIsLongpressEnabled(false);
        setBackgroundResource(R.drawable.wheel_bg);
    }

    public AbstractWheelTextAdapter getViewAdapter() {
        return mViewAdapter;
    }

    public void setViewAdapter(AbstractWheelTextAdapter viewAdapter) {
        mViewAdapter = viewAdapter;
        // A new adapter starts again at its first item, at rest.
        mCurrentItem = 0;
        mScrollOffset = 0;
        requestLayout();
        invalidate();
    }

    public void setVisibleItems(int count) {
        mVisibleItems = count;
        // Only the measured height depends on the count, so a new layout pass is enough.
        requestLayout();
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    /**
     * An index outside the items is ignored.
     */
    public void setCurrentItem(int index) {
        if (mViewAdapter == null || index < 0 || index >= mViewAdapter.getItemsCount()) {
            return;
        }
        mCurrentItem = index;
        // Clearing the offset makes the chosen item rest exactly in the band.
        mScrollOffset = 0;
        invalidate();
    }

    public List<OnWheelClickedListener> getClickingListeners() {
        return mClickingListeners;
    }

    public void addClickingListener(OnWheelClickedListener listener) {
        mClickingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        mScrollingListeners.add(listener);
    }

    /**
     * A fixed label inside the centre band, with its size in pixels.
     */
    public void setCenterRectText(String text, int textSize) {
        mCenterRectText = text;
        mCenterTextPaint.setTextSize(textSize);
        invalidate();
    }

    public void setTextAlign(TDLinkEnum.Alignment align) {
        switch (align) {
            case Left:
                mGravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                break;
            case Right:
                mGravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                break;
            default:
                mGravity = Gravity.CENTER;
                break;
        }
        invalidate();
    }

    private int getItemsCount() {
        // Without an adapter the count is 0, so scroll clamping and end checks still work.
        return mViewAdapter == null ? 0 : mViewAdapter.getItemsCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // With no width constraint the view falls back to its suggested minimum, which covers the
        // background.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = getSuggestedMinimumWidth();
        }
        // The wanted height is rows times row height, for example 5 × 120 = 600 px, then limited
        // by the parent's spec.
        setMeasuredDimension(width, resolveSize(mItemHeight * mVisibleItems, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // For a 600 px view with 120 px rows the band starts at 240.
        int centerTop = (getHeight() - mItemHeight) / 2;
        // With 5 visible rows, half is 3 and 7 rows are drawn; the extra row on each side is
        // already in place when it slides in during a scroll.
        int half = mVisibleItems / 2 + 1;

        for (int i = mCurrentItem - half; i <= mCurrentItem + half; i++) {
            // No convertView is passed, so the adapter creates a row view on each call. Indices
            // outside the items return null and are skipped.
            View item = mViewAdapter == null ? null : mViewAdapter.getItem(i, null, mItemsLayout);
            if (item == null) {
                continue;
            }
            if (item instanceof TextView) {
                ((TextView) item).setGravity(mGravity);
            }
            // Each row is laid out at the origin with the full width and one row height; the
            // canvas translation below positions it.
            item.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(mItemHeight, MeasureSpec.EXACTLY));
            item.layout(0, 0, getWidth(), mItemHeight);

            canvas.save();
            // For the row after the current one with an offset of 30, this gives 240 + 120 + 30 =
            // 390.
            canvas.translate(0, centerTop + (i - mCurrentItem) * mItemHeight + mScrollOffset);
            item.draw(canvas);
            canvas.restore();
        }

        // The band is drawn after the rows so it covers the current row.
        Drawable band = getResources().getDrawable(R.drawable.wheel_val);
        band.setBounds(0, centerTop, getWidth(), centerTop + mItemHeight);
        band.draw(canvas);

        if (mCenterRectText != null) {
            // The baseline is placed half a text size below the row's middle. With 120 px rows and
            // 36 px text it is 240 + 78 = 318.
            canvas.drawText(mCenterRectText, getPaddingLeft(),
                    centerTop + (mItemHeight + mCenterTextPaint.getTextSize()) / 2, mCenterTextPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events are still consumed, so nothing behind the wheel gets them while it cannot scroll.
        if (!isEnabled() || mViewAdapter == null) {
            return true;
        }
        // On the release after a slow drag the detector reports neither a tap nor a fling and
        // returns false. If no fling is running, the wheel snaps here.
        if (!mGestureDetector.onTouchEvent(event) && event.getAction() == MotionEvent.ACTION_UP
                && mScroller.isFinished()) {
            finishScrolling();
        }
        return true;
    }

    private final GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // A touch stops a running fling so the wheel holds where it is.
            mScroller.forceFinished(true);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            startScrolling();
            // distanceY is the previous position minus the current one, so it is negated: dragging
            // down makes the offset positive.
            scrollBy(-distanceY);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            startScrolling();
            // Each fling starts at position 0, so the last applied position is reset with it.
            mLastScrollY = 0;
            // The limits are effectively unbounded; the wheel's ends are detected in computeScroll
            // through isAtEnd.
            mScroller.fling(0, 0, 0, (int) velocityY, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
            // Redrawing calls computeScroll, which starts draining the fling.
            invalidate();
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            int centerTop = (getHeight() - mItemHeight) / 2;
            // floor keeps taps above the band correct. With y = 100, a band top of 240 and 120 px
            // rows, floor(-1.17) = -2, while a plain cast would give -1.
            int index = mCurrentItem + (int) Math.floor((e.getY() - centerTop) / mItemHeight);
            if (index >= 0) {
                setCurrentItem(index);
                // The listeners are called on a copy, so a listener may add or remove listeners
                // while being called.
                for (OnWheelClickedListener listener : new ArrayList<OnWheelClickedListener>(mClickingListeners)) {
                    listener.onItemClicked(WheelView.this, index);
                }
            }
            return true;
        }
    };

    @Override
    public void computeScroll() {
        if (mScroller.isFinished()) {
            return;
        }
        if (mScroller.computeScrollOffset()) {
            int y = mScroller.getCurrY();
            // If the Scroller moved from 200 to 260 since the last frame, the rows move by 60 px.
            scrollBy(y - mLastScrollY);
            mLastScrollY = y;
            // A fling ends early once it reaches the first or last item, so it does not keep
            // pushing against the end.
            if (mScroller.isFinished() || isAtEnd()) {
                mScroller.forceFinished(true);
                finishScrolling();
            } else {
                // Posting a redraw brings the next computeScroll call, and so the next fling step.
                postInvalidate();
            }
        } else {
            finishScrolling();
        }
    }

    private boolean isAtEnd() {
        // At the first item pulled down, or the last item pushed up, there is nothing left to
        // scroll to.
        return (mCurrentItem == 0 && mScrollOffset >= 0)
                || (mCurrentItem == getItemsCount() - 1 && mScrollOffset <= 0);
    }

    /**
     * Moves the rows by delta pixels; every whole row passed changes the current item.
     */
    private void scrollBy(float delta) {
        mScrollOffset += delta;
        // The cast truncates toward zero. With 120 px rows, an offset of 250 gives 2 rows, the
        // item two earlier and an offset of 10; an offset of -130 gives the next item and -10.
        int rows = (int) (mScrollOffset / mItemHeight);
        int target = Math.max(0, Math.min(getItemsCount() - 1, mCurrentItem - rows));
        mScrollOffset -= (mCurrentItem - target) * mItemHeight;
        mCurrentItem = target;
        // At an end the leftover offset is dropped, so the rows cannot be dragged past the first
        // or last item.
        if (isAtEnd()) {
            mScrollOffset = 0;
        }
        invalidate();
    }

    private void startScrolling() {
        // onScroll fires on every move, but listeners hear only the first one of a gesture.
        if (!mIsScrolling) {
            mIsScrolling = true;
            for (OnWheelScrollListener listener : mScrollingListeners) {
                listener.onScrollingStarted(this);
            }
        }
    }

    /**
     * Snaps to the nearest row and tells the listeners that the wheel has settled.
     */
    private void finishScrolling() {
        // With 120 px rows, an offset of 70 is past half a row and moves to the previous item; an
        // offset of 50 stays. The sign of the offset picks the direction.
        if (Math.abs(mScrollOffset) > mItemHeight / 2f) {
            int target = mCurrentItem - (int) Math.signum(mScrollOffset);
            mCurrentItem = Math.max(0, Math.min(getItemsCount() - 1, target));
        }
        mScrollOffset = 0;
        invalidate();
        // Listeners hear a finish only after they heard a start, so a plain release without a drag
        // reports nothing.
        if (mIsScrolling) {
            mIsScrolling = false;
            for (OnWheelScrollListener listener : mScrollingListeners) {
                listener.onScrollingFinished(this);
            }
        }
    }
}
