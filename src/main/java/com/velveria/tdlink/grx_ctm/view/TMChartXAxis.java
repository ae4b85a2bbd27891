/*
 * Sizes an x-axis strip for a trend chart that can span several screen-width pages, using the
 * number of loaded records and the chosen scale time. It keeps parallel lists of record copies,
 * import flags and month/day and hour:minute strings. setMeasureRecords replaces the data and
 * updateMeasureRecord prepends one record; both then push new FrameLayout params through
 * requestNewTrendChartLayout and invalidate the single child label view. onMeasure uses
 * getSuggestedMinimumWidth as a floor, and onSizeChanged stretches the label view over the whole
 * area. The one-page width is static, so all instances share it.
 */
package com.velveria.tdlink.grx_ctm.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.velveria.tdlink.grx_ctm.R;
import com.velveria.tdlink.grx_ctm.constant.TDLinkEnum;
import com.velveria.tdlink.grx_ctm.util.GuiUtils;
import com.velveria.tdlink.grx_ctm.vo.TMTrendChartVO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TMChartXAxis extends ViewGroup{
	private static final String TAG = TMChartXAxis.class.getSimpleName();
	private static final String SCREEN_HEIGHT = "SCREEN_HEIGHT";
	private static final String SCREEN_WIDTH = "SCREEN_WIDTH";
	private Context mContext;
	private XAxisLabelView mXAxisLabelView;
	private int mLabelColor;
	private float mTextSize;
	private float mTextSize2;
	private Paint mTextPaint;
	private Paint mTextPaint2;
	/**
	 * Static, so one value serves every instance: it is computed once when still 0 and kept until
	 * setWidthInOnePage changes it, and setting it to 0 makes the next width calculation compute
	 * it again.
	 */
	private static int mWidthInOnePage;
	/**
	 * mRecords, mIsImportedRecords, mDateStrs and mTimeStrs are parallel by index and stay null
	 * until the first setMeasureRecords call.
	 */
	private List<TMTrendChartVO> mRecords;
	private List<Boolean> mIsImportedRecords;
	/**
	 * Picks the page multiplier in getSuggestedMinimumWidth; init sets Hour1, and any scale other
	 * than the three handled there yields width 0.
	 */
	private TDLinkEnum.ScaleTime mScaleTime;
	private List<String> mDateStrs;
	private List<String> mTimeStrs;
	public float mXInterval;
	public float mLastLabelXAxis;
	
	/**
	 * This constructor skips initAttrs, so the label color and both text sizes stay 0 and the
	 * paints fall back to 10sp text.
	 */
	public TMChartXAxis(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public TMChartXAxis(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		// Attributes must be read before init, because the text paints copy mLabelColor and the
		// sizes when they are created.
		initAttrs(context, attrs);
		init();
	}

	public TMChartXAxis(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initAttrs(context, attrs);
		init();
	}
	
	/**
	 * Swaps in FrameLayout.LayoutParams sized to the computed minimum width and the current
	 * height, or the given height before the first layout, so the parent must accept that params
	 * type.
	 */
	public void requestNewTrendChartLayout() {
		requestLayout();
		int w = getSuggestedMinimumWidth();
		// When the view has never been laid out and has no params, h ends up 0.
		int h = getHeight() == 0 && getLayoutParams() != null ? getLayoutParams().height : getHeight();
		setLayoutParams(new FrameLayout.LayoutParams(w, h));
	}
	
	private void initAttrs(Context context, AttributeSet attrs) {
		// A missing text size attribute defaults to 2 px here, which is positive, so the 10sp
		// paint fallback applies only when the attribute resolves to 0 or less or initAttrs is
		// skipped.
		TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TMChartXAxis, 0, 0);
		try {
			mLabelColor = typedArray.getColor(R.styleable.TMChartXAxis_labelColor2, Color.WHITE);
			mTextSize = typedArray.getDimension(R.styleable.TMChartXAxis_textSize2, 2);
			mTextSize2 = typedArray.getDimension(R.styleable.TMChartXAxis_textSize3, 2);
		} finally {
			typedArray.recycle();
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}
	
	@Override
	protected int getSuggestedMinimumWidth() {
		int realPointCnt = mRecords != null ? mRecords.size() : 0;
		
		// count is the page count the data implies: one page per 20 records, never fewer than 4;
		// for example, 300 records give 15 pages, while 70 records give 3, so count stays 4.
		int count = 4;
		int base = 20;
		if (realPointCnt / base > count) count = realPointCnt / base;
		
		// Computed only once, as the screen width minus the 38dp side margin converted by
		// GuiUtils; if that margin comes to 114 px on a 1080 px screen, a page is 966 px. The
		// layout preview uses a fixed 423 px.
		if (mWidthInOnePage == 0) {
			if (isInEditMode()) {
				mWidthInOnePage = 423;
			} else {
				Map<String, Integer> map=GuiUtils.getScreenResolution(getContext());
				
				int marginLeftAndRight = Math.round(GuiUtils.convertTypeValueToPixel(getContext(), 38.0f, TypedValue.COMPLEX_UNIT_DIP));
				mWidthInOnePage = map.get(SCREEN_WIDTH) - marginLeftAndRight;
			}
		}
		
		int width = 0;
		// Each scale has a minimum page count (Hour1 13, Hour4 6, Hour12 3) that grows to count
		// when the data needs more; with count 15, both Hour1 and Hour4 become 15 pages. The
		// preview uses 4, 2 and 1 pages.
		switch (mScaleTime){
			case Hour1:
				if (isInEditMode()) width = mWidthInOnePage * 4;
				else {
					width = mWidthInOnePage * 13;
					if (count > 13)
						width = mWidthInOnePage * count;
				}
				break;
			case Hour4:
				if (isInEditMode()) width = mWidthInOnePage * 2;
				else {
					width = mWidthInOnePage * 6;
					if (count > 6) 
						width = mWidthInOnePage * count;
				}
				break;
			case Hour12:
				if (isInEditMode()) width = mWidthInOnePage;
				else {
					width = mWidthInOnePage * 3;
					if (count > 3) 
						width = mWidthInOnePage * count;
				}
				break;
			default:
				break;
		}
		
		return width;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int minw = getSuggestedMinimumWidth();
        // The computed width acts as a floor, so the view can be wider than its parent offers; the
        // height takes the spec size whatever its mode.
        int w = Math.max(minw, MeasureSpec.getSize(widthMeasureSpec));
        int h = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(w, h);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		setTrendChartSubViewLayout(w, h);
	}
	
	/**
	 * Set the layout of trendchart sub views.
	 * @param width
	 * @param height
	 */
	private void setTrendChartSubViewLayout(float width, float height) {
		// Set the label view
		RectF labelBounds = new RectF(0, 0, width, height);
		mXAxisLabelView.layout((int)labelBounds.left, (int)labelBounds.top, (int)labelBounds.right, (int)labelBounds.bottom);
	}
	
	/**
	 * Initialize the text paint
	 */
	private void initTextPaint() {
		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mTextPaint.setColor(mLabelColor);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		// Fallback size when no positive size came from attributes, as with the context-only
		// constructor.
		if (mTextSize > 0) {
			mTextPaint.setTextSize(mTextSize);
		} else {
			mTextPaint.setTextSize(convertTypeValueToPixel(10, TypedValue.COMPLEX_UNIT_SP));
		}
	}
	
	/**
	 * Initialize the text paint
	 */
	private void initTextPaint2() {
		mTextPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint2.setStyle(Paint.Style.FILL_AND_STROKE);
		mTextPaint2.setColor(mLabelColor);
		mTextPaint2.setTextAlign(Paint.Align.CENTER);
		if (mTextSize2 > 0) {
			mTextPaint2.setTextSize(mTextSize2);
		} else {
			mTextPaint2.setTextSize(convertTypeValueToPixel(10, TypedValue.COMPLEX_UNIT_SP));
		}
	}

	/**
	 * Initialize the sub view that holds the x-axis labels.
	 */
	private void initTrendChartViews() {
		// Each call adds another child and points mXAxisLabelView at the newest one, so calling
		// init again would leave the earlier label view attached.
		mXAxisLabelView = new XAxisLabelView(getContext());
		addView(mXAxisLabelView);
	}
	
	public void init() {
		mScaleTime = TDLinkEnum.ScaleTime.Hour1;
		
		initTextPaint();
		initTextPaint2();
		initTrendChartViews();
	}
	
	public void setWidthInOnePage(int widthInOnePage) {
		// Writes the static field, which changes the page width for every instance; nothing is
		// relaid out until the next measure pass.
		mWidthInOnePage = widthInOnePage;
	}
	
	/**
	 * Get the number of points
	 * @return 
	 */
	private int getPointCount() {
		// Returns the record count but never less than 6, so an empty or null list counts as 6.
		int count = 0;
		if(mRecords != null) {
			count = mRecords.size();
		}
		if (count < 6) 
			count = 6;
		
		return count;
	}
	
	public TDLinkEnum.ScaleTime getScaleTime() {
		return mScaleTime;
	}
	
	public void setScaleTime(TDLinkEnum.ScaleTime scaleTime) {
		mScaleTime = scaleTime;
		// A new scale changes the minimum width, so the params are rebuilt before the label view
		// is redrawn.
		requestNewTrendChartLayout();
		mXAxisLabelView.invalidate();
	}
	
	public void setInterval(float xInterval, float lastLableXAxis) {
		// Only stores the two values; no relayout or redraw is requested.
		mXInterval = xInterval;
		mLastLabelXAxis = lastLableXAxis;
	}
	
	/**
	 * Set measure records
	 * @param records			the measure records
	 */
	public void setMeasureRecords(List<TMTrendChartVO> records, List<Boolean> isImportedRecords) {
		// In the layout preview the data is ignored and mRecords stays null.
		if (isInEditMode()) return;
		
		// The lists are created on the first call and cleared on later calls, so the same list
		// objects are reused.
		if (mRecords == null) {
			mRecords = new ArrayList<TMTrendChartVO>();
			mIsImportedRecords = new ArrayList<Boolean>();
		} else {
			mRecords.clear();
			mIsImportedRecords.clear();
		}
		if(records != null) {
			for (int i = 0; i < records.size(); i++) {
				// Each record is rebuilt into a new value object with its note count reset to 0
				// and the same position and record; isImportedRecords must have at least as many
				// entries as records, since it is read at the same index.
				TMTrendChartVO vo = new TMTrendChartVO();
				vo.setNoteCount(0);
				vo.setPosition(records.get(i).getXPosition(), records.get(i).getYPosition());
				vo.setTMRecordVO(records.get(i).getTMRecordVO());
				mRecords.add(vo);
				mIsImportedRecords.add(new Boolean(isImportedRecords.get(i)));
			}
		}
		
		// The string lists are rebuilt on every call. Index i holds the two-digit month/day and
		// the 24-hour time of the record at i, formatted in the default locale and time zone; null
		// records leave both lists empty.
		mDateStrs = new ArrayList<String>();
		mTimeStrs = new ArrayList<String>();
		for (int i = 0; i < mRecords.size(); i++) {
			TMTrendChartVO vo = mRecords.get(i);
			String date = new SimpleDateFormat("MM/dd").format(vo.getTMRecordVO().getMeasureDate());
			String time = new SimpleDateFormat("HH:mm").format(vo.getTMRecordVO().getMeasureDate());
			mDateStrs.add(date);
			mTimeStrs.add(time);
		}
		
		requestNewTrendChartLayout();
		mXAxisLabelView.invalidate();
	}
	
	public void updateMeasureRecord(TMTrendChartVO vo, Boolean isImportedRecord) {
		if (isInEditMode()) return;
		
		// Prepends the given object itself at index 0 of all four lists, so they stay aligned and
		// the newest record comes first; the lists exist only after setMeasureRecords has run.
		mRecords.add(0, vo);
		mIsImportedRecords.add(0, new Boolean(isImportedRecord));
		
		String dateStr = new SimpleDateFormat("MM/dd").format(vo.getTMRecordVO().getMeasureDate());
		String timeStr = new SimpleDateFormat("HH:mm").format(vo.getTMRecordVO().getMeasureDate());
		mDateStrs.add(0, dateStr);
		mTimeStrs.add(0, timeStr);
		
		requestNewTrendChartLayout();
		mXAxisLabelView.invalidate();
	}
	
	@SuppressWarnings("deprecation")
	private float convertTypeValueToPixel(float value, int unit) {
		final Resources resources = getResources();	
		// Converts using the display metrics; for example, 10 sp at a scaled density of 2 gives 20
		// px.
		return TypedValue.applyDimension(unit, value, resources.getDisplayMetrics());
	}
	
	@SuppressLint("NewApi")
	@SuppressWarnings({"unused", "deprecation"})
	private HashMap<String,Integer> getScreenResolution() {
		Point size = new Point();
		WindowManager windowsManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		int Measuredwidth;
		int Measuredheight;
		// API 13 and later fill a Point with the display size; older releases read the display's
		// width and height getters.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			windowsManager.getDefaultDisplay().getSize(size);
			Measuredwidth = size.x;
			Measuredheight = size.y;
		} else {
			Display display = windowsManager.getDefaultDisplay();
			Measuredwidth = display.getWidth();
			Measuredheight = display.getHeight();
		}
		// Uses the same keys that getSuggestedMinimumWidth reads from the GuiUtils map.
		HashMap<String,Integer> screenResolutionMap = new HashMap<String,Integer>();
		screenResolutionMap.put(SCREEN_HEIGHT, Measuredheight);
		screenResolutionMap.put(SCREEN_WIDTH, Measuredwidth);
		return screenResolutionMap;
	}
	
	/**
	 * The view that holds the x-axis labels of the trend chart.
	 * 
	 */
	private class XAxisLabelView extends View {
		public XAxisLabelView(Context context) {
			super(context);
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
		}
	}
}
