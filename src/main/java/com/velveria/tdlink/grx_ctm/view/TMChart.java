/*
 * Draws a scrollable temperature trend chart as a ViewGroup that hosts custom child views: a
 * Y-axis label column on the right, a dashed grid, a target-range band, a duration strip, the
 * trend line, the measurement points, a note strip with its icon, and a movable vertical view
 * line. Callers supply a newest-first list of TMTrendChartVO records and a list of notes.
 * setMeasureData turns each temperature into a pixel y using the axis bounds that YAxisView
 * computes while it draws. The line, point and note views then place each item horizontally by its
 * minutes before the newest record, multiplied by mXInterval. Only records inside the current
 * ScaleTime window, from index 0 to findRealFirstIdx, are drawn or hit-tested, and a 300 ms helper
 * thread posts to a Handler to time long clicks.
 */
package com.velveria.tdlink.grx_ctm.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.FrameLayout;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.MeasurementType;
import com.velveria.pclinklibrary.meter.record.TemperatureRecord;
import com.velveria.tdlink.grx_ctm.R;
import com.velveria.tdlink.grx_ctm.constant.PreferenceDefaultValue;
import com.velveria.tdlink.grx_ctm.constant.TDLinkConst;
import com.velveria.tdlink.grx_ctm.constant.TDLinkEnum.ScaleTime;
import com.velveria.tdlink.grx_ctm.fragment.RecordFragment;
import com.velveria.tdlink.grx_ctm.service.AnalysisService;
import com.velveria.tdlink.grx_ctm.service.DataService;
import com.velveria.tdlink.grx_ctm.util.DateUtils;
import com.velveria.tdlink.grx_ctm.util.DbHelper;
import com.velveria.tdlink.grx_ctm.util.GuiUtils;
import com.velveria.tdlink.grx_ctm.util.SharePreferencesUtils;
import com.velveria.tdlink.grx_ctm.vo.MedicalRecordNoteVO;
import com.velveria.tdlink.grx_ctm.vo.MedicalRecordVO;
import com.velveria.tdlink.grx_ctm.vo.TMRecordVO;
import com.velveria.tdlink.grx_ctm.vo.TMTrendChartVO;
import com.velveria.tdlink.grx_ctm.widget.actionsheet.TMWheelButton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TMChart extends ViewGroup{
	
	
	private static final String TAG = "TMChart";
	
	/**
	 * Message code sent by DelayThread when its 300 ms delay elapses; stopDelayThread also removes
	 * queued messages with this code.
	 */
	public static final int MESSAGE_STATE_FINISH_DELAY = 1;
	
	/**
	 * Measurement records ordered newest first: index 0 is the latest, and updateMeasureRecord
	 * inserts at 0. This is the caller's own list object from setMeasureRecords, so inserts,
	 * clears and position updates made here also appear in the caller's list.
	 */
	private List<TMTrendChartVO> mRecords;
	
	private Paint mGridLinePaint;
	
	private Paint mInnerGridLinePaint;
	
	private Paint mTextPaint;
	
	private Paint mSpendTimePaint;
	
	private Paint mTrendLinePaint;
	
	private Paint mTrendPointPaint;
	
	private YAxisView mYAxisView;
	
	private GridLineView mGridLineView;
	
	private SpendTimeView mSpendTimeView;
	
	private TrendLineView mTrendLineView;
	
	private TrendPointView mTrendPointView;
	
	private NotePointView mNotePointView;
	
	private Paint mNotePointPaint;
	
	private int mGridLineColor;
	
	private float mGridLineWidth;
	
	/**
	 * Bottom padding read as a plain int and converted from dp to pixels at layout time; it
	 * shortens the axis, grid and range views.
	 */
	private int mTmPaddingBottom;
	
	private int mTmPaddingRight;
	
	private float mTextSize;
	
	private float mSpendTimeSize;
	
	private float mTemperatureLineWidth;
	
	private float mTemperaturePointRadius;
	
	/**  目標範圍 */
	private RangeView mRangeView;

	/**  目標範圍 */
	private Paint mRangePaint;
	private int mRangeColor;
	
	private int mLabelColor;  
		
	private int mTemperatureValuePathColor;
	
	private int mTemperaturePointColor;
	
	private int mNotePointColor;
	
	private float mFirstLabelXAxis;
	
	/**
	 * Pixel x of the newest record: the right edge of the point view minus two point radii. Every
	 * drawn x is measured leftward from this anchor.
	 */
	public float mLastLabelXAxis;
	
	/**
	 * Horizontal pixels per step. initXInterval makes it pixels per minute of the scale window.
	 * The fallback in setMeasureData makes it one of count + 0.9 equal slots across the width.
	 */
	public float mXInterval;
	
	/**
	 * Pixel y, inside the axis column, of the vertical centre of the top label (the highest table
	 * value). It is set only while YAxisView draws and stays 0 until then.
	 */
	private float mYAxisMax;
	
	/**
	 * Pixel y of the centre of the bottom label (the lowest table value). It is larger than
	 * mYAxisMax because y grows downward.
	 */
	private float mYAxisMin;
	
	/**
	 * True when the PRESSURE_UNIT preference reads "0"; selects the unit string and value format
	 * of the Y labels.
	 */
	private boolean mIsCelcius;
	
	/**
	 * Set in init to the current date plus one day.
	 */
	private Calendar mEndCalendar;
	
	/**  目前選取點 */
	private TMTrendChartVO mSelVO;
	
	/**  目前選取點 */
	private MedicalRecordNoteVO mSelNoteVO;
	
	/**  最大值資料 */
	private TMTrendChartVO mMaxRecord;
	
	/**  最小值資料 */
	private TMTrendChartVO mMinRecord;
	
	private SQLiteDatabase mDb;
	
	private DbHelper mDbHelper;
	
	private DataService mDataService;
	
	private AnalysisService mAnalysisService;
    
	/**
	 * Receives onInitialized from finishImport.
	 */
	private TMChartListener mHandler;
	
	private Context mContext;
	
	/**
	 * Static, so one cached page width is shared by every TMChart instance. It is computed on
	 * first use in getSuggestedMinimumWidth or set through setWidthInOnePage, and any nonzero
	 * value makes setMeasureData use the per-minute interval.
	 */
	private static int mWidthInOnePage;
	
	private static final String SCREEN_WIDTH = "SCREEN_WIDTH";
	
	private static final String SCREEN_HEIGHT = "SCREEN_HEIGHT";
	
	/**  圖表刻度 */
	private ScaleTime mScaleTime;
	
	/**  備註資料 */
	private List<MedicalRecordNoteVO> mNotes;
	
	/**  設定滑動位置 */
	private float mScrollToX;
	
	/**  垂直線的X軸座標 */
	private float mViewLineXAxis;
	
	/**  垂直線的最接近的量測index, -1 = 沒最接近的量測點 */
	public int mViewLinePointIndex;
	
	/**  垂直線的狀態 */
	private ViewLineState mViewLineState;
	
	/**  垂直線 */
	private ViewLineView mViewLineView;
	
	// region Delay thread variables
	/** 延遲處理執行緒 */
	private DelayThread mDelayThread;
	
	/** 延遲處理執行緒 Handler */
	private DelayThreadHandler mDelayHandler;
	
	/**
	 * Handed to each new DelayThreadHandler in startDelayThread. Changing it affects only delay
	 * threads started afterwards.
	 */
	private DelayThreadListener mDelayListener;
	// endregion

	/**  判斷記錄是由匯入或量測而來 */
	private List<Boolean> mIsImportedRecords;
	
	// region Constructor
	public TMChart(Context context) {
		// No attributes are read on this path, so colours and sizes keep Java's default 0. The
		// size-based paints fall back to their dp/sp defaults, and colour 0 is fully transparent.
		super(context);
		
		mContext = context;

		init();
	}

	public TMChart(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;
		// Attributes are read before init so that the paints built there pick up the styled
		// colours and sizes.
		initAttrs(context, attrs);
		
		init();
	}

	public TMChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		mContext = context;
		initAttrs(context, attrs);
		
		init();
	}
	// endregion
	
	public void setHandler(TMChartListener handler){
		mHandler = handler;
	}
	
	public void requestNewTrendChartLayout(){
		// Resets the layout params to the page width from getSuggestedMinimumWidth and the current
		// height. setLayoutParams requests a new measure and layout, which resizes the chart.
		int w = getSuggestedMinimumWidth();
		int h = getHeight();
		this.setLayoutParams(new FrameLayout.LayoutParams(w,h));
	}
	
	// region Init methods
	private void initAttrs(Context context, AttributeSet attrs) {
		// Dimensions default to 2 px, except the point radius, which defaults to 8. The padding
		// values are read as plain ints and treated as dp later.
		TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TMChart, 0, 0);
		try {
			mLabelColor = typedArray.getColor(R.styleable.TMChart_labelColor, Color.WHITE);
			mTemperatureValuePathColor = typedArray.getColor(R.styleable.TMChart_temperatureValuePathColor, Color.RED);
			mTemperaturePointColor = typedArray.getColor(R.styleable.TMChart_temperaturePointColor, Color.RED);
			mGridLineColor = typedArray.getColor(R.styleable.TMChart_gridLineColor, Color.WHITE);
			mRangeColor = typedArray.getColor(R.styleable.TMChart_temperatureRangeColor, Color.RED);
			mGridLineWidth = typedArray.getDimension(R.styleable.TMChart_gridLineWidth, 2);
			mTextSize = typedArray.getDimension(R.styleable.TMChart_textSize, 2);
			mSpendTimeSize = typedArray.getDimension(R.styleable.TMChart_spendTimeSize, 2);
			mTemperatureLineWidth = typedArray.getDimension(R.styleable.TMChart_temperatureLineWidth, 2);
			mTemperaturePointRadius = typedArray.getDimension(R.styleable.TMChart_temperaturePointRadius, 8);
			mNotePointColor = typedArray.getColor(R.styleable.TMChart_notePointColor, Color.BLACK);
			mTmPaddingBottom = typedArray.getInt(R.styleable.TMChart_tm_paddingbottom, 0);
			mTmPaddingRight = typedArray.getInt(R.styleable.TMChart_tm_paddingright, 0);
		} finally {
			// recycle runs in finally, so the TypedArray is returned even when a lookup throws.
			typedArray.recycle();
		}
	}
	
	public void updateMeasureRecord(float value, Date date) throws Exception {
		try {
			updateMeasureRecord(value, date, null);
		}  catch (Exception e){
			throw e;
		}
	}

	public void updateMeasureRecord(float value, Date date, TemperatureRecord import_record) throws Exception {
		// A positive value adds one record at index 0. Zero or a negative value acts as a reset
		// that empties the records, the import flags and the notes.
		if (value > 0f) {
			TMTrendChartVO trendChartVO = null;
			// Without an imported record, the newest stored ear-measurement record is read from
			// the database instead of being built from value and date; here value only chooses the
			// branch.
			if (import_record == null) {
				// Flags are kept in the same newest-first order as mRecords, so index i of both
				// lists describes the same measurement.
				mIsImportedRecords.add(0, false);
				trendChartVO = findLastTrendChartDataSource();
			} else {
				try{
					mIsImportedRecords.add(0, true);
					TMRecordVO tmRecordVO = new TMRecordVO();
					tmRecordVO.setTemperature(value);
					tmRecordVO.setMeasureDate(date);
					// The start date is taken from the static field
					// RecordFragment.mMeasureStartDate.
					tmRecordVO.setStartDate(RecordFragment.mMeasureStartDate);
					trendChartVO = new TMTrendChartVO();
					trendChartVO.setTMRecordVO(tmRecordVO);
				} catch (Exception e){
					throw e;
				}
			}
	
			if (trendChartVO != null)
				mRecords.add(0, trendChartVO);
			
			// Positions are recomputed for every record because inserting at 0 shifts all indices.
			// Then the layout and the three data views are refreshed.
			setMeasureData();
			requestNewTrendChartLayout();
			mTrendLineView.invalidate();
			mTrendPointView.invalidate();
			mNotePointView.invalidate();
		} else {
			// The lists are cleared in place rather than replaced, so the caller's list objects
			// become empty as well.
			mIsImportedRecords.clear();
			mRecords.clear();
			mNotes.clear();
			mMinRecord = null;
			mMaxRecord = null;
			setMeasureData();
			requestNewTrendChartLayout();
			mTrendLineView.invalidate();
			mTrendPointView.invalidate();
			mNotePointView.invalidate();
		}
	}

	public void addNote(MedicalRecordNoteVO vo) {
		// Duplicates, judged by equals, are ignored, but the chart is refreshed either way.
		if (!mNotes.contains(vo)) {
			mNotes.add(vo);
		}
		requestNewTrendChartLayout();
		mTrendPointView.invalidate();
		mNotePointView.invalidate();
	}
	
	public void updateNote(MedicalRecordNoteVO vo, int position) {
		// Replaces the note by position; List.set throws IndexOutOfBoundsException when position
		// is outside the list.
		mNotes.set(position, vo);
		requestNewTrendChartLayout();
		mTrendPointView.invalidate();
		mNotePointView.invalidate();
	}
	
	public void removeNote(MedicalRecordNoteVO vo) {
		// Removes the first note equal to vo; an absent note is not an error, and the views still
		// refresh.
		if (mNotes.contains(vo)) {
			mNotes.remove(vo);
		}
		requestNewTrendChartLayout();
		mTrendPointView.invalidate();
		mNotePointView.invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	/**
	 * Does nothing. Children are positioned by setTrendChartSubViewLayout from onSizeChanged, so
	 * only a size change moves them.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

	}
	
	@Override
	protected int getSuggestedMinimumWidth() {
		int realPointCnt = 0;
		if(mRecords != null)
			realPointCnt = mRecords.size();
		
		int minPageSize = 4;
		int multiply = 20;
		if(realPointCnt / multiply > minPageSize){
			int thePointsInTwentyPdf = realPointCnt / multiply;
		}
		
		// Computed once and cached in the static field as the screen width from GuiUtils minus 38
		// dp of side margins. For example, a 1080 px screen at density 3 gives 1080 − 114 = 966.
		// The layout editor gets a fixed 423 px.
		if(mWidthInOnePage == 0){
			if(isInEditMode()){
				mWidthInOnePage = 423;
			} else {
				Map<String, Integer> screenResolutionMap = GuiUtils.getScreenResolution(getContext());
				int marginLeftAndRight = Math.round(GuiUtils.convertTypeValueToPixel(getContext(), 38,TypedValue.COMPLEX_UNIT_DIP));
				mWidthInOnePage = screenResolutionMap.get(SCREEN_WIDTH) - marginLeftAndRight;
			}
		}
		
		return mWidthInOnePage;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width is never below one page, even when the parent offers less. Height is taken from
		// the spec as it is, whatever its mode.
		int minw = getSuggestedMinimumWidth();
		int w = Math.max(minw, MeasureSpec.getSize(widthMeasureSpec));
		int h = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(w, h);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// Layout must run first: setMeasureData reads the trend point view's right edge and
		// height, and the scroll target then reads the positions that setMeasureData stores.
		setTrendChartSubViewLayout(w, h);
		setMeasureData();
		findTheLeastRecordDateXAxis();
	}
	
	public static float getPointViewPaddingLeft(Context context, int tmPaddingLeft){
		// Converts a dp value to pixels with the same helper the chart uses for its own paddings.
		return GuiUtils.convertTypeValueToPixel(context, tmPaddingLeft, TypedValue.COMPLEX_UNIT_DIP);
	}
	
	private void setTrendChartSubViewLayout(float width, float height){
    	// The dp bottom padding is subtracted from the axis, grid and range views. The strips
    	// below them use the remaining height.
    	float paddingBottom = GuiUtils.convertTypeValueToPixel(getContext(), mTmPaddingBottom, TypedValue.COMPLEX_UNIT_DIP);
		RectF gridLineBounds = new RectF(0, 0, width, height);
		Rect bounds = new Rect();
		// The axis column is 1.2 times the width of a sample five-character label and is pinned to
		// the right edge. For example, a 50 px label gives a 60 px column that starts at width −
		// 60.
		mTextPaint.getTextBounds("000°C" , 0, 5 , bounds);
		mYAxisView.layout((int)(gridLineBounds.right - bounds.width() * 1.2f), (int)gridLineBounds.top, (int)gridLineBounds.right, (int)(gridLineBounds.bottom - paddingBottom));
		mGridLineView.layout((int)gridLineBounds.left, (int)gridLineBounds.top, (int)gridLineBounds.right, (int)(gridLineBounds.bottom - paddingBottom));
		// The range band stops at the axis column's left edge so that it does not cover the
		// labels.
		mRangeView.layout((int)gridLineBounds.left, (int)gridLineBounds.top, mYAxisView.getLeft(), (int)(gridLineBounds.bottom - paddingBottom));
		// The spend-time strip starts 5 px under the grid and ends 1.5 sample text heights below
		// the grid's bottom.
		mSpendTimePaint.getTextBounds("05H 04H" , 0, 7 , bounds);
		mSpendTimeView.layout((int)gridLineBounds.left, mGridLineView.getBottom() + 5, mYAxisView.getLeft(), mGridLineView.getBottom() + (int)(bounds.height() * 1.5f));
		// The line and point views share the grid's top with the axis column. As a result, y
		// values built from mYAxisMin and mYAxisMax, which are measured in the axis column, line
		// up in them.
		mTrendLineView.layout(mGridLineView.getLeft(), mGridLineView.getTop(), mYAxisView.getLeft(), mGridLineView.getBottom());
		mTrendPointView.layout(mGridLineView.getLeft(), mGridLineView.getTop(), mYAxisView.getLeft(), mGridLineView.getBottom());
		// The note strip runs from 5 px under the spend-time strip to the bottom. The note icon
		// fills the same band beneath the axis column.
		mNotePointView.layout((int)gridLineBounds.left, mSpendTimeView.getBottom() + 5, mYAxisView.getLeft(), (int)gridLineBounds.bottom);
		
		mNoteIconView.layout(mYAxisView.getLeft(), mNotePointView.getTop(), mYAxisView.getRight(), mNotePointView.getBottom());
		mViewLineView.layout((int)gridLineBounds.left, (int)gridLineBounds.top, mYAxisView.getLeft(), (int)gridLineBounds.bottom);
	}
	
	private void initGridLinePaint() {
		mGridLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mGridLinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mGridLinePaint.setColor(mGridLineColor);
		// A width of zero or less, such as the default 0 when no attributes were read, falls back
		// to 0.2 dp.
		if(mGridLineWidth > 0){
			mGridLinePaint.setStrokeWidth(mGridLineWidth);
		} else {
			mGridLinePaint.setStrokeWidth(GuiUtils.convertTypeValueToPixel(getContext(), 0.2f, TypedValue.COMPLEX_UNIT_DIP));
		}
	}
	
	private void initInnerGridLinePaint() {
		mInnerGridLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mInnerGridLinePaint.setStyle(Paint.Style.STROKE);
		// Dash intervals alternate 10 px on and 10 px off, with the pattern starting 1 px in.
		DashPathEffect effects = new DashPathEffect(new float[] {10,10,10,10}, 1);
		mInnerGridLinePaint.setPathEffect(effects);
		mInnerGridLinePaint.setColor(mGridLineColor);
		
		if(mGridLineWidth > 0){
			mInnerGridLinePaint.setStrokeWidth(mGridLineWidth);
		} else {
			mInnerGridLinePaint.setStrokeWidth(GuiUtils.convertTypeValueToPixel(getContext(), 0.2f, TypedValue.COMPLEX_UNIT_DIP));
		}
	}
	
	private void initTextPaint() {
		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mTextPaint.setColor(mLabelColor);
		mTextPaint.setTextAlign(Align.LEFT);
		// A text size of zero or less falls back to 10 sp.
		if(mTextSize > 0){
			mTextPaint.setTextSize(mTextSize);
		} else {
			mTextPaint.setTextSize(GuiUtils.convertTypeValueToPixel(getContext(), 10f, TypedValue.COMPLEX_UNIT_SP));
		}
	}
	
	private void initSpendTimePaint() {
		mSpendTimePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mSpendTimePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mSpendTimePaint.setColor(mLabelColor);
		mSpendTimePaint.setTextAlign(Align.LEFT);
		// A spend-time text size of zero or less falls back to 16 sp.
		if(mSpendTimeSize > 0){
			mSpendTimePaint.setTextSize(mSpendTimeSize);
		} else {
			mSpendTimePaint.setTextSize(GuiUtils.convertTypeValueToPixel(getContext(), 16f, TypedValue.COMPLEX_UNIT_SP));
		}
	}
	
	private void initTrendLinePaint() {
		mTrendLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTrendLinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mTrendLinePaint.setColor(mTemperatureValuePathColor);
		// A line width of zero or less falls back to 0.2 dp; the same paint also draws the view
		// line.
		if (mTemperatureLineWidth > 0) {
			mTrendLinePaint.setStrokeWidth(mTemperatureLineWidth);
		} else {
			mTrendLinePaint.setStrokeWidth(GuiUtils.convertTypeValueToPixel(getContext(), 0.2f, TypedValue.COMPLEX_UNIT_DIP));
		}
	}
	
	private void initTrendPointPaint() {
		mTrendPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTrendPointPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		// No stroke width is set; point size comes only from the radius passed to drawCircle.
		mTrendPointPaint.setColor(mTemperaturePointColor);
	}
	
	private void initNotetPointPaint() {
		mNotePointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mNotePointPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mNotePointPaint.setColor(mNotePointColor);
	}
	
	private void initRangePaint() {
		mRangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mRangePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mRangePaint.setColor(mRangeColor);
	}
	
	/**
	 * Init the Y axis, grid line and polyline view
	 */
    private void initTrendChartViews()
    {
    	// Children are drawn in the order they are added, so later views paint over earlier ones:
    	// points sit over the line, and the view line sits over everything.
    	mYAxisView = new YAxisView(getContext());
    	addView(mYAxisView);

    	mGridLineView = new GridLineView(getContext());
    	addView(mGridLineView);
        
        mRangeView = new RangeView(getContext());
        addView(mRangeView);
    	
    	mSpendTimeView = new SpendTimeView(getContext());
    	addView(mSpendTimeView);
    	
    	mTrendLineView = new TrendLineView(getContext());
    	addView(mTrendLineView);
    	
    	mTrendPointView = new TrendPointView(getContext());
    	addView(mTrendPointView);
    	
    	mNotePointView = new NotePointView(getContext());
    	addView(mNotePointView);
    	
    	mNoteIconView = new NoteIconView(getContext());
    	addView(mNoteIconView);
    	
    	mViewLineView = new ViewLineView(getContext());
    	// The view line gets a resource id, so it can be located with findViewById.
    	mViewLineView.setId(R.id.view_line_view);
    	addView(mViewLineView);
	}

    public void init() {
		// setInstance opens the database and creates the services before anything else;
		// findLastTrendChartDataSource relies on them.
		setInstance();
		
        // In the layout editor, preferences are skipped and Celsius is assumed.
        if (isInEditMode()) {
        	mIsCelcius = true;
        }
        else {
        	String unit = String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(mContext, "PRESSURE_UNIT", "0"));
        	mIsCelcius = unit.equals("0");
        }  
        
        mScaleTime = ScaleTime.None;
		
		mEndCalendar = Calendar.getInstance();
		mEndCalendar.setTime(DateUtils.getCurrentDateToDateObj());
		mEndCalendar.add(Calendar.DATE, 1);
        // Paints must exist before the first layout, because setTrendChartSubViewLayout measures
        // text with mTextPaint and mSpendTimePaint, and every child onDraw reads them.
        initGridLinePaint();
        initInnerGridLinePaint();
        initTextPaint();
        initSpendTimePaint();
        initTrendLinePaint();
        initTrendPointPaint();
        initNotetPointPaint();
        initRangePaint();
        initTrendChartViews();
    }
    
    public void onInitImg() {
    	// Decodes the icon again after onDestroyImg; when a bitmap is still held, nothing is
    	// reloaded.
    	if (mNoteIconView != null) {
    		mNoteIconView.initImg();
    	}
    }
    
    public void onDestroyImg() {
    	// Recycles the icon bitmap and drops the reference. NoteIconView.onDraw then skips the
    	// icon until onInitImg decodes it again.
    	if (mNoteIconView != null && mNoteIconView.mBmpNoteIcon != null) {
    		mNoteIconView.mBmpNoteIcon.recycle();
    		mNoteIconView.mBmpNoteIcon = null;
    	}
    }

	public void setWidthInOnePage(int widthInOnePage) {
		// Sets the static page width for all instances. A nonzero value makes setMeasureData take
		// its spacing from initXInterval.
		mWidthInOnePage = widthInOnePage;
	}

	/**
	 * Set the Measurement records to draw the polyline on the table
	 * @param records 它是一種物件清單，包含接收到的測量記錄資料。
	 * @param isImportedRecords 判斷記錄是由匯入或量測而來
	 */
	public void setMeasureRecords(List<TMTrendChartVO> records, List<Boolean> isImportedRecords) {
		// In the layout editor the lists are left unset, and the views draw nothing for null
		// records.
		if (this.isInEditMode())
			return;
		
        // Stores the given lists themselves, not copies. Min and max are reset here and found
        // again by the next setMeasureData.
        this.mRecords = records;
        mMinRecord = null;
        mMaxRecord = null;
          
        this.mIsImportedRecords = isImportedRecords;
	}
	
	public void setNotes(List<MedicalRecordNoteVO> notes) {
		if (this.isInEditMode())
			return;
		
		this.mNotes = notes;
	}
	
	private void setInstance() {
		// The DEMO_MODE preference is read once here and passed to both services.
		boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getContext(), "DEMO_MODE", false).toString());
		mDbHelper = DbHelper.getDbHelper(getContext());
		mDb = mDbHelper.openDb();
		mAnalysisService = AnalysisService.newInstance(mDb,isDemo);     
	    mDataService = DataService.newInstance(mDb,isDemo);
	}
	
	/**
	 * 找出第一筆點的x軸座標
	 */
	public void findTheLeastRecordDateXAxis(){
		// The scroll target is the stored x of the newest record, which setMeasureData places at
		// mLastLabelXAxis. Without records it falls back to mLastLabelXAxis.
		if(mRecords != null && mRecords.size() > 0){
			mScrollToX = mRecords.get(0).getXPosition();
		} else {
			mScrollToX = mLastLabelXAxis;
		}
	}
	
	private TMTrendChartVO findLastTrendChartDataSource(){
		TMTrendChartVO trendChartVO = null;
		boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getContext(), "DEMO_MODE", false).toString());
		// Takes element 0 of the latest ear records, casts it to TMRecordVO and loads its note
		// count separately. Returns null when the service finds none.
		List<MedicalRecordVO> tmRecordVOs = mAnalysisService.findLastestMedicalRecordByMeasureType(MeasurementType.Ear, isDemo); 
		if(tmRecordVOs.size() > 0){
			TMRecordVO tmRecordVO = (TMRecordVO) tmRecordVOs.get(0);
			trendChartVO = new TMTrendChartVO();
			trendChartVO.setNoteCount(mDataService.findMedicalRecordNoteCount(tmRecordVO.getMedicalRecordId(), isDemo));
			trendChartVO.setTMRecordVO(tmRecordVO);
		}
		return trendChartVO;
	}
	
	public static int getPointCount(List<TMTrendChartVO> records){
		// Returns the record count but never less than 6. For example, 2 records give 6 and 10
		// records give 10. setMeasureData uses it only for its fallback spacing.
		int count = 0;
		if (records != null) {
			count = records.size();
		}
		if (count < 6)
			count = 6;
		
		return count;
	}
	
	public float getYAxisMin(){
		return mYAxisMin;
	}
	
	public float getYAxisMax(){
		return mYAxisMax;
	}
	
	public static float getYAxis(float minYAxis, float maxYAxis, float value){
		float yAxis = 0f;
		// Maps a temperature linearly to an upward pixel offset above minYAxis, between the first
		// and last entries of the Celsius3 table. Values at or below the first entry give 0, and
		// values above the last give the full span. Example: with minYAxis 410, maxYAxis 10 and a
		// table span of 10 units, each unit is 40 px. A value 2.5 units above the first entry
		// yields 100, and callers draw it at 410 − 100 = 310.
		float minValue = Float.valueOf(TDLinkConst.Celsius3[0]);
		float maxValue = Float.valueOf(TDLinkConst.Celsius3[TDLinkConst.Celsius3.length - 1]);
		
		if (value > minValue) {
			float yInterval = (minYAxis - maxYAxis) / (maxValue - minValue);
			
			if (value > maxValue) {
				yAxis += (maxValue - minValue) * yInterval;
			} else {
				yAxis += (value - minValue) * yInterval;
			}
		}
			
		return yAxis;
	}
	
	public float getMinRecord(){
		// Returns -1 until setMeasureData has found a minimum. The value is the raw stored
		// temperature, not the clamped one.
		float tm = -1f;
		if (mMinRecord != null)
			tm = (float) mMinRecord.getTMRecordVO().getTemperature();
		
		return tm;
	}
	
	public float getMaxRecord(){
		// Returns -1 until a maximum has been found; otherwise the raw stored temperature.
		float tm = -1f;
		if (mMaxRecord != null)
			tm = (float) mMaxRecord.getTMRecordVO().getTemperature();
		
		return tm;
	}
	
	public void setMeasureData() {
		if (mRecords == null)
			return;
		
		int count = getPointCount(mRecords);
		// With a page width set, spacing is per minute of the scale window. Otherwise the width is
		// split into getPointCount + 0.9 slots; for example, 600 px and 3 records give 600 / 6.9 ≈
		// 87 px.
		if(mWidthInOnePage > 0){
			initXInterval(mScaleTime);
		} else {
			mXInterval = getWidth() / (count + 0.9f);
		}
		
		mFirstLabelXAxis = mTemperaturePointRadius * 2;
		// Needs the point view laid out. Before layout getRight() is 0, and the anchor falls two
		// radii left of the view.
		mLastLabelXAxis = mTrendPointView.getRight() - mTemperaturePointRadius * 2;
        
		float minValue = Float.valueOf(TDLinkConst.Celsius3[0]);
		float maxValue = Float.valueOf(TDLinkConst.Celsius3[TDLinkConst.Celsius3.length - 1]);
		
		for (int i = 0; i < mRecords.size(); i++) {
			TMTrendChartVO trendChartVO = mRecords.get(i);
			
			float temp = (float) trendChartVO.getTMRecordVO().getTemperature();
			// 100 × temperature is compared with two fixed codes. The first code pins the value to
			// the table minimum and the second to the table maximum. Every other value is clamped
			// into the table range.
			boolean maxLow = ((1000.0f * temp) / 10.0f == 0x1111);
		    boolean maxHigh = ((1000.0f * temp) / 10.0f == 0xeeee);
		    
		    if (maxHigh) {
		    	temp = maxValue;
		    } else if (maxLow) {
		    	temp = minValue;
		    } else if (temp > maxValue){
		    	temp = maxValue;
		    } else if (temp < minValue) {
		    	temp = minValue;
		    }
			
			// The first record seeds both extremes. Later records replace an extreme only on a
			// strictly lower or higher clamped value, so on ties the newer record (lower index)
			// stays.
			if (i == 0) {
				mMinRecord = trendChartVO;
				mMaxRecord = trendChartVO;
			} else {
				// The current extremes are clamped the same way, so each comparison is between
				// clamped values.
				float temp2 = (float) mMinRecord.getTMRecordVO().getTemperature();
				maxLow = ((1000.0f * temp2) / 10.0f == 0x1111);
			    maxHigh = ((1000.0f * temp2) / 10.0f == 0xeeee);
			    if (maxHigh) {
			    	temp2 = maxValue;
			    } else if (maxLow) {
			    	temp2 = minValue;
			    } else if (temp2 > maxValue){
			    	temp2 = maxValue;
			    } else if (temp2 < minValue) {
			    	temp2 = minValue;
			    }
				if (temp < temp2)
					mMinRecord = trendChartVO;
				
				temp2 = (float) mMaxRecord.getTMRecordVO().getTemperature();
				maxLow = ((1000.0f * temp2) / 10.0f == 0x1111);
			    maxHigh = ((1000.0f * temp2) / 10.0f == 0xeeee);
			    if (maxHigh) {
			    	temp2 = maxValue;
			    } else if (maxLow) {
			    	temp2 = minValue;
			    } else if (temp2 > maxValue){
			    	temp2 = maxValue;
			    } else if (temp2 < minValue) {
			    	temp2 = minValue;
			    }
				if (temp > temp2)
					mMaxRecord = trendChartVO;
			}
			 
			// y uses the axis bounds from YAxisView's most recent draw. Before its first draw both
			// bounds are 0, so every y ends up clamped to one radius from the top.
			float y = mYAxisMin - getYAxis(mYAxisMin, mYAxisMax, temp);
			// This stored x is index-based. The line, point and hit-test code recompute x from
			// measurement time and read only the stored y.
			float x = mLastLabelXAxis - (i * mXInterval);
			
			// Keeps each whole circle inside the point view: its centre stays at least one radius
			// from the top and from the bottom.
			if (mTemperaturePointRadius + y > mTrendPointView.getHeight()) {
				y = mTrendPointView.getHeight() - mTemperaturePointRadius;
			} else if(y - mTemperaturePointRadius < 0){
				y = mTemperaturePointRadius;
			}
			
			trendChartVO.setPosition(x, y);
			
			mRecords.set(i, trendChartVO);
		}

	}
	
	public List<Boolean> getIsImportedRecords(){
		return mIsImportedRecords;
	}
	
	@SuppressLint("NewApi")
	private HashMap<String, Integer> getScreenResolution(){
		Point size = new Point();
		int Measuredwidth, Measuredheight;
		WindowManager windowsManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		if (Build.VERSION.SDK_INT >= 13) {
			windowsManager.getDefaultDisplay().getSize(size);
            
            Measuredwidth = size.x;
            Measuredheight = size.y;
        }
        else
        {
        	Display display = windowsManager.getDefaultDisplay();
    		Measuredwidth = display.getWidth();
    		Measuredheight = display.getHeight();
        }
		
		HashMap<String, Integer> screenResolutionMap = new HashMap<String, Integer>();
		screenResolutionMap.put(SCREEN_HEIGHT, Measuredheight);
		screenResolutionMap.put(SCREEN_WIDTH, Measuredwidth);
		
		return screenResolutionMap;
	}
	
	/**
	 * 設定選取點
	 * @param vo
	 */
	public void setSelVO(TMTrendChartVO vo) {
		this.mSelVO = vo;
	}
	
	/**
	 * 設定選取備註
	 * @param vo
	 */
	public void setSelNoteVO(MedicalRecordNoteVO vo) {
		this.mSelNoteVO = vo;
	}
	
	/**
	 * Returns the live list, not a copy.
	 */
	public List<TMTrendChartVO> getRecords() {
		return mRecords;
	}
	
	public List<MedicalRecordNoteVO> getNotes() {
		return mNotes;
	}
	
	public List<TMTrendChartVO> getRealRecords(){
		List<TMTrendChartVO> vos = new ArrayList<TMTrendChartVO>();
		// Returns null when no list is set, an empty list for no records, and otherwise a new list
		// holding indices 0 to findRealFirstIdx, which are the records inside the current window.
		if (mRecords == null)
			vos = null;
		else if (mRecords.size() > 0) {
			int lastIdx = findRealLastIdx(mScaleTime, mRecords);
				
			if (lastIdx != -1) {
				int firstIdx = findRealFirstIdx(mScaleTime, mRecords);
				for (int i = lastIdx; i <= firstIdx; i++) {
					vos.add(mRecords.get(i));
				}
			}
		}
		
		return vos;
	}
	
	public ScaleTime getScaleTime() {
		return mScaleTime;
	}
	
	public void setScaleTime(ScaleTime scaleTime) {
		// A new window changes mXInterval, so positions are recomputed before the redraw and the
		// scroll target is reset afterwards.
		mScaleTime = scaleTime;
		setMeasureData();
		requestNewTrendChartLayout();
		mTrendLineView.invalidate();
        mTrendPointView.invalidate();
        mNotePointView.invalidate();
        findTheLeastRecordDateXAxis();
      
	}
	
	public void updatePointAndInvalidateUI(){
		// Same refresh sequence as setScaleTime, for callers that changed records or sizes without
		// changing the scale.
		setMeasureData();
		requestNewTrendChartLayout();
		mTrendLineView.invalidate();
        mTrendPointView.invalidate();
        mNotePointView.invalidate();
        findTheLeastRecordDateXAxis();
	}
	
	/**
	 * 更新Range ui
	 */
	public void updateRangeUI() {
		// Redraws only the band. The target limits are read again from preferences in its onDraw.
		mRangeView.invalidate();
	}
	
	public void updateYaxisUI() {
		 // Re-reads the unit preference and redraws only the axis column.
		 String unit = String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(mContext, "PRESSURE_UNIT", "0"));
      	 mIsCelcius = unit.equals("0");
		 mYAxisView.invalidate();
	}
	
	public void finishCreate() {
		int pointCount = 0;
		if (mRecords != null)
			pointCount = mRecords.size();
			
		int multiply = 9;
		int groupCount = pointCount / multiply;
	}
	
	public void finishImport() {
		// Notifies only when records are set and a listener is registered.
		if (mRecords == null || mHandler == null)
			return;
			
		mHandler.onInitialized();
	}
	
	public float getTrendPointRadius() {
		return mTemperaturePointRadius;
	}
	
	public float getScrollToX() {
		return mScrollToX;
	}
	
	public int getWidthInOnePage() {
		return mWidthInOnePage;
	}
	
	public ScaleTime getRealScaleTime(){
		// Converts the time spread between the newest and the oldest record into whole hours, as
		// DateUtils reports them and cast to int. Under 1 gives Hour1, 1 to 3 gives Hour4, and 4
		// or more gives Hour12. For example, a 2.5 h spread gives 2 and so Hour4. With one record
		// or none the result is Hour1.
		ScaleTime result = ScaleTime.Hour1;
		if(mRecords != null && mRecords.size() > 1){
			int diff = (int)Math.abs(DateUtils.calculateDifferenceHours(mRecords.get(0).getTMRecordVO().getMeasureDate(), mRecords.get(mRecords.size() - 1).getTMRecordVO().getMeasureDate()));
			if(diff >= 1 && diff < 4){
				result = ScaleTime.Hour4;
			} else if (diff >= 4){
				result = ScaleTime.Hour12;
			}
		}
		return result;
	}
	
	public boolean isDiffScaleTime(){
		// True when the current scale differs from what getRealScaleTime would choose with the
		// same thresholds.
		if(mRecords != null && mRecords.size() > 1){
			int diff = (int)Math.abs(DateUtils.calculateDifferenceHours(mRecords.get(0).getTMRecordVO().getMeasureDate(), mRecords.get(mRecords.size() - 1).getTMRecordVO().getMeasureDate()));
			if(diff >= 1 && diff < 4){
				return mScaleTime != ScaleTime.Hour4;
			} else if (diff >= 4){
				return mScaleTime != ScaleTime.Hour12;
			}
		}
		return (mScaleTime != ScaleTime.Hour1);
	}
	
	public float getRealWidth(){
    	// Returns the pixel width of the visible span, or -1 when there are no records. With the
    	// window cutting off older records, the span is the window length in minutes minus one;
    	// otherwise it is the minutes from the oldest visible record to the newest. The span is
    	// then multiplied by mXInterval; for example, 90 minutes at 4.03 px per minute is about
    	// 363 px.
    	float width = -1;
    	if(mRecords != null && mRecords.size() > 0) {
    		int lastIdx = findRealLastIdx(mScaleTime, mRecords);
    		if(lastIdx != -1){
	    		int firstIdx = findRealFirstIdx(mScaleTime, mRecords);
    			Date firstDate = mRecords.get(firstIdx).getTMRecordVO().getMeasureDate();
    			// hour is 0, so lastDate works out to the newest record's measurement time.
    			int hour = (0) * mScaleTime.getValue();
    	    	Calendar cal = Calendar.getInstance();
    	    	cal.setTime(mRecords.get(0).getTMRecordVO().getMeasureDate());
    	    	cal.add(Calendar.HOUR_OF_DAY, -(hour));
    	    	Date lastDate = cal.getTime();

    	    	Calendar prevCal = Calendar.getInstance();
    	    	Calendar currentCal = Calendar.getInstance();
    	    	prevCal.setTimeInMillis(firstDate.getTime());
		    	currentCal.setTimeInMillis(lastDate.getTime());
		    	// Seconds are overwritten (0 on the older time, 1 on the newer one) before the
		    	// minute difference is taken, so the stored seconds fields do not affect it.
		    	prevCal.set(Calendar.SECOND, 0);
		    	currentCal.set(Calendar.SECOND, 1);
		    	int diff = (int)Math.abs(DateUtils.calculateDefferenceInMinutes(prevCal.getTimeInMillis(), currentCal.getTimeInMillis()));			    	
		    	// When the window stops before the oldest record, the full window minus one minute
		    	// is used instead of the measured gap.
		    	if(firstIdx < mRecords.size() -1){
		    		diff = (mScaleTime.getValue() * 60) -1  ;
		    	}
		    	width = diff * mXInterval;
    		}
	    }
    	return width;
	}
	/**
	 * 找到下一點
	 * @param scale		縮放時間
	 * @param idx		目前的點
	 * @param records	量測記錄
	 * @return	下一點的index
	 */
	public static int findNextPoint(ScaleTime scale, int idx, List<TMTrendChartVO> records){
    	// An idx of -1 asks for the first point, which is the newest (index 0). Otherwise the
    	// method steps one record older and returns -1 once past the window's last index. For
    	// example, with firstIdx 4, idx 3 gives 4 and idx 4 gives -1.
    	int nextIdx = -1;
    	if (records != null && records.size() > 0) {
    		int lastIdx = findRealLastIdx(scale, records);
			if (lastIdx != -1) {
				int firstIdx = findRealFirstIdx(scale, records);
    			if(idx == -1){
    				nextIdx = lastIdx;
    			} else if (idx >= 0 && idx + lastIdx + 1 <= firstIdx){
    				nextIdx = idx + lastIdx + 1;
    			}
			}
    	}
    	return nextIdx;
    }
	
	public void initXInterval(ScaleTime scale){
		// Divides the drawable width minus four radii by the window's minutes: 60 by default, 240
		// for Hour4 and 720 for Hour12. With zero or one record, 60 stays whatever the scale is.
		// For example, 1000 px and radius 8 give 968 / 60 ≈ 16.1 px per minute, or 968 / 240 ≈ 4.0
		// for Hour4.
		int pointCnt = 60;
    	mXInterval = (mTrendPointView.getWidth() - (mTemperaturePointRadius * 4)) / pointCnt;
    	if(mRecords != null && mRecords.size() > 1){
			if(scale == ScaleTime.Hour4){
				pointCnt = 240;
			} else if (scale == ScaleTime.Hour12){
				pointCnt = 720;
			}
			
			mXInterval = (mTrendPointView.getWidth() - (mTemperaturePointRadius * 4)) / pointCnt;
    	}
	}
	
	public static int findRealLastIdx(ScaleTime scale, List<TMTrendChartVO> records){
		// position is fixed at 0, so the result is 0 for any non-empty list and -1 for a null or
		// empty one.
		int idx = -1;
		int position = 0;
		int hour = position * scale.getValue();
		if (records != null && records.size() > 0) {
			if (position == 0)
				idx = 0;
			
			Date lastDate = records.get(0).getTMRecordVO().getMeasureDate();
			if (position > 0) {
				for (int i = 1; i < records.size(); i++) {
				    Date date = records.get(i).getTMRecordVO().getMeasureDate();
		    		int diff = (int)DateUtils.calculateDifferenceHours(date, lastDate);    		
		    		if (diff >= hour) {
		    			idx = i;
		    			break;
		    		}
				}
			}
		} 
		
		return idx;
	}
	
	public static int findRealFirstIdx(ScaleTime scale, List<TMTrendChartVO> records){
		// Returns the index just before the first record whose hour difference from record 0, as
		// DateUtils reports it and truncated to int, reaches scale.getValue(). If no record
		// reaches it, the last index is returned. For example, with a window of 4 and differences
		// 1, 3 and 5 at indices 1 to 3, the result is 2.
		int idx = -1;
		int position = 1;
		int hour = position * scale.getValue();
		if (records != null && records.size() > 0) {
			idx = records.size() - 1;
			Date lastDate = records.get(0).getTMRecordVO().getMeasureDate();
			
			for (int i = 1; i < records.size(); i++) {
			    Date date = records.get(i).getTMRecordVO().getMeasureDate();
	    		int diff = (int)DateUtils.calculateDifferenceHours(date, lastDate);    		
	    		if (diff >= hour) {
	    			idx = i - 1;
	    			break;
	    		}
			}
		}
		
		return idx;
	}
	
	public static List<Integer> getSpendTime(ScaleTime scaleTime, List<TMTrendChartVO> records) {
		// Returns [hours, minutes] of the visible span, or an empty list for null or empty
		// records. A single record gives [0, 1]. A window that cuts off older records gives the
		// window minus one minute, so a 4-hour window yields 239 and [3, 59]. Otherwise it is the
		// minutes between the oldest visible record and the newest, so 95 yields [1, 35].
		List<Integer> result = new ArrayList<Integer>();
		int position = 0;
		if (records != null && records.size() > 0) {
			if(records.size() > 1){
				if (findRealLastIdx(scaleTime, records) != -1) {
	    			int firstIdx = findRealFirstIdx(scaleTime, records);
	    			if(firstIdx != -1){
	    				int hour = position * scaleTime.getValue();
		    	    	Calendar cal = Calendar.getInstance();
		    	    	cal.setTime(records.get(0).getTMRecordVO().getMeasureDate());
		    	    	cal.add(Calendar.HOUR_OF_DAY, -hour);
		    	    	Date lastDate = cal.getTime();
		    	    	
		    	    	Calendar prevCal = Calendar.getInstance();
		    	    	Calendar currentCal = Calendar.getInstance();
		    	    	prevCal.setTimeInMillis(records.get(firstIdx).getTMRecordVO().getMeasureDate().getTime());
		    	    	currentCal.setTimeInMillis(lastDate.getTime());
		    	    	prevCal.set(Calendar.SECOND, 0);
		    	    	currentCal.set(Calendar.SECOND, 1);
		    	    	int diff = (int)Math.abs(DateUtils.calculateDefferenceInMinutes(prevCal.getTimeInMillis(), currentCal.getTimeInMillis()));			    	
		    	    	if(firstIdx < records.size() -1){
		    	    		diff = (scaleTime.getValue() * 60) -1  ;
		    	    	}
		    	    	
		    	    	result.add(diff / 60);
		    	    	result.add(diff % 60);
	    			}
				}
			} else {
	    		result.add(0);
	    		result.add(1);
    		}
		} 
		return result;
	}
	
	/**
	 * 用x軸座標找陣列index
	 * @param xAxis
	 * @return -1 = 沒找到
	 */
	public int IndexOfRecordPoint(float xAxis){
		// Hit-tests a touch x against the visible records, newest first, using the same time-based
		// x the point view draws. A point matches when the touch lies within one radius on either
		// side, and the first match wins; the result is -1 when nothing matches. Only x is tested.
		// For example, x1 = 500 with radius 8 accepts 492 to 508.
		int result = -1;
		if (mRecords != null && mRecords.size() > 0) {
			int lastIdx = findRealLastIdx(mScaleTime, mRecords);
			if (lastIdx != -1) {
				int firstIdx = findRealFirstIdx(mScaleTime, mRecords);
				int hour = (0) * mScaleTime.getValue();
		    	Calendar cal = Calendar.getInstance();
		    	cal.setTime(mRecords.get(0).getTMRecordVO().getMeasureDate());
		    	cal.add(Calendar.HOUR_OF_DAY, -(hour));
		    	Date lastDate = cal.getTime();
		    	
				int xIdx = 0;
				for (int i = lastIdx; i <= firstIdx; i++) {
	    	    	PointF point = new PointF(mRecords.get(i).getXPosition(), mRecords.get(i).getYPosition());
	    	    	float x = point.x;
	    	        float y = point.y;
	    	        
	    	        Calendar prevCal = Calendar.getInstance();
	    	    	Calendar currentCal = Calendar.getInstance();
	    	    	prevCal.setTimeInMillis(mRecords.get(i).getTMRecordVO().getMeasureDate().getTime());
			    	currentCal.setTimeInMillis(lastDate.getTime());
			    	prevCal.set(Calendar.SECOND, 0);
			    	currentCal.set(Calendar.SECOND, 1);
			    	int diff = (int)Math.abs(DateUtils.calculateDefferenceInMinutes(prevCal.getTimeInMillis(), currentCal.getTimeInMillis()));			    	

	    	        float x1 = mLastLabelXAxis - (diff * mXInterval);
	    	        xIdx++;
	    	        float startXPosition = x1 - mTemperaturePointRadius;
	    	        float endXPosition = x1 + mTemperaturePointRadius;
	    	        
	    	        if(xAxis < startXPosition || xAxis > endXPosition){
	    	        	continue;
	    	        }
	    	        result = i;
	    	        break;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * 用x軸座標找備註陣列index
	 * @param xAxis
	 * @return -1 = 沒找到
	 */
	public int IndexOfNotePoint(float xAxis){
		// Same horizontal test as IndexOfRecordPoint, applied only to notes that canDrawNote
		// accepts. The result is an index into mNotes, not into mRecords.
		int result = -1;
		if (mRecords != null && mRecords.size() > 0) {
			int lastIdx = findRealLastIdx(mScaleTime, mRecords);
			if (lastIdx != -1) {
				int hour = (0) * mScaleTime.getValue();
		    	Calendar cal = Calendar.getInstance();
		    	cal.setTime(mRecords.get(0).getTMRecordVO().getMeasureDate());
		    	cal.add(Calendar.HOUR_OF_DAY, -hour);
		    	Date lastDate = cal.getTime();
		    	
				if (mNotes != null) {
					for (int i = 0; i < mNotes.size(); i++) {
		    	    	MedicalRecordNoteVO noteVO = mNotes.get(i);
		    	    	boolean canDraw = canDrawNote(noteVO.getMeasureDateTime(), lastDate.getTime());
		    	    		
		    	    	if (canDraw) {
			    	    	PointF point = new PointF(mNotes.get(i).getXPosition(), mNotes.get(i).getYPosition());
			    	    	float x = point.x;
			    	        float y = point.y;
			    	        
			    	        Calendar prevCal = Calendar.getInstance();
			    	    	Calendar currentCal = Calendar.getInstance();
			    	    	prevCal.setTimeInMillis(noteVO.getMeasureDateTime());
					    	currentCal.setTimeInMillis(lastDate.getTime());
					    	prevCal.set(Calendar.SECOND, 0);
					    	currentCal.set(Calendar.SECOND, 1);
					    	int diff = (int)Math.abs(DateUtils.calculateDefferenceInMinutes(prevCal.getTimeInMillis(), currentCal.getTimeInMillis()));			    	
		
			    	        float x1 = mLastLabelXAxis - (diff * mXInterval);
			    	        float startXPosition = x1 - mTemperaturePointRadius;
			    	        float endXPosition = x1 + mTemperaturePointRadius;
			    	        
			    	        if(xAxis < startXPosition || xAxis > endXPosition){
			    	        	continue;
			    	        }
			    	        
			    	        result = i;
			    	        break;
		    	    	}
					}
				}
			}
		}
		
		return result;
	}
	
	public static PointF getPointFromIndex(int idx, List<TMTrendChartVO> records, ScaleTime scaleTime, float lastLabelXAxis, float xInterval){
		
		// Returns null for an empty list, idx -1 or idx out of range. Callers pass the chart's
		// mLastLabelXAxis and mXInterval so that the result matches what the views draw.
		if(records == null || records.size() <= 0 || idx == -1 || idx >= records.size())
			return null;
		
		int lastIdx = findRealLastIdx(scaleTime, records);
		if (lastIdx != -1) {
			int firstIdx = findRealFirstIdx(scaleTime, records);
			int hour = (0) * scaleTime.getValue();
	    	Calendar cal = Calendar.getInstance();
	    	cal.setTime(records.get(0).getTMRecordVO().getMeasureDate());
	    	cal.add(Calendar.HOUR_OF_DAY, -hour);
	    	Date lastDate = cal.getTime();
	    	
			for (int i = lastIdx; i <= firstIdx; i++) {
    	    	PointF point = new PointF(records.get(i).getXPosition(), records.get(i).getYPosition());
    	    	float x = point.x;
    	        float y = point.y;
    	        
    	        Calendar prevCal = Calendar.getInstance();
    	    	Calendar currentCal = Calendar.getInstance();
    	    	prevCal.setTimeInMillis(records.get(i).getTMRecordVO().getMeasureDate().getTime());
		    	currentCal.setTimeInMillis(lastDate.getTime());
		    	prevCal.set(Calendar.SECOND, 0);
		    	currentCal.set(Calendar.SECOND, 1);
		    	int diff = (int)Math.abs(DateUtils.calculateDefferenceInMinutes(prevCal.getTimeInMillis(), currentCal.getTimeInMillis()));			    	

    	        float x1 = lastLabelXAxis - (diff * xInterval);
    	        
    	        // Pairs the time-based x with the stored y for the requested index. An idx beyond
    	        // the visible window falls through to null.
    	        if (i == idx)
    	        	return new PointF(x1, y);
			}
		}
    	
		return null;
	}
	
	private boolean canDrawNote(long millis, long endMillis)  {
		// A note is shown when the minute difference that DateUtils reports from the newest
		// record's time to the note's time is below the window length (scale value × 60). The
		// result is false when no note list is set.
		boolean result = false;
		
		if (mNotes != null) {
			int limit_mins = mScaleTime.getValue() * 60;
			
		    long diff_mins = DateUtils.calculateDefferenceInMinutes(endMillis, millis);
			if (diff_mins < limit_mins)
				result = true;
		}
		
		return result;
	}
	
	// 設定延遲處理的listener
	public void setOnDelayThreadListener(DelayThreadListener listener){
		this.mDelayListener = listener;
	}

	public void initViewLine() {
		// Hides the view line: ViewLineView draws only outside Normal and only at an x above 0.
		mViewLineXAxis = 0;
		mViewLinePointIndex = -1;
		mViewLineState = ViewLineState.Normal;
	}
	
	public void setViewLineXAxis(float viewLineXAxis, float prevXAxis, int recordIndex){
		// recordIndex -1 means the line is between points. While the line is shown, the remembered
		// point index is cleared and the line redrawn; a valid index replaces the remembered one.
		if (recordIndex == -1) {
			if ((mViewLineState == ViewLineState.Visible || mViewLineState == ViewLineState.Moving) && mViewLinePointIndex != -1) {
				mViewLinePointIndex = -1;
				mViewLineView.invalidate();
			}
		}
			
		
		mViewLineXAxis = viewLineXAxis;
		
		if (recordIndex != -1) {
			mViewLinePointIndex = recordIndex;
		}
		
		mViewLineView.invalidate();
	}
	
	public boolean isTouchViewLineXAxis(float touchXAxis){
		// A touch counts as on the line within 20 px on either side.
		return (Math.abs(touchXAxis - mViewLineXAxis) <= 20);
	}
	
	public float getXAxis(){
		return mViewLineXAxis;
	}
	
	public void setViewLineState(ViewLineState viewLineState){
		this.mViewLineState = viewLineState;
	}
	
	public ViewLineState getViewLineState(){
		return mViewLineState;
	}
	
	public void startViewLineAnim(){
		// A constant-alpha animation serves as a 3-second timer. If the line is still Visible when
		// it ends, rather than Moving, a 2-second fade is attached, and the fade's end resets the
		// line through initViewLine.
		Animation anim_delay = new AlphaAnimation(1.0f, 1.0f);
		anim_delay.setDuration(3000);
		anim_delay.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				if (mViewLineState == ViewLineState.Visible) {
					Animation anim = new AlphaAnimation(1.0f, 0.0f);
					anim.setDuration(2000);
					anim.setAnimationListener(new AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {
							
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
							
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							initViewLine();
						}
					});
					mViewLineView.setAnimation(anim);
				}
			}
		});
		
		mViewLineView.setAnimation(anim_delay);
	}
	// endregion
	
	// region Delay process for long click method
	public void startDelayThread(){
		// The handler is created first: the thread keeps the one of its own start.
		mDelayHandler = new DelayThreadHandler(mDelayListener);
		mDelayThread = new DelayThread();
		// The flag is cleared before start so that run sees a fresh value.
		mDelayThread.mInterrupt = false;
		mDelayThread.start();
	}
	
	public synchronized void stopDelayThread(){
		// Synchronized on the chart, which is the lock DelayThread.run holds around its flag check
		// and send. Once this has run, a live thread cannot post, and a message it already queued
		// is removed. Nothing happens when the thread has already finished.
		if(mDelayThread != null && mDelayThread.isAlive()){
			mDelayThread.mInterrupt = true;
			mDelayThread.interrupt();
			mDelayHandler.removeMessages(MESSAGE_STATE_FINISH_DELAY);
			mDelayThread = null;
			mDelayHandler = null;
		}
	}
	
	public boolean isAliveDelayThread(){
		// True only while a started delay thread is still running.
		return (mDelayThread != null && mDelayThread.isAlive());
	}
	// endregion
	
	// region Inner methods
	private class GridLineView extends View {
	    public GridLineView(Context context) { 
	    	super(context); 
	    }

	    @Override 
	    protected void onDraw(Canvas canvas) {
	    	super.onDraw(canvas);
	    	
	    	// Borders use a white copy of the grid paint at twice the grid width, or 0.4 dp, so
	    	// the shared paint is left unchanged.
	    	Paint tmpPaint = new Paint(mGridLinePaint);
	    	tmpPaint.setColor(Color.WHITE);
	    	
	    	if (mGridLineWidth > 0) {
	    		tmpPaint.setStrokeWidth(mGridLineWidth * 2);
	    	} else {
	    		tmpPaint.setStrokeWidth(GuiUtils.convertTypeValueToPixel(getContext(), 0.4f, TypedValue.COMPLEX_UNIT_DIP));
	    	}
	    	// The top border spans the whole view; the bottom border stops at the axis column.
	    	canvas.drawLine(getLeft(), 0, getRight(), 0,tmpPaint);
	    	
	    	canvas.drawLine(getLeft(), getHeight(), mYAxisView.getLeft(), getHeight(), tmpPaint);
	    	
	    	// Draws one fewer dashed line than there are table entries. Their spacing is the
	    	// integer part of the distance between the label centres divided by entries − 1,
	    	// starting one interval below the top. For example, centres 10 and 410 with 11 entries
	    	// give lines every 40 px.
	    	int yInterval = (int) ((mYAxisMin - mYAxisMax) / ((TDLinkConst.Celsius3.length) - 1));	    	
	    	for (int i = 0; i < TDLinkConst.Celsius3.length - 1; i++) {
				float yPos = (i + 1) * yInterval;
				canvas.drawLine(getLeft(), yPos, getRight(), yPos, mInnerGridLinePaint);
			}
	    	
	    	// 垂直格線間隔
	    	int xInterval = (mYAxisView.getLeft() - getLeft()) / 12;
			// The area left of the axis is cut into 12 columns by 11 dashed lines. For example,
			// 600 px gives lines every 50 px, from 50 to 550.
			for (int i = 1; i < (12); i++) {
				canvas.drawLine((i * xInterval), 0, (i * xInterval), getHeight(), mInnerGridLinePaint);
			}
			
	    }
	}
	
	private class SpendTimeView extends View {
	
		public SpendTimeView(Context context) {
			super(context); 
	    }
	    
		@Override
	    protected void onDraw(Canvas canvas) {
	    	super.onDraw(canvas);
	    	
	    	// Formats getSpendTime as HH:MM, so [3, 59] becomes 03:59. Any result without two
	    	// entries, as happens with no records, shows 00:00.
	    	List<Integer> result = getSpendTime(getScaleTime(), getRecords());
    		String spendTime = "00:00";
    		
    		if (result.size() == 2) {
    			spendTime = String.format("%02d:%02d", result.get(0), result.get(1));
    		}
    		
	    	Rect bounds = new Rect();
	    	mSpendTimePaint.getTextBounds("05H 04H" , 0, 7 , bounds);
	    	
	    	// Centred using the width of the fixed sample string rather than of the drawn text,
	    	// with its baseline one sample text height from the top.
	    	canvas.drawText(spendTime, (getWidth()) / 2 - bounds.width() / 2, bounds.height(), mSpendTimePaint);
	    }
	}

	private class YAxisView extends View {
	    public YAxisView(Context context) {
	            super(context);
	    }

	    @Override
	    protected void onDraw(Canvas canvas) {
	    	super.onDraw(canvas);

	    	Rect bounds = new Rect();
	    	mTextPaint.getTextBounds("000°C" , 0, 5 , bounds);
	    	// Each table entry gets an equal share of the column height.
	    	int yInterval =  getHeight() / (TDLinkConst.Celsius3.length);
	    	
	    	if (mTextSize == mTextSize) {
		    	// Shrinks the shared label size 2 px at a time until twice the labels' height fits
		    	// (text height × 2 × entries ≤ view height), stopping once the size is 10 or less.
		    	// The new size stays in mTextSize and mTextPaint, so it also applies to later
		    	// draws and to the next layout's axis width.
		    	while(!(bounds.height() * (TDLinkConst.Celsius3.length * 2) <= getHeight())) {
			    	if (mTextSize <= 10)
			    		break;
			    	
			    	mTextSize = mTextSize - 2;
			    	mTextPaint.setTextSize(mTextSize);
			    	mTextPaint.getTextBounds("000°C" , 0, 5 , bounds);
			    	yInterval =  getHeight() / (TDLinkConst.Celsius3.length);
		    	}
	    	}
	    	
	    	String unitStr = "";
	    	if (mIsCelcius) {
	    		unitStr = mContext.getString(R.string.tm_unit);
	    	} else {
	    		unitStr = mContext.getString(R.string.tm_unit2);
	    	}
	    	
	    	// Labels run from the highest table value at the top to the lowest at the bottom, with
	    	// baselines at (i + 1) × interval − text height. The bounds are taken half a text
	    	// height above the top and bottom baselines. For example, height 440 with 11 entries
	    	// gives an interval of 40; with a text height of 20 the first baseline is 20 and
	    	// mYAxisMax 10, and the last baseline is 420 and mYAxisMin 410.
	    	for (int i = 0; i < TDLinkConst.Celsius3.length; i++) {
	    		float yPos = (i + 1) * yInterval - bounds.height();
	    		if (i == 0)
	    			mYAxisMax = yPos - bounds.height() / 2;
	    		else if (i == TDLinkConst.Celsius3.length - 1)
	    			mYAxisMin = yPos - bounds.height() / 2;

	    		// Entries are parsed as integers here, while setMeasureData and getYAxis parse the
	    		// same table as floats.
	    		int value = Integer.valueOf(TDLinkConst.Celsius3[TDLinkConst.Celsius3.length - 1 - i]);
    	    	// Passes whether the unit is not Celsius to TMWheelButton's formatter.
    	    	String valueStr = TMWheelButton.convertValueToString(value, !mIsCelcius);

	    		canvas.drawText(valueStr + unitStr, 0, yPos, mTextPaint);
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
		    
			// No band is drawn without records.
			if (mRecords == null || mRecords.size() <= 0)
				return;

	 		// Target limits come from preferences, with defaults, and are parsed through toString.
	 		// They are mapped with the same formula as the points so that the band lines up, and
	 		// getYAxis clamps limits outside the table range.
	 		float min = Float.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(mContext, 
	 				"TM_TARGET_LOW", PreferenceDefaultValue.TM_TARGET_LOW).toString());
	 		float max = Float.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(mContext, 
	 				"TM_TARGET_HIGH", PreferenceDefaultValue.TM_TARGET_HIGH).toString());
	 		
	 		float yMin = mYAxisMin - getYAxis(mYAxisMin, mYAxisMax, min);
	 		float yMax = mYAxisMin - getYAxis(mYAxisMin, mYAxisMax, max);

	 		int width = getWidth();
	 		Rect rect = new Rect(0, (int) yMax, width, (int) yMin);
	 		canvas.drawRect(rect, mRangePaint);
		}
    	
    }
	
	private class TrendLineView extends View {
	
		public TrendLineView(Context context) {
			super(context); 
	    }
	    
		@Override
	    protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			
	    	if (mRecords == null || mRecords.size() <= 0)
	    		return;
	    	
	    	// Nothing is drawn for a null or empty list. Because lastIdx is 0 for any non-empty
	    	// list, the loop starts at the newest record.
	    	int lastIdx = findRealLastIdx(mScaleTime, mRecords);
			if (lastIdx != -1) {
				int firstIdx = findRealFirstIdx(mScaleTime, mRecords);
				int hour = (0) * mScaleTime.getValue();
		    	Calendar cal = Calendar.getInstance();
		    	cal.setTime(mRecords.get(0).getTMRecordVO().getMeasureDate());
		    	cal.add(Calendar.HOUR_OF_DAY, -hour);
		    	Date lastDate = cal.getTime();
		    	
	    		// Stops one short of firstIdx because each step also reads record i + 1.
	    		for (int i = lastIdx; i < firstIdx; i++) {
					// current point
	    	    	PointF point = new PointF(mRecords.get(i).getXPosition(), mRecords.get(i).getYPosition());
	    	    	float x = point.x;
	    	        float y = point.y;
	    	        
	    	        Calendar prevCal = Calendar.getInstance();
	    	    	Calendar currentCal = Calendar.getInstance();
	    	    	prevCal.setTimeInMillis(mRecords.get(i).getTMRecordVO().getMeasureDate().getTime());
			    	currentCal.setTimeInMillis(lastDate.getTime());
			    	prevCal.set(Calendar.SECOND, 0);
			    	currentCal.set(Calendar.SECOND, 1);
			    	int diff = (int)Math.abs(DateUtils.calculateDefferenceInMinutes(prevCal.getTimeInMillis(), currentCal.getTimeInMillis()));			    	

		    	    // x is recomputed from minutes before the newest record; the stored y is kept.
		    	    float x1 = mLastLabelXAxis - (diff * mXInterval);
		    	    // next point
					PointF point2 = new PointF(mRecords.get(i + 1).getXPosition(), mRecords.get(i + 1).getYPosition());
		    	    float x2 = point2.x;
		    	    float y2 = point2.y;
		    	   
		    	    Calendar prevCal2 = Calendar.getInstance();
		    	    prevCal2.setTimeInMillis(mRecords.get(i + 1).getTMRecordVO().getMeasureDate().getTime());
		    	    currentCal.setTimeInMillis(lastDate.getTime());
		    	    prevCal2.set(Calendar.SECOND, 0);
			    	currentCal.set(Calendar.SECOND, 1);
		    	    int diff2 = (int)Math.abs(DateUtils.calculateDefferenceInMinutes(prevCal2.getTimeInMillis(), currentCal.getTimeInMillis()));			    	
		    	    
		    	    // The next point's x is computed the same way, so both ends of each segment
		    	    // use the same time scale.
		    	    float x2Scaled = mLastLabelXAxis - (diff2 * mXInterval);
		    	    
		    	    // connect only points less than 30 minutes apart
		    	    int diff3 = (int)DateUtils.calculateDefferenceInMinutes(prevCal2.getTimeInMillis(), prevCal.getTimeInMillis());
		    	    if (diff3 < 30) {
		    	    	canvas.drawLine(x1, y, x2Scaled, y2, mTrendLinePaint);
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
	    	
	    	if (mRecords == null || mRecords.size() <= 0)
	    		return;
	    	
	    	int lastIdx = findRealLastIdx(mScaleTime, mRecords);
			if (lastIdx != -1) {
				int firstIdx = findRealFirstIdx(mScaleTime, mRecords);
				int hour = (0) * mScaleTime.getValue();
		    	Calendar cal = Calendar.getInstance();
		    	cal.setTime(mRecords.get(0).getTMRecordVO().getMeasureDate());
		    	cal.add(Calendar.HOUR_OF_DAY, -hour);
		    	Date lastDate = cal.getTime();
		    	
				int xIdx = 0;
				// Every record in the window gets a circle at its time-based x and stored y.
				for (int i = lastIdx; i <= firstIdx; i++) {
	    	    	PointF point = new PointF(mRecords.get(i).getXPosition(), mRecords.get(i).getYPosition());
	    	    	float x = point.x;
	    	        float y = point.y;
	    	        
	    	        Calendar prevCal = Calendar.getInstance();
	    	    	Calendar currentCal = Calendar.getInstance();
	    	    	prevCal.setTimeInMillis(mRecords.get(i).getTMRecordVO().getMeasureDate().getTime());
			    	currentCal.setTimeInMillis(lastDate.getTime());
			    	prevCal.set(Calendar.SECOND, 0);
			    	currentCal.set(Calendar.SECOND, 1);
			    	int diff = (int)Math.abs(DateUtils.calculateDefferenceInMinutes(prevCal.getTimeInMillis(), currentCal.getTimeInMillis()));			    	

	    	        float x1 = mLastLabelXAxis - (diff * mXInterval);
	    	        xIdx++;
	    	        
	    	        TMTrendChartVO trendChartVO = mRecords.get(i);
	    	    	// The selected record, matched with equals, is drawn at double radius.
	    	    	if (trendChartVO.equals(mSelVO)) {
	    	    		canvas.drawCircle(x1, y, mTemperaturePointRadius * 2, mTrendPointPaint);
	    	    	} else {
	    	    		canvas.drawCircle(x1, y, mTemperaturePointRadius, mTrendPointPaint);
	    	    	}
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
	    	
	    	if (mRecords == null || mRecords.size() <= 0)
	    		return;
	    	
	    	int lastIdx = findRealLastIdx(mScaleTime, mRecords);
	    	if (lastIdx != -1) {
	    		int firstIdx = findRealFirstIdx(mScaleTime, mRecords);
	    		int hour = (0) * mScaleTime.getValue();
	        	Calendar cal = Calendar.getInstance();
	        	cal.setTime(mRecords.get(0).getTMRecordVO().getMeasureDate());
	        	cal.add(Calendar.HOUR_OF_DAY, -hour);
	        	Date lastDate = cal.getTime();

	    		// Notes are drawn only when the list is set; each one passes through canDrawNote
	    		// first.
	    		if (mNotes != null) {
	            	for (int i = 0; i < mNotes.size(); i++) {
	        	    	MedicalRecordNoteVO noteVO = mNotes.get(i);
	        	    	boolean canDraw = canDrawNote(noteVO.getMeasureDateTime(), lastDate.getTime());
	        	    	if (canDraw) {
	        	    		// Note circles sit on a fixed row one radius above the strip's
	        	    		// vertical centre; only x depends on time.
	        	    		float x1 = getHeight() / 2 - mTemperaturePointRadius; 
		        	    	Calendar prevCal = Calendar.getInstance();
		        	    	Calendar currentCal = Calendar.getInstance();
		        	    	prevCal.setTimeInMillis(noteVO.getMeasureDateTime());
			    	    	currentCal.setTimeInMillis(lastDate.getTime());
			    	    	prevCal.set(Calendar.SECOND, 0);
			    	    	currentCal.set(Calendar.SECOND, 1);
			    	    	int diff = (int)Math.abs(DateUtils.calculateDefferenceInMinutes(prevCal.getTimeInMillis(), currentCal.getTimeInMillis()));			    	

			    	    	float xAxis = mLastLabelXAxis - (diff * mXInterval);
			    	        
	        	    		float x = xAxis;
	        	    		float y = x1;
	        	    		// The selected note, matched with equals, is drawn at double radius.
	        	    		if (noteVO.equals(mSelNoteVO)) {
	        	    			canvas.drawCircle(x, y, mTemperaturePointRadius * 2, mNotePointPaint);
	        	    		} else {
	        	    			canvas.drawCircle(x, y, mTemperaturePointRadius, mNotePointPaint);
	        	    		}
	        	    	}
	        	    }
	    		}
	    	}
	    }
	}
	
	/**
	 * Created in initTrendChartViews; its bitmap is decoded during construction.
	 */
	private NoteIconView mNoteIconView;
	private class NoteIconView extends View {
		public Bitmap mBmpNoteIcon;
		
		public NoteIconView(Context context) {
	    	super(context);
	    	
	    	initImg();
	    }
	    
	    public void initImg() {
	    	// Decodes only when no bitmap is held, so repeated calls do not load it twice.
	    	if (mBmpNoteIcon == null)
	    		mBmpNoteIcon = BitmapFactory.decodeResource(getResources(), R.drawable.record_icon_medic);
	    }
	   
	    @Override
	    protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
	    	
	    	if (mBmpNoteIcon == null)
	    		return;
	    		
	    	// The icon is centred horizontally and aligned to the top.
	    	canvas.drawBitmap(mBmpNoteIcon, getWidth() / 2 - mBmpNoteIcon.getWidth() / 2, 0, null);
	    }
	}
	
	private class ViewLineView extends View{

		public ViewLineView(Context context) {
			super(context);
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			
			// Drawn with the trend line paint over the full view height, in any state except
			// Normal, and only at x above 0.
			if(mViewLineState != ViewLineState.Normal && mViewLineXAxis > 0){
				canvas.drawLine(mViewLineXAxis, getTop(), mViewLineXAxis, getBottom(), mTrendLinePaint);
			}
		}
		
	}
	//endregion
	
	//region Delay thread classes
	private class DelayThread extends Thread{
		public volatile boolean mInterrupt;
		/**
		 * The handler is captured when the thread object is constructed. A later startDelayThread
		 * replaces mDelayHandler without affecting this thread.
		 */
		private final DelayThreadHandler mHandler = mDelayHandler;
		
		@Override
		public void run() {
			try {
				// After 300 ms the thread posts MESSAGE_STATE_FINISH_DELAY unless stopDelayThread
				// has set the flag or interrupted it first. The check and the send hold the
				// chart's lock, so stopDelayThread cannot fall between them.
				Thread.sleep(300);
				
				synchronized(TMChart.this){
					if(!mInterrupt)
						mHandler.sendEmptyMessage(MESSAGE_STATE_FINISH_DELAY);
				}
			} catch (InterruptedException e) {
				// An interrupt during the sleep ends the thread without posting.
				mInterrupt = true;
			}

		}
	}
	
	/**
	 * Runs on the Looper of the thread that called startDelayThread. The no-argument Handler
	 * constructor requires that thread to have a Looper, such as the main thread.
	 */
	private static class DelayThreadHandler extends Handler{
		private DelayThreadListener mDelayListener;
		
		public DelayThreadHandler(DelayThreadListener delayListener){
			this.mDelayListener = delayListener;
		}
		
		@Override
		public void handleMessage(Message msg) {
			if(msg == null){
				return;
			}
			// Calls onFinished for the delay message when a listener was given; other message
			// codes are ignored.
			switch(msg.what){
				case MESSAGE_STATE_FINISH_DELAY:
					if(mDelayListener != null)
						mDelayListener.onFinished();
					break;
				default:
					break;
			}
		}
	}
	
	public static interface DelayThreadListener{
		public void onFinished();
	}
	//endregion
	
	public enum ViewLineState {
		/**
		 * Normal hides the view line and the other states let it draw. Only Visible lets
		 * startViewLineAnim fade it out.
		 */
		Normal, Visible, Moving, MouseUp
	}

	public interface TMChartListener {
		/**
		 * Called by finishImport once records are set.
		 */
		public void onInitialized();
	}
}
