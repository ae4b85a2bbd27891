/*
 * Builds the vertical axis column of a trend chart from four child views stacked top to bottom: a
 * date band, the y-axis label view, a note-icon band and an hour band. onMeasure fixes the width
 * at 1.2 times the width of the text "000°C", and onSizeChanged lays out the children, sizing each
 * band from text bounds or the icon bitmap. The label view draws one value per entry of
 * TDLinkConst.Celsius3, with a unit chosen from a stored preference. The label and note-icon views
 * share mGridLinePaint for their border lines.
 */
package com.velveria.tdlink.grx_ctm.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.velveria.tdlink.grx_ctm.R;
import com.velveria.tdlink.grx_ctm.constant.TDLinkConst;
import com.velveria.tdlink.grx_ctm.util.GuiUtils;
import com.velveria.tdlink.grx_ctm.util.SharePreferencesUtils;
import com.velveria.tdlink.grx_ctm.widget.actionsheet.TMWheelButton;

/**
 * This View shows the y-axis of the trend chart.
 * 
 *
 */
public class TMChartYAxis extends ViewGroup {
	private DateView mDateView;
	private HourView mHourView;
	private YAxisView mYAxisView;
	private NoteIconView mNoteIconView;
	private Paint mGridLinePaint;
	private float mGridLineWidth;
	private int mGridLineColor;
	private Paint mTextPaint;
	private int mTextColor;
	private float mTextSize;
	private Context mContext;
	/**
	 * True when the stored preference is "0", or in the layout preview; it selects the unit string
	 * and is passed negated to the value formatter.
	 */
	public boolean mIsCelcius;

	/**
	 * Decoded in initImg and released by onDestroy; layout reads its height, and the note-icon
	 * view skips drawing it when null.
	 */
	private Bitmap mBmpNoteIcon;
	
	/**
	 * Without attributes, the colors and sizes stay 0, so the paints use the 0.2dp stroke and 10sp
	 * text fallbacks.
	 */
	public TMChartYAxis(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public TMChartYAxis(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initAttrs(context, attrs);
		init();
	}

	public TMChartYAxis(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initAttrs(context, attrs);
		init();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Rect bounds = new Rect();
		mTextPaint.getTextBounds("000°C", 0, 5, bounds);
		int w = (int)(bounds.width() * 1.2f);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		setTrendChartSubViewLayout(w, h);
	}
	
	private void initAttrs(Context context, AttributeSet attrs) {
		TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.YAxis, 0, 0);
		try {
			mGridLineColor = typedArray.getColor(R.styleable.YAxis_yAxisgridLineColor, Color.WHITE);
			mGridLineWidth = typedArray.getDimension(R.styleable.YAxis_yAxisgridLineWidth, 2);
			
			mTextColor = typedArray.getColor(R.styleable.YAxis_yAxispointColor, Color.WHITE);
			// The defaults for absent attributes are 2 px for the grid line and 40 px for the
			// text, both positive.
			mTextSize = typedArray.getDimension(R.styleable.YAxis_yAxistextSize, 40);
		} finally {
			typedArray.recycle();
		}
	}
	
	/**
	 * Set the layout of trendchart sub views.
	 * @param width
	 * @param height
	 */
	private void setTrendChartSubViewLayout(float width, float height) {
		// Set the date view
		RectF gridLineBounds = new RectF(0, 0, width, height);
		Rect bounds = new Rect();
		// The date band is 1.5 times the height of "00/00"; for example, 30 px text gives a 45 px
		// band at the top.
		mTextPaint.getTextBounds("00/00", 0, 5, bounds);
		mDateView.layout((int)gridLineBounds.left, (int)gridLineBounds.top, (int)gridLineBounds.right,(int)gridLineBounds.top + (int)(bounds.height() * 1.5f));
		
		
		// Set the hour view
		mTextPaint.getTextBounds("00", 0, 2, bounds);
		// The hour band uses the same 1.5 factor of the "00" height at the bottom; the note-icon
		// band is placed above it, so the hour view must be laid out first.
		mHourView.layout((int)gridLineBounds.left, (int)(gridLineBounds.bottom - bounds.height() * 1.5f), (int)gridLineBounds.right,(int)gridLineBounds.bottom);
		
		// Set the note-icon view
		mNoteIconView.layout(mYAxisView.getLeft(), (int)(mHourView.getTop() - mBmpNoteIcon.getHeight() * 1.5f), (int)gridLineBounds.right, mHourView.getTop());
		
		// Set the label view
		mTextPaint.getTextBounds("000°C", 0, 5, bounds);
		
		// The label view runs from the date band's bottom to the note-icon band's top, so both are
		// laid out first; it is right-aligned at 1.2 times the "000°C" width. The note-icon step
		// needs mBmpNoteIcon to be non-null.
		mYAxisView.layout((int)(gridLineBounds.right - bounds.width() * 1.2f), 
				mDateView.getBottom(), 
				(int)gridLineBounds.right,
				mNoteIconView.getTop());
	}
	
	/**
	 * Initialize the grid line paint
	 */
	private void initGridLinePaint() {
		mGridLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mGridLinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mGridLinePaint.setColor(mGridLineColor);
		
		if (mGridLineWidth > 0) {
			mGridLinePaint.setStrokeWidth(mGridLineWidth);
		} else {
			// The border lines keep this fallback width; they set mGridLineWidth * 2 only when
			// a width is given.
			mGridLinePaint.setStrokeWidth(GuiUtils.convertTypeValueToPixel(getContext(), 0.2f, TypedValue.COMPLEX_UNIT_DIP));
		}
	}
	
