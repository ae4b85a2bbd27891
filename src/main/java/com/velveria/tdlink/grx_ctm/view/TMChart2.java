/*
 * Draws a horizontally scrollable temperature trend chart. It loads temperature records and notes
 * for a window ending one day after the current date and starting 180 days earlier, turns each one
 * into a pixel position, and lays out stacked child views that draw date labels, hour labels, grid
 * lines, a target range band, connecting lines, points, note markers and a movable view line.
 * onSizeChanged drives the order of work: child layout and y-axis bounds first, then
 * setMeasureData to place records and notes, then the initial scroll target. The child views read
 * the chart's shared fields (positions, intervals, paints, calendars) when they draw, so setters
 * change a field and invalidate the affected child. startDelayThread has a background thread tell
 * a listener through a Handler after 300 ms, and stopDelayThread cancels that under the chart's
 * lock.
 */
package com.velveria.tdlink.grx_ctm.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.velveria.tdlink.grx_ctm.R;
import com.velveria.tdlink.grx_ctm.adapter.EditNoteAdapter;
import com.velveria.tdlink.grx_ctm.constant.PreferenceDefaultValue;
import com.velveria.tdlink.grx_ctm.constant.TDLinkConst;
import com.velveria.tdlink.grx_ctm.service.AnalysisService;
import com.velveria.tdlink.grx_ctm.util.DateUtils;
import com.velveria.tdlink.grx_ctm.util.DbHelper;
import com.velveria.tdlink.grx_ctm.util.GuiUtils;
import com.velveria.tdlink.grx_ctm.util.SharePreferencesUtils;
import com.velveria.tdlink.grx_ctm.vo.MedicalRecordNoteVO;
import com.velveria.tdlink.grx_ctm.vo.TMRecordVO;
import com.velveria.tdlink.grx_ctm.vo.TMTrendChartVO;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class TMChart2 extends ViewGroup {
	
	/**
	 * What-code of the one message DelayThreadHandler acts on.
	 */
	public final static int MESSAGE_STATE_FINISH_DELAY = 1;
	/**
	 * Horizontal pixels per minute across the whole query window, set in setMeasureData. Each
	 * record and note x is mLastLabelXAxis minus its minutes before mEndCalendar times this value.
	 */
	public float mXInterval;
	// X axis first point(move left)
	private float mFirstLabelXAxis;
	// X axis last point(move right)
	private float mLastLabelXAxis;
	/**
	 * Spacing of the dashed vertical grid lines and hour labels: one twelfth of a page.
	 */
	private float mXGridInterval;
	/**
	 * Pixel width of one day page. It stays zero until setWidthInOnePage runs, and
	 * getSuggestedMinimumWidth computes it only while it is still zero.
	 */
	private int mWidthInOnePage;
	// draw the first record date x-axis when entering the chart layout.
	private float mScrollToX;
	// draw calendar
	private Calendar mDrawCalendar;
	// start query record
	private Calendar mStartCalendar;
	// end query record
	private Calendar mEndCalendar;
	private Context mContext;
	// measure color
	private int mTemperaturePointColor;
	private int mTemperatureValuePathColor;
	// note mark color
	private int mNotePointColor;
	// others color
	private int mGridLineColor;
	private int mLabelColor;
	private int mRangeColor;
	private float mTemperaturePointRadius;

	// draw x,y label paint
	private Paint mTextPaint;
	// draw grid line paint
	private Paint mGridLinePaint;
	private Paint mInnerGridLinePaint;
	// draw range paint
	private Paint mRangePaint;
	// draw trend line paint
	private Paint mTrendLinePaint;
	// draw trend point paint
	private Paint mTrendPointPaint;
	private Paint mNotePointPaint;
	// draw ViewLine
	private ViewLineView mViewLineView;
	private float mViewLineXAxis;
	/**
	 * Index into mRecords of the point the view line selects, or -1 for none.
	 */
	public int mViewLinePointIndex;
	private TMChart.ViewLineState mViewLineState;
	// draw sub view
	private DateView mDateView;
	private HourView mHourView;
	private TrendLineView mTrendLineView;
	private TrendPointView mTrendPointView;
	private RangeView mRangeView;
	private NotePointView mNotePointView;
	private GridLineView mGridLineView;
	// note image
	private Bitmap mBmpNoteIcon;
	private float mTemperatureLineWidth;
	
	// chart data
	private float mYAxisMin;
	/**
	 * Pixel rows of the lowest (mYAxisMin) and highest (mYAxisMax) horizontal grid lines.
	 * mYAxisMin is the larger number because screen y grows downward, and both being zero means
	 * they have not been computed yet.
	 */
	private float mYAxisMax;
	// chart trend line records
	private List<TMTrendChartVO> mRecords;
	// chart note records
	private List<MedicalRecordNoteVO> mNotes;
	/**
	 * Opened once in setInstance during init. findRecords and findNotes query through
	 * mAnalysisService.
	 */
	private DbHelper mDbHelper;
	private SQLiteDatabase mDb;
	private AnalysisService mAnalysisService;
	private float mTextSize;
	private float mGridLineWidth;
	
	// select note record
	private MedicalRecordNoteVO mSelNoteVO;
	// select trend chart record
	private TMTrendChartVO mSelVO;
	
	public boolean mIsCelcius;
	private TMChart.DelayThreadListener mDelayListener;
	
	// delay thread, notifies the listener after a short delay.
	private DelayThread mDelayThread;
	private DelayThreadHandler mDelayHandler;

	public TMChart2(Context context) {
		super(context);
		this.mContext = context;
		init();
	}
	
	public TMChart2(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		initAttrs(context, attrs);
		init();
	}
	
	public TMChart2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
		initAttrs(context, attrs);
		init();
	}

	/**
	 * Puts FrameLayout params on the chart, sized to the computed chart width and the current
	 * height, which asks for a new layout pass. The params type fits a FrameLayout parent.
	 */
	public void requestNewTrendChartLayout() {
		int w = getSuggestedMinimumWidth();
		int h = getHeight();
		FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(w, h);
		setLayoutParams(lps);
	}
	
	private void initAttrs(Context context, AttributeSet attrs) {
		// The TypedArray is recycled even if a read throws.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TMChart, 0, 0);
		try {
			mLabelColor = a.getColor(R.styleable.TMChart_labelColor, Color.WHITE);
			mTemperatureValuePathColor = a.getColor(R.styleable.TMChart_temperatureValuePathColor, Color.RED);
			mTemperaturePointColor = a.getColor(R.styleable.TMChart_temperaturePointColor, Color.RED);
			mGridLineColor = a.getColor(R.styleable.TMChart_gridLineColor, Color.WHITE);
			mRangeColor = a.getColor(R.styleable.TMChart_temperatureRangeColor, Color.RED);
			// getDimension defaults are in pixels, so unset widths become 2 px and the radius 8
			// px. The init*Paint methods use small dp fallbacks only when a value is zero or
			// negative.
			mGridLineWidth = a.getDimension(R.styleable.TMChart_gridLineWidth, 2);
			mTextSize = a.getDimension(R.styleable.TMChart_textSize, 2);
			
			mTemperatureLineWidth = a.getDimension(R.styleable.TMChart_temperatureLineWidth, 2);
			mTemperaturePointRadius = a.getDimension(R.styleable.TMChart_temperaturePointRadius, 8);
			
			mNotePointColor = a.getColor(R.styleable.TMChart_notePointColor, Color.BLACK);
		} finally {
			a.recycle();
		}
	}
	
	@Override 
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	/**
	 * Total width is one page per day of the window, with at least two pages. Example: screen
	 * width 1080 and a 38 dp margin at density 3 (114 px) give a 966 px page, and a 180-day
	 * difference gives 173880 px. Edit mode uses a fixed 423 px page and two pages, 846 px.
	 */
	@Override
	protected int getSuggestedMinimumWidth() {
		int diffDay = (int)DateUtils.calculateDifferenceDays(mStartCalendar.getTime(), mEndCalendar.getTime());
		int minPageSize = 2;
		if (diffDay > minPageSize) {
			minPageSize = diffDay;
		}
		// The page width is computed once, unless setWidthInOnePage has already set it. It sets the
		// hour grid interval as well.
		if (mWidthInOnePage == 0) {
			if (isInEditMode()) {
				setWidthInOnePage(423);
			} else {
				Map<String, Integer> screenResolutionMap = GuiUtils.getScreenResolution(getContext());
				int marginLeftAndRight = Math.round(GuiUtils.convertTypeValueToPixel(getContext(), 38, TypedValue.COMPLEX_UNIT_DIP));
				setWidthInOnePage(screenResolutionMap.get("SCREEN_WIDTH") - marginLeftAndRight);
			}
		}
		// view composition 2 pages
		int width;
		if (isInEditMode()) {
			width = mWidthInOnePage * 2;
		} else {
			width = mWidthInOnePage * minPageSize;
		}
		return width;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int minw = getSuggestedMinimumWidth();
		// The chart is never narrower than its computed width, so a parent that offers less room
		// still gets the full scrollable width. The height is taken as given.
		int w = Math.max(minw, MeasureSpec.getSize(widthMeasureSpec));
		int h = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(w, h);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Order matters. Layout gives the children their heights, which initYAxisMinMax and
		// setMeasureData read. findTheLeastRecordDateXAxis then reads the positions that
		// setMeasureData has just written.
		setTrendChartSubViewLayout(w, h);
		setMeasureData();
		findTheLeastRecordDateXAxis();
	}
	
	private void setTrendChartSubViewLayout(float width, float height) {
		// setting the TrendChart padding width & height
		RectF gridLineBounds = new RectF(0, 0, width, height);
		Rect bounds = new Rect();
		mTextPaint.getTextBounds("00/00", 0, 5, bounds);
		// x label: mm/dd
		mDateView.layout(
				(int)gridLineBounds.left, 
				(int)gridLineBounds.top, 
				(int)gridLineBounds.right, 
				(int)(bounds.height() * 1.5f));
		// x label: hh
		mTextPaint.getTextBounds("00", 0, 2, bounds);
		mHourView.layout(
				(int)gridLineBounds.left, 
				(int)(gridLineBounds.bottom - (bounds.height() * 1.5f)), 
				(int)gridLineBounds.right, 
				(int)gridLineBounds.bottom);
		// grid line, trend line, trend view, note
		mGridLineView.layout(
				(int)gridLineBounds.left, 
				mDateView.getBottom(), 
				(int)gridLineBounds.right, 
				mHourView.getTop());
		mRangeView.layout(
				(int)gridLineBounds.left, 
				mGridLineView.getTop(), 
				(int)gridLineBounds.right, 
				(int)(mHourView.getTop() - (mBmpNoteIcon.getHeight() * 1.5f)));
		mTrendLineView.layout(
				(int)gridLineBounds.left, 
				mGridLineView.getTop(), 
				(int)gridLineBounds.right, 
				(int)(mHourView.getTop() - (mBmpNoteIcon.getHeight() * 1.5f)));
		mTrendPointView.layout(
				(int)gridLineBounds.left, 
				mGridLineView.getTop(), 
				(int)gridLineBounds.right, 
				(int)(mHourView.getTop() - (mBmpNoteIcon.getHeight() * 1.5f)));
		mViewLineView.layout(
				(int)gridLineBounds.left, 
				mGridLineView.getTop(), 
				(int)gridLineBounds.right, 
				mHourView.getTop());
		mNotePointView.layout(
				(int)gridLineBounds.left, 
				(int)(mHourView.getTop() - (mBmpNoteIcon.getHeight() * 1.5f)), 
				(int)gridLineBounds.right, 
				mHourView.getTop());
		// Runs last because it reads mTrendPointView's new height.
		initYAxisMinMax();
	}
	
	private void initGridLinePaint() {
		mGridLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mGridLinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mGridLinePaint.setColor(mGridLineColor);
		// A width of zero or less falls back to 0.2 dp.
		if (mGridLineWidth > 0) {
			mGridLinePaint.setStrokeWidth(mGridLineWidth);
		} else {
			mGridLinePaint.setStrokeWidth(GuiUtils.convertTypeValueToPixel(getContext(), 0.2f, TypedValue.COMPLEX_UNIT_DIP));
		}
	}
	
	private void initInnerGridLinePaint() {
		mInnerGridLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mInnerGridLinePaint.setStyle(Paint.Style.STROKE);
		// Dashes 10 px on and 10 px off with phase 1. The stroke is a quarter of the grid width,
		// so inner lines are thinner than the border lines.
		DashPathEffect effects = new DashPathEffect(new float[]{10,10,10,10},1);
		mInnerGridLinePaint.setPathEffect(effects);
		mInnerGridLinePaint.setColor(mGridLineColor);
		if (mGridLineWidth > 0) {
			mInnerGridLinePaint.setStrokeWidth(mGridLineWidth / 4);
		} else {
			mInnerGridLinePaint.setStrokeWidth(GuiUtils.convertTypeValueToPixel(getContext(), 0.2f, TypedValue.COMPLEX_UNIT_DIP));
		}
	}
	
	private void initTextPaint() {
		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mTextPaint.setColor(mLabelColor);
		mTextPaint.setTextAlign(Paint.Align.LEFT);
		// A text size of zero or less falls back to 10 sp.
		if (mTextSize > 0) {
			mTextPaint.setTextSize(mTextSize);
		} else {
			mTextPaint.setTextSize(GuiUtils.convertTypeValueToPixel(getContext(), 10, TypedValue.COMPLEX_UNIT_SP));
		}
	}
	
	private void initRangePaint() {
		mRangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mRangePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mRangePaint.setColor(mRangeColor);
	}
	
	private void initTrendLinePaint() {
		mTrendLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTrendLinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mTrendLinePaint.setColor(mTemperatureValuePathColor);	
		if (mTemperatureLineWidth > 0) {
			mTrendLinePaint.setStrokeWidth(mTemperatureLineWidth);
		} else {
			mTrendLinePaint.setStrokeWidth(GuiUtils.convertTypeValueToPixel(getContext(), 0.2f, TypedValue.COMPLEX_UNIT_DIP));
		}
	}
	
	private void initTrendPointPaint() {
		mTrendPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTrendPointPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mTrendPointPaint.setColor(mTemperaturePointColor);
	}
	
	private void initNotetPointPaint() {
		mNotePointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mNotePointPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mNotePointPaint.setColor(mNotePointColor);
	}
	
	/**
	 * Children draw in the order they are added, so the view line, added last, draws over every
	 * other layer. Its id lets other code find it with findViewById.
	 */
	private void initTrendChartViews() {
		mDateView = new DateView(getContext());
		addView(mDateView);
		mHourView = new HourView(getContext());
		addView(mHourView);
		mGridLineView = new GridLineView(getContext());
		addView(mGridLineView);
		mRangeView = new RangeView(getContext());
		addView(mRangeView);
		mTrendLineView = new TrendLineView(getContext());
		addView(mTrendLineView);
		mTrendPointView = new TrendPointView(getContext());
		addView(mTrendPointView);
		mNotePointView = new NotePointView(getContext());
		addView(mNotePointView);
		mViewLineView = new ViewLineView(getContext());
		mViewLineView.setId(R.id.view_line_view);
		addView(mViewLineView);
	}
	
	public void init() {
		// Order: the icon is decoded before any layout needs its height, the database opens before
		// refreshRecords can query it, and the paints exist before setTrendChartSubViewLayout
		// measures text with mTextPaint.
		if (isInEditMode()) {
			mIsCelcius = true;
		} else {
			// "0": celsius
			mIsCelcius = String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(mContext, 
					"PRESSURE_UNIT", "0")).equals("0");
		}
		onInitImg();
		setInstance();
		mDrawCalendar = Calendar.getInstance();
		mEndCalendar = Calendar.getInstance();
		mStartCalendar = Calendar.getInstance();
		// The end is one day after DateUtils.getCurrentDateToDateObj(), and the start is 180 days
		// before the end. Every x position is measured back from mEndCalendar.
		mEndCalendar.setTime(DateUtils.getCurrentDateToDateObj());
		mEndCalendar.add(Calendar.DAY_OF_MONTH, 1);
		mStartCalendar.setTime(mEndCalendar.getTime());
		mStartCalendar.add(Calendar.DAY_OF_MONTH, (180 * -1));
		initGridLinePaint();
		initInnerGridLinePaint();
		initTextPaint();
		initRangePaint();
		initTrendLinePaint();
		initTrendPointPaint();
		initNotetPointPaint();
		initTrendChartViews();
	}
	
	/**
	 * Runs its body once, while both bounds are still zero. Example: a trend point view 400 px
	 * high, a 20 px label height and 10 Celsius3 entries give yInterval = 380 / 10 = 38, mYAxisMax
	 * = 38 - 10 = 28 and mYAxisMin = 380 - 10 = 370. These are the rows of the first and last
	 * horizontal grid lines that GridLineView draws.
	 */
	private void initYAxisMinMax() {
		if (mYAxisMax == 0 && mYAxisMin == 0) {
			Rect bounds = new Rect();
			mTextPaint.getTextBounds("000°C", 0, 5, bounds);
			int yInterval = (mTrendPointView.getHeight() - bounds.height()) / TDLinkConst.Celsius3.length;
			// first grid line
			int min_temp_index = 0 + 1;
			// last grid line
			int max_temp_index = TDLinkConst.Celsius3.length - 1 + 1;
			float yPos = bounds.height() + (yInterval * min_temp_index - bounds.height());
			mYAxisMax = yPos - (bounds.height() / 2); 
			yPos = bounds.height() + (yInterval * max_temp_index - bounds.height());
			mYAxisMin = yPos - (bounds.height() / 2);
		}
	}
	
	/**
	 * Decodes only when no bitmap is held, so repeated calls reuse it.
	 */
	public void onInitImg() {
		if (mBmpNoteIcon == null) {
			mBmpNoteIcon = BitmapFactory.decodeResource(getResources(), R.drawable.record_icon_medic);
		}
	}
	
	/**
	 * Frees the bitmap and clears the field so that onInitImg can decode it again.
	 */
	public void onDestroyImg() {
		if (mBmpNoteIcon != null) {
			mBmpNoteIcon.recycle();
			mBmpNoteIcon = null;
		}
	}
	
	public void setWidthInOnePage(int widthInOnePage) {
		this.mWidthInOnePage = widthInOnePage;
		// Twelve grid columns per page, in float division so they add up to the page. HourView
		// steps back 2 hours per column, so one page spans 24 hours and matches one day label.
		this.mXGridInterval = this.mWidthInOnePage / 12f;
	}
	
	/**
	 * DEMO_MODE is stored as a Boolean and parsed back from its string form. The service gets the
	 * value read here, and findRecords and findNotes read the flag again for each query.
	 */
	private void setInstance() {
		boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(
				getContext(), 
				"DEMO_MODE", 
				Boolean.valueOf(false)).toString());
		mDbHelper = DbHelper.getDbHelper(getContext());
		mDb = mDbHelper.openDb();
		mAnalysisService = AnalysisService.newInstance(mDb, isDemo);
	}
	
	// must call after find the records.
	public void findTheLeastRecordDateXAxis() {
		// Targets the x of the first record in list order. With no records it targets the right
		// edge, mLastLabelXAxis.
		if (mRecords != null && mRecords.size() > 0) {
			mScrollToX = mRecords.get(0).getXPosition();
		} else {
			mScrollToX = mLastLabelXAxis - (0 * mXInterval);
		}
	}
	
	private int getPointCount() {
		int count = 0;
		if (mRecords != null) {
			count = mRecords.size();
		}
		if (count < 6) {
			count = 6;
		}
		return count;
	}
	
	private void setMeasureData() {
		// Does nothing while mRecords is null, and that skips the notes too. Positions depend on
		// child sizes, so values computed before the first layout are replaced when onSizeChanged
		// calls this again.
		if(mRecords != null) {	
			mFirstLabelXAxis = mTemperaturePointRadius * 2;
			mLastLabelXAxis = mTrendPointView.getRight() - (mTemperaturePointRadius * 2);
			Calendar prevCal = Calendar.getInstance();
			Calendar currentCal = Calendar.getInstance();
			prevCal.setTimeInMillis(mEndCalendar.getTimeInMillis());
			currentCal.setTimeInMillis(mStartCalendar.getTimeInMillis());		
			prevCal.set(Calendar.SECOND, 0);
			currentCal.set(Calendar.SECOND, 1);
			// minute unit
			int diff = (int) Math.abs(DateUtils.calculateDefferenceInMinutes(prevCal.getTimeInMillis(), currentCal.getTimeInMillis()));
			// Example: with a 173880 px width and an 8 px radius, the span is 173880 - 32 = 173848
			// px. If the helper returns 259200 minutes (180 days), mXInterval is about 0.671 px
			// per minute.
			mXInterval = (mLastLabelXAxis - mFirstLabelXAxis) / diff;
			float minValue = Float.valueOf(TDLinkConst.Celsius3[0]);
			float maxValue = Float.valueOf(TDLinkConst.Celsius3[TDLinkConst.Celsius3.length - 1]);
			for (int i=0; i<mRecords.size(); i++) {
				TMTrendChartVO trendChartVO = mRecords.get(i);
				float temp = (float)trendChartVO.getTMRecordVO().getTemperature();
				// error code: Lo
				boolean maxLow = (temp * 1000 / 10.0f) == 4369 ? true : false;
				// error code: Hi
				boolean maxHigh = (temp * 1000 / 10.0f) == 61166 ? true : false;
				// The two code checks come before the range clamps. The Hi code goes to the last
				// Celsius3 value and the Lo code to the first, and any other reading outside that
				// range is clamped to the nearer end.
				if (maxHigh) {
					temp = maxValue;
				} else if (maxLow) {
					temp = minValue;
				} else if (temp > maxValue) {
					temp = maxValue;
				} else if (temp < minValue) {
					temp = minValue;
				}
				// TMChart.getYAxis's result is subtracted from mYAxisMin, the pixel row of the
				// lowest grid line.
				float y = mYAxisMin - (TMChart.getYAxis(mYAxisMin, mYAxisMax, temp));
				prevCal.setTimeInMillis(mRecords.get(i).getTMRecordVO().getMeasureDate().getTime());
				currentCal.setTimeInMillis(mEndCalendar.getTimeInMillis());
				prevCal.set(Calendar.SECOND, 0);
				currentCal.set(Calendar.SECOND, 1);
				int diff1 = (int) Math.abs(DateUtils.calculateDefferenceInMinutes(prevCal.getTimeInMillis(), currentCal.getTimeInMillis()));
				// Example: a reading 90 minutes before mEndCalendar at 0.671 px per minute lands
				// about 60 px left of mLastLabelXAxis.
				float x = mLastLabelXAxis - (diff1 * mXInterval);
				
				// Keeps the whole point circle inside the trend point view, from radius to height
				// minus radius.
				if (mTemperaturePointRadius + y > mTrendPointView.getHeight()) {
					y = mTrendPointView.getHeight() - mTemperaturePointRadius;
				} else if (y - mTemperaturePointRadius < 0) {
					y = mTemperaturePointRadius;
				}
				
				trendChartVO.setPosition(x, y);
				// The position is stored on the VO itself, so later reads of mRecords, including
				// getRecords callers, see it.
				mRecords.set(i, trendChartVO);
			}		
			if (mNotes != null) {
				for (int i=0; i<mNotes.size(); i++) {
					MedicalRecordNoteVO noteVO = mNotes.get(i);
					// Notes sit at a fixed height: half the note strip height, in integer
					// division, minus half a point radius.
					float y = (mNotePointView.getHeight() / 2) - (mTemperaturePointRadius / 2f);
					prevCal.setTimeInMillis(noteVO.getMeasureDateTime());
					currentCal.setTimeInMillis(mEndCalendar.getTimeInMillis());
					prevCal.set(Calendar.SECOND, 0);
					currentCal.set(Calendar.SECOND, 1);
					int diff1 = (int) Math.abs(DateUtils.calculateDefferenceInMinutes(prevCal.getTimeInMillis(), currentCal.getTimeInMillis()));
					float x = mLastLabelXAxis - (diff1 * mXInterval);
					noteVO.setPosition(x, y);
					mNotes.set(i, noteVO);
				}
			}
		}
	}
	
	/**
	 * Only the trend point view is redrawn. It compares each record with mSelVO using equals and
	 * draws the match at double radius.
	 */
	public void setSelVO(TMTrendChartVO vo) {
		this.mSelVO = vo;
		mTrendPointView.invalidate();
	}
	
	public void setSelNoteVO(MedicalRecordNoteVO vo) {
		this.mSelNoteVO = vo;
		mNotePointView.invalidate();
	}
	
	public List<TMTrendChartVO> getRecords() {
		return mRecords;
	}
	
	public Calendar getStartTime() {
		return mStartCalendar;
	}
	
	public Calendar getEndTime() {
		return mEndCalendar;
	}
	
	public List<MedicalRecordNoteVO> getNotes() {
		return mNotes;
	}
	
	public float getScrollToX() {
		return mScrollToX;
	}
	
	public int getWidthInOnePage() {
		return mWidthInOnePage;
	}
	
	/**
	 * Skipped in edit mode, where there is no database. The child views are not invalidated here.
	 */
	public void refreshRecords() {
		if (!isInEditMode()) {
			mRecords = findRecords();
			mNotes = findNotes();
			setMeasureData();
		}
	}
	
	/**
	 * Empties the existing lists in place, so lists already returned by getRecords and getNotes
	 * become empty too. The lists exist only after refreshRecords has run.
	 */
	public void clearRecords() {
		if (!isInEditMode()) {
			mRecords.clear();
			mNotes.clear();
		}
	}
	
	/**
	 * Wraps each record in a TMTrendChartVO that has no position yet. setMeasureData fills the
	 * positions in.
	 */
	private List<TMTrendChartVO> findRecords() {
		boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(
				getContext(), 
				"DEMO_MODE", 
				Boolean.valueOf(false)).toString());
		List<TMRecordVO> records = mAnalysisService.findTemperatureRecords(
				mStartCalendar.getTime(), mEndCalendar.getTime(), isDemo);
		List<TMTrendChartVO> vos = new ArrayList<TMTrendChartVO>();
		for (TMRecordVO record : records) {
			TMTrendChartVO vo = new TMTrendChartVO();
			vo.setTMRecordVO(record);
			vos.add(vo);
		}
		return vos;
	}
	
	private List<MedicalRecordNoteVO> findNotes() {
		boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(
				getContext(), 
				"DEMO_MODE", 
				Boolean.valueOf(false)).toString());
		return mAnalysisService.findNotes(
				mStartCalendar.getTime(), mEndCalendar.getTime(), isDemo);
	}
	
	/**
	 * A note whose measure time is already in mNotes is ignored. The x uses the current
	 * mLastLabelXAxis and mXInterval, so setMeasureData must already have run. The new note goes
	 * in at the index EditNoteAdapter.getInsertIndex chooses.
	 */
	public void addNote(MedicalRecordNoteVO vo) {
		if (EditNoteAdapter.indexOfNoteList(mNotes, vo.getMeasureDateTime()) == -1) {
			float y = (mNotePointView.getHeight() / 2) - (mTemperaturePointRadius / 2f);
			Calendar prevCal = Calendar.getInstance();
			Calendar currentCal = Calendar.getInstance();
			prevCal.setTimeInMillis(vo.getMeasureDateTime());
			currentCal.setTimeInMillis(mEndCalendar.getTimeInMillis());
			prevCal.set(Calendar.SECOND, 0);
			currentCal.set(Calendar.SECOND, 1);
			int diff = (int) Math.abs(DateUtils.calculateDefferenceInMinutes(prevCal.getTimeInMillis(), currentCal.getTimeInMillis()));
			float x = mLastLabelXAxis - (diff * mXInterval);
			vo.setPosition(x, y);
			int insertIdx = EditNoteAdapter.getInsertIndex(mNotes, vo);
			mNotes.add(insertIdx, vo);
		}
		mNotePointView.invalidate();
	}
	
	public void updateNote(MedicalRecordNoteVO vo, int position) {
		// Positions at or past the list size are ignored. Otherwise the note is replaced with a
		// freshly computed position.
		if (mNotes != null && position < mNotes.size()) {
			float y = (mNotePointView.getHeight() / 2) - (mTemperaturePointRadius / 2f);
			Calendar prevCal = Calendar.getInstance();
			Calendar currentCal = Calendar.getInstance();
			prevCal.setTimeInMillis(vo.getMeasureDateTime());
			currentCal.setTimeInMillis(mEndCalendar.getTimeInMillis());
			prevCal.set(Calendar.SECOND, 0);
			currentCal.set(Calendar.SECOND, 1);
			int diff = (int) Math.abs(DateUtils.calculateDefferenceInMinutes(prevCal.getTimeInMillis(), currentCal.getTimeInMillis()));
			float x = mLastLabelXAxis - (diff * mXInterval);
			vo.setPosition(x, y);
			mNotes.set(position, vo);
		}
		mNotePointView.invalidate();
	}
	
	public void removeNote(MedicalRecordNoteVO vo) {
		// Matches by measure time, not by object identity.
		int findIdx = EditNoteAdapter.indexOfNoteList(mNotes, vo.getMeasureDateTime());
		if (findIdx != -1) {
			mNotes.remove(findIdx);
		}
		mNotePointView.invalidate();
	}
	
	/**
	 * @param xAxis
	 * touched x position.
	 * @return index of the record point at xAxis, or -1.
	 */
	public int IndexOfRecordPoint(float xAxis){
		// Only horizontal distance counts: a touch hits a point within one radius of its x. With
		// radius 8 and a point at x = 500, touches from 492 to 508 hit. If points overlap, the
		// first in list order wins.
		int result = -1;
		if (mRecords == null || mRecords.size() <= 0) {
			return result;
		}
		for(int i = 0; i < mRecords.size(); i++) {
			float x = mRecords.get(i).getXPosition();
			float y = mRecords.get(i).getYPosition();
			float startXPosition = x - mTemperaturePointRadius;
			float endXPosition = x + mTemperaturePointRadius;		
			//TouchXAxis refer to an interval.
			if(xAxis >= startXPosition && xAxis <= endXPosition) {
				result = i;
				break;	
			}
		}
		return result;
	}
	
	/**
	 * @param xAxis
	 * touched x position.
	 * @return index of the note point at xAxis, or -1.
	 */
	public int IndexOfNotePoint(float xAxis){
		int result = -1;
		// An empty list falls through the loop and returns -1.
		if (mNotes == null) {
			return result;
		}
		for(int i = 0; i < mNotes.size(); i++) {
			PointF point = new PointF(mNotes.get(i).getXPosition(), mNotes.get(i).getYPosition());
			float x = point.x;
			float y = point.y;
			float startXPosition = x - mTemperaturePointRadius;
			float endXPosition = x + mTemperaturePointRadius;		
			if(xAxis >= startXPosition && xAxis <= endXPosition) {
				result = i;
				break;	
			}		
		}
		return result;
	}
	
	public int indexOfRecordList(long timeMillis) {
		int result = -1;
		// A time of -1 means no time and returns -1 at once.
		if (timeMillis == -1) {
			return result;
		}
		if (mRecords != null && mRecords.size() > 0) {
			Calendar tmpCal1 = Calendar.getInstance();
			Calendar tmpCal2 = Calendar.getInstance();
			for (int i=0; i<mRecords.size(); i++) {
				TMTrendChartVO vo = mRecords.get(i);
				tmpCal1.setTimeInMillis(timeMillis);
				tmpCal2.setTime(vo.getTMRecordVO().getMeasureDate());
				// Seconds are zeroed on both calendars. A record matches when the helper reports
				// zero minutes between them and the minute-of-hour fields agree.
				tmpCal1.set(Calendar.SECOND, 0);
				tmpCal2.set(Calendar.SECOND, 0);
				// X equal to Y (minute, hourOfDay)
				if (DateUtils.calculateDefferenceInMinutes(tmpCal1.getTimeInMillis(), 
						tmpCal2.getTimeInMillis()) == 0
						&& tmpCal1.get(Calendar.MINUTE) == tmpCal2.get(Calendar.MINUTE)) {
					result = i;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * @param xPos
	 * @return
	 * index of the first note within the page containing xPos.<br/>
	 * if none, the last note when it lies right of xPos, or the first note when it lies left of xPos.<br/>
	 * otherwise -1.
	 */
	public int indexOfNoteByDate(float xPos) {
		int result = -1;
		if (mNotes == null || mNotes.size() <= 0) {
			return result;
		}
		// Walks page by page leftward from mLastLabelXAxis to find the page (nextX, prevX] that
		// holds xPos. Example: last = 1000, page = 300, xPos = 650. The first page (700, 1000]
		// misses, and the second page (400, 700] holds xPos. If no page holds xPos, nextX and
		// prevX keep the leftmost page the loop reached.
		float xAxis = mLastLabelXAxis;
		Calendar cal = Calendar.getInstance();
		cal.setTime(mEndCalendar.getTime());
		// - 1 = today start, through add day->(- 1) & end low value.
		cal.add(Calendar.DAY_OF_MONTH, -1); 
		float nextX = 0;
		float prevX = 0;
		while (xAxis >= mFirstLabelXAxis) {
			nextX= xAxis - mWidthInOnePage;
			prevX = xAxis;
			if (xPos > nextX
					&& xPos <= prevX) {
				break;
			}
			xAxis-= mWidthInOnePage;
			cal.add(Calendar.DAY_OF_MONTH, -1);
		}
		for (int i=0; i<mNotes.size(); i++) {
			PointF point = new PointF(mNotes.get(i).getXPosition(), mNotes.get(i).getYPosition());
			float x = point.x;
			float y = point.y;
			float startXPosition = x - mTemperaturePointRadius;
			float endXPosition = x + mTemperaturePointRadius;

			// Event range
			if(startXPosition >= nextX && endXPosition < prevX) {
				result = i;
				break;
			}
		}
		// Fallback: use the last note if it starts right of xPos, else the first note if it ends
		// left of xPos, else -1.
		if (result == -1) {
			// get the latest document object.
			PointF point = new PointF(mNotes.get(mNotes.size() - 1).getXPosition(), mNotes.get(mNotes.size() - 1).getYPosition());
			float x = point.x;
			float startXPosition = x - mTemperaturePointRadius;
			if (startXPosition > xPos) {
				result = (mNotes.size() - 1);
				return result;
			}
			point = new PointF(mNotes.get(0).getXPosition(), mNotes.get(0).getYPosition());
			x = point.x;
			float endXPosition = x + mTemperaturePointRadius;
			if (endXPosition < xPos) {
				result = 0;
				return result;
			}
		}
		return result;
	}
	
	public boolean canDrawNote(long millis) {
		boolean result = false;
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millis);
		// One test is strict (> 0) and the other inclusive (>= 0), so the two ends of the window
		// are treated differently.
		long diff1 = DateUtils.calculateDefferenceInMinutes2(mStartCalendar.getTimeInMillis(), millis);
		long diff2 = DateUtils.calculateDefferenceInMinutes2(millis, mEndCalendar.getTimeInMillis());
		if ((diff1 > 0) && (diff2 >= 0)) {
			result = true;
		}
		return result;
	}
	
	public float getFirstXAxis() {
		return mFirstLabelXAxis;
	}
	
	public float getLastXAxis() {
		return mLastLabelXAxis;
	}
	
	public void setOnDelayThreadListener(TMChart.DelayThreadListener listener) {
		this.mDelayListener = listener;
	}
	
	/**
	 * Resets the view line to Normal at x 0 with no selected point. ViewLineView draws nothing in
	 * that state.
	 */
	public void initViewLine() {
		this.mViewLineXAxis = 0;
		this.mViewLinePointIndex = -1;
		this.mViewLineState = TMChart.ViewLineState.Normal;
	}
	
	public void setViewLineXAxis(float viewLineXAxis, float prevXAxis, int recordIndex) {
		// select date on finish chart.
		if (recordIndex == -1 && 
				(mViewLineState == TMChart.ViewLineState.Visible 
					|| mViewLineState == TMChart.ViewLineState.Moving) && 
					mViewLinePointIndex != -1) {
			this.mViewLinePointIndex = -1;
			mViewLineView.invalidate();
		}
		this.mViewLineXAxis = viewLineXAxis;
		if (recordIndex != -1) {
			this.mViewLinePointIndex = recordIndex;
		}
		mViewLineView.invalidate();
	}
	
	public boolean isTouchViewLineXAxis(float touchXAxis) {
		// A touch within 20 px on either side of the view line counts as touching it.
		return Math.abs(touchXAxis - mViewLineXAxis) <= 20;
	}
	
	public float getXAxis() {
		return mViewLineXAxis;
	}
	
	public void setViewLineState(TMChart.ViewLineState viewLineState) {
		this.mViewLineState = viewLineState;
	}
	
	public TMChart.ViewLineState getViewLineState() {
		return mViewLineState;
	}
	
	/**
	 * The first animation keeps the alpha at 1 and only serves as a 3 second hold. After it, a
	 * line still in the Visible state fades out over 2 seconds, and initViewLine then resets it. A
	 * line that has moved to another state in the meantime does not fade.
	 */
	public void startViewLineAnim() {
		Animation anim_delay = new AlphaAnimation(1.0f, 1.0f);
		anim_delay.setDuration(3000);
		anim_delay.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				if (mViewLineState == TMChart.ViewLineState.Visible) {
					Animation anim = new AlphaAnimation(1.0f, 0.0f);
					anim.setDuration(2000);
					anim.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
							
						}
						@Override
						public void onAnimationEnd(Animation animation) {
							initViewLine();
						}
						@Override
						public void onAnimationRepeat(Animation animation) {
							
						}
					});
					mViewLineView.setAnimation(anim);
				}
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}});
		mViewLineView.setAnimation(anim_delay);
	}
	
	public void startDelayThread() {
		// The thread waits 300 ms and then posts MESSAGE_STATE_FINISH_DELAY. The handler is bound
		// to the looper of the thread calling this method, and made before the thread that keeps it.
		mDelayHandler = new DelayThreadHandler(mDelayListener);
		mDelayThread = new DelayThread();
		mDelayThread.mInterrupt = false;
		mDelayThread.start();
	}
	
	/**
	 * Shares the chart's lock with DelayThread's check-and-send, and also removes any message
	 * already queued. The fields are cleared only while the thread is alive. After a normal finish
	 * they remain, and isAliveDelayThread returns false.
	 */
	public synchronized void stopDelayThread() {
		if (mDelayThread != null) {
			if (mDelayThread.isAlive()) {
				mDelayThread.mInterrupt = true;
				mDelayThread.interrupt();
				mDelayHandler.removeMessages(MESSAGE_STATE_FINISH_DELAY);
				mDelayThread = null;
				mDelayHandler = null;
			}
		}
	}
	
	public boolean isAliveDelayThread() {
		return mDelayThread != null && mDelayThread.isAlive();
	}
	
	private class DateView extends View {
		public DateView(Context context) {
			super(context);
		}

		@Override 
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// One date label per page, centred in the page, starting one day before mEndCalendar
			// and going back a day per page. Example: last = 2000, page = 966 and a 60 px label
			// give x = 2000 - 483 - 30 = 1487 for the first label.
			float xAxis = mLastLabelXAxis;
			int intervalIndex = 0;
			String dateValue;
			Rect bounds = new Rect();
			mTextPaint.getTextBounds("00/00", 0, 5, bounds);
			mDrawCalendar.setTime(mEndCalendar.getTime());
			mDrawCalendar.add(Calendar.DAY_OF_MONTH, -1);
			// The test uses the x of the label just drawn, so drawing goes on until a label lands
			// left of mFirstLabelXAxis. That last label may start past the left edge.
			// mDrawCalendar is shared with HourView, so each view resets it before use.
			while (xAxis >= mFirstLabelXAxis) {
				xAxis = mLastLabelXAxis - (intervalIndex * mWidthInOnePage) - (mWidthInOnePage / 2) - (bounds.width() / 2);
				if (!isInEditMode()) {
					dateValue = DateUtils.getMonthDateString(getContext(), mDrawCalendar.getTime());
				} else {
					dateValue = "01/01";
				}
				canvas.drawText(dateValue, xAxis, (getHeight() / 2) + (bounds.height() / 2), mTextPaint);
				mDrawCalendar.add(Calendar.DAY_OF_MONTH, -1);
				intervalIndex++;
			}
		}
	}
	
	private class HourView extends View {
		public HourView(Context context) {
			super(context);
		}
		
		@Override 
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			float xAxis = mLastLabelXAxis;
			int intervalIndex = 0;
			String dateValue;
			mDrawCalendar.setTime(mEndCalendar.getTime());
			while (xAxis >= mFirstLabelXAxis) {
				if (!isInEditMode()) {
					int hour = mDrawCalendar.get(Calendar.HOUR_OF_DAY);
					if (hour == 24) {
						hour = 0;
					}
					dateValue = String.format("%02d", hour);				
				} else {
					dateValue = "00";
				}
				Rect bounds = new Rect();
				mTextPaint.getTextBounds(dateValue, 0, 2, bounds);
				// Each label is centred on its grid column, one mXGridInterval apart from the
				// right edge.
				xAxis = mLastLabelXAxis - (intervalIndex * mXGridInterval) - (bounds.width() / 2);
				canvas.drawText(dateValue, xAxis, this.getHeight() - (bounds.height() / 2), mTextPaint);
				// Each column steps back 2 hours, so twelve columns cover one 24-hour page.
				mDrawCalendar.add(Calendar.HOUR_OF_DAY, -2);
				intervalIndex++;
			}
		}
	}
	
	private class GridLineView extends View {
		public GridLineView(Context context) {
			super(context);
		}
		
		@Override 
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);	
			Paint tmpPaint = mGridLinePaint;
			// Changes the shared mGridLinePaint to twice the grid width on each draw. Only the top
			// and bottom border lines use it.
			tmpPaint.setStrokeWidth(mGridLineWidth * 2);
			// top
			canvas.drawLine(this.getLeft(), 0, 
					this.getRight(), 0, tmpPaint);
			// bottom
			canvas.drawLine(this.getLeft(), this.getHeight(), 
					this.getRight(), this.getHeight(), tmpPaint);
			
			float xAxis;
			int intervalIndex = 0;
			// The guard keeps the loop from running endlessly while the interval or right edge is
			// still zero. The do-while draws at least one line and stops at the first line at or
			// left of mFirstLabelXAxis.
			if (mXGridInterval > 0 && mLastLabelXAxis > 0) {
				do {
					xAxis = mLastLabelXAxis - (intervalIndex * mXGridInterval);
					canvas.drawLine(xAxis, 0, xAxis, this.getHeight(), mInnerGridLinePaint);
					intervalIndex++;
				} while (xAxis > mFirstLabelXAxis);
			}
			
			float yPos;
			Rect bounds = new Rect();
			mTextPaint.getTextBounds("000°C", 0, 5, bounds);
			int yInterval = (mTrendPointView.getHeight() - bounds.height()) / TDLinkConst.Celsius3.length;
			int index = 0;
			while (index < TDLinkConst.Celsius3.length) {
				// Uses the same formula as initYAxisMinMax, so the first and last lines fall on
				// mYAxisMax and mYAxisMin. With the earlier example, index 0 gives 10 + 38 - 20 =
				// 28.
				yPos = (bounds.height() / 2) + ((yInterval * (index + 1)) - bounds.height());
				canvas.drawLine(this.getLeft(), yPos, this.getRight(), yPos, mInnerGridLinePaint);
				index++;
			}
		}	
	}
	
	/**
	 * Static, holding only the listener. With no Looper argument it binds to the looper of the
	 * thread that constructs it, so startDelayThread must run on a thread that has one, and
	 * onFinished runs there.
	 */
	private static class DelayThreadHandler extends Handler {
		private TMChart.DelayThreadListener mDelayListener;
		public DelayThreadHandler(TMChart.DelayThreadListener delayListener) {
			this.mDelayListener = delayListener;
		}
		@Override
		public void handleMessage(Message msg) {
			if (msg != null) {
				switch (msg.what) {
				case MESSAGE_STATE_FINISH_DELAY:
					if (mDelayListener != null) {
						mDelayListener.onFinished();
					}
					break;
				default:
					break;
				}
			}
		}
	}
	
	private class NotePointView extends View {	
		public NotePointView(Context context) {
			super(context);
		}
		
		@Override 
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);		
			// The marker equal to mSelNoteVO is drawn at double radius.
			if (mNotes != null) {
				for (int i=0; i<mNotes.size(); i++) {
					MedicalRecordNoteVO noteVO = mNotes.get(i);
					if (noteVO.equals(mSelNoteVO)) {
						canvas.drawCircle(noteVO.getXPosition(), noteVO.getYPosition(), 
								mTemperaturePointRadius * 2, mNotePointPaint);
					} else {
						canvas.drawCircle(noteVO.getXPosition(), noteVO.getYPosition(), 
								mTemperaturePointRadius, mNotePointPaint);
					}
				}
			}
		}
	}
	
	private class TrendPointView extends View {
		public TrendPointView(Context context) {
			super(context);
		}
		
		@Override 
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// The record equal to mSelVO is drawn at double radius.
			if (mRecords != null && mRecords.size() > 0) {
				for(int i=0; i<mRecords.size(); i++) {
					float x = mRecords.get(i).getXPosition();
					float y = mRecords.get(i).getYPosition();
					TMTrendChartVO trendChartVO = mRecords.get(i);
					if (trendChartVO.equals(mSelVO)) {
						canvas.drawCircle(x, y, mTemperaturePointRadius * 2, mTrendPointPaint);
					} else {
						canvas.drawCircle(x, y, mTemperaturePointRadius, mTrendPointPaint);
					}
				}
			}
		}
	}
	
	private class RangeView extends View {
		public RangeView(Context context) {
			super(context);
		}
		
		@Override 
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// The target limits are read from preferences on every draw and mapped with the same
			// getYAxis formula as readings, without clamping. The band runs from the high limit's
			// row down to the low limit's row across the full width, and only while records exist.
			if (mRecords != null && mRecords.size() > 0) {
				// draw rectangle
				float min = Float.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(mContext, "TM_TARGET_LOW", PreferenceDefaultValue.TM_TARGET_LOW).toString());
				float max = Float.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(mContext, "TM_TARGET_HIGH", PreferenceDefaultValue.TM_TARGET_HIGH).toString());
				float yMin = mYAxisMin - (TMChart.getYAxis(mYAxisMin, mYAxisMax, min));
				float yMax = mYAxisMin - (TMChart.getYAxis(mYAxisMin, mYAxisMax, max));
				int width = getWidth();
				Rect rect = new Rect(0, (int)yMax, width, (int)yMin);
				canvas.drawRect(rect, mRangePaint);
			}
		}
	}
	
	private class TrendLineView extends View {
		public TrendLineView(Context context) {
			super(context);
		}
		
		@Override 
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// Connects neighbours in list order. A segment is drawn only when the helper's minute
			// difference is under 30 and both records share a start date, so gaps and separate
			// sessions break the line.
			if (mRecords != null && mRecords.size() > 0) {
				for (int i=0; i<mRecords.size()-1; i++) {
					TMTrendChartVO vo1 = mRecords.get(i);
					TMTrendChartVO vo2 = mRecords.get(i+1);
					int diff = (int) DateUtils.calculateDefferenceInMinutes(
							vo2.getTMRecordVO().getMeasureDate().getTime(), 
							vo1.getTMRecordVO().getMeasureDate().getTime());
					if (diff < 30) {
						float x = mRecords.get(i).getXPosition();
						float y = mRecords.get(i).getYPosition();
						float x2 = mRecords.get(i+1).getXPosition();
						float y2 = mRecords.get(i+1).getYPosition();
						if (mRecords.get(i).getTMRecordVO().getStartDate().equals(
								mRecords.get(i+1).getTMRecordVO().getStartDate())) {
							canvas.drawLine(x, y, x2, y2, mTrendLinePaint);
						}
					}	
				}
			}
		}
	}
	
	private class ViewLineView extends View {
		public ViewLineView(Context context) {
			super(context);
		}
		
		@Override 
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// An x of 0 or less also hides the line, which initViewLine relies on. The line uses
			// the trend line paint.
			if (mViewLineState != TMChart.ViewLineState.Normal 
					&& mViewLineXAxis > 0) {
				canvas.drawLine(mViewLineXAxis, 0, mViewLineXAxis, getHeight(), mTrendLinePaint);
			}
		}
	}
	
	private class DelayThread extends Thread {
		public volatile boolean mInterrupt;
		/**
		 * Copied when the thread is constructed, so stopDelayThread clearing mDelayHandler does
		 * not affect it. An interrupt during the sleep ends run through the catch without sending.
		 */
		private final DelayThreadHandler mHandler = mDelayHandler;

		@Override
		public void run() {
			try {
				Thread.sleep(300);
				// The message is skipped if stopDelayThread ran during the sleep. The check and the
				// send hold the chart's lock, so stopDelayThread cannot fall between them.
				synchronized (TMChart2.this) {
					if (!mInterrupt) {
						mHandler.sendEmptyMessage(MESSAGE_STATE_FINISH_DELAY);
					}
				}
			} catch (InterruptedException e) {
				mInterrupt = true;
			}
		}
	}
}