	/**
	 * Initialize the text paint
	 */
	private void initTextPaint() {
		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mTextPaint.setColor(mTextColor);
		mTextPaint.setTextAlign(Paint.Align.LEFT);
		if (mTextSize > 0) {
			mTextPaint.setTextSize(mTextSize);
		} else {
			mTextPaint.setTextSize(GuiUtils.convertTypeValueToPixel(getContext(), 10, TypedValue.COMPLEX_UNIT_SP));
		}
	}

	public void init() {
		if (isInEditMode())
			mIsCelcius = true;
		else {
			// The preference is read through String.valueOf, so any stored type is compared by its
			// text; only "0" means Celsius, and any other value selects the second unit string.
			String unit = String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(mContext, "PRESSURE_UNIT", "0"));
			mIsCelcius = unit.equals("0") ? true : false;
		}
		
		// The bitmap is loaded before the paints and views because the layout later needs its
		// height.
		initImg();
		initGridLinePaint();
		initTextPaint();
		initTrendChartViews();
	}
	
	private void initImg(){
		// Running init again recycles the previous bitmap before decoding a new one.
		if(mBmpNoteIcon != null)
			onDestroy();
		mBmpNoteIcon = BitmapFactory.decodeResource(getResources(), R.drawable.record_icon_medic);
	}
	
	public void onDestroy() {
		if (mBmpNoteIcon != null) {
			// After this the note-icon view draws only its line, and laying out again needs a
			// bitmap.
			mBmpNoteIcon.recycle();
			mBmpNoteIcon = null;
		}
	}

	/**
	 * Initialize the sub views: date, hour, y-axis label and note-icon views.
	 */
	private void initTrendChartViews() {
		mDateView = new DateView(getContext());
		addView(mDateView);
		
		mHourView = new HourView(getContext());
		addView(mHourView);
		
		mYAxisView = new YAxisView(getContext());
		addView(mYAxisView);
		
		mNoteIconView = new NoteIconView(getContext());
		addView(mNoteIconView);
	}
	
	/**
	 * The area reserved for the date label of the trend chart.
	 * 
	 */
	private class DateView extends View {
		public DateView(Context context) {
			super(context);
		}
	}
	
	/**
	 * The area reserved for the hour label of the trend chart.
	 * 
	 */
	private class HourView extends View {
		public HourView(Context context) {
			super(context);
		}
	}
	
	/**
	 * The view to draw the y-axis labels to the trend chart.
	 * 
	 */
	private class YAxisView extends View {
		public YAxisView(Context context) {
			super(context);
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			
			// Draw the top border line
			Paint tmpPaint = mGridLinePaint;
			// The paint is shared, so this changes the stroke width for every later use of
			// mGridLinePaint. Without a width the fallback of initGridLinePaint stays.
			if (mGridLineWidth > 0)
				tmpPaint.setStrokeWidth(mGridLineWidth * 2);
			canvas.drawLine(getLeft(), 0, getRight(), 0, tmpPaint);
			
			Rect bounds = new Rect();
			mTextPaint.getTextBounds("000°C", 0, 5, bounds);
			
			// The height left after one text line is split evenly over the labels with integer
			// division; for example, height 500, text height 40 and 5 entries give 92.
			int yInterval = (getHeight() - bounds.height()) / TDLinkConst.Celsius3.length;
			String unitStr;
			if (mIsCelcius)
				unitStr = mContext.getString(R.string.tm_unit);
			else
				unitStr = mContext.getString(R.string.tm_unit2);
			
			for (int i = 0; i < TDLinkConst.Celsius3.length; i++) {
				// This reduces to (i + 1) * yInterval, so in that example the baselines fall at
				// 92, 184 and so on up to 460, and the last array entry is drawn first, at the
				// top.
				float yPos = bounds.height() + ((i + 1) * yInterval - bounds.height());
                int value = Integer.valueOf(TDLinkConst.Celsius3[TDLinkConst.Celsius3.length - 1 -i]);
                String valueStr = TMWheelButton.convertValueToString(value, !mIsCelcius);
                // Text starts at x 0 because the paint is left-aligned.
                canvas.drawText(valueStr + unitStr, 0, yPos, mTextPaint);
			}
		}
	}
	
	/**
	 * The view to draw the bottom line and the note icon.
	 * 
	 */
	private class NoteIconView extends View {
		public NoteIconView(Context context) {
			super(context);
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			
			// Draw the X-axis line
			Paint tmpPaint = mGridLinePaint;
			if (mGridLineWidth > 0)
				tmpPaint.setStrokeWidth(mGridLineWidth * 2);
			// The line runs along the band's bottom edge, which is the top of the hour band; the
			// stroke width is set the same way as for the top border line.
			canvas.drawLine(getLeft(), getHeight(), getRight(), getHeight(), tmpPaint);
			
			if (mBmpNoteIcon != null) {
				// Centers the icon with integer math; for example, a 120 by 60 band and a 40 by 40
				// icon place it at 40, 10.
				canvas.drawBitmap(mBmpNoteIcon, getWidth() / 2 - mBmpNoteIcon.getWidth() / 2, (getHeight() - mBmpNoteIcon.getHeight()) / 2, null);				
			}
		}
	}
}
