/*
 * Plots up to 18 recent temperature readings as dots, with the newest reading at the right edge
 * and older ones stepping leftwards. Callers push readings through updateMeasureRecord. It keeps
 * the values and a parallel list of screen points newest-first, recomputes every point's position
 * and starts a short animation. The dots are drawn by a single child view that fills the group
 * minus a horizontal inset; the group's own onDraw only calls super. A background thread counts a
 * shared highlight index down from the oldest point to the newest, posting to a Handler that
 * invalidates the child. The newest dot stays hidden until the count reaches it.
 */
package com.velveria.tdlink.grx_ctm.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.velveria.tdlink.grx_ctm.R;
import com.velveria.tdlink.grx_ctm.constant.TDLinkConst;
import com.velveria.tdlink.grx_ctm.util.GuiUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The only child is placed in onSizeChanged and updateYAxis rather than in onLayout, which does
 * nothing.
 */
public class TMRightChart extends ViewGroup{

    private static final String TAG = "TMRightChart";

    private static final String SCREEN_HEIGHT = "SCREEN_HEIGHT";
    private static final String SCREEN_WIDTH  = "SCREEN_WIDTH";

    /**
     * Readings newest-first: index 0 is the latest value and the tail is the oldest, which is
     * dropped first when the list is full.
     */
    private List<Float> mMeasureRecords;
    /**
     * Parallel to mMeasureRecords, in the same order and of the same length; setMeasureData writes
     * each entry by index, so both lists must always grow and shrink together.
     */
    private List<PointF>    mMeasurePoints;
    /**
     * Range handed to TMChart.getYAxis when turning a reading into a y coordinate; both stay 0
     * until updateYAxis is called.
     */
    private float       mYAxisMin, mYAxisMax;

    private Paint   mGridLinePaint;
    private int     mGridLineColor;
    private float   mGridLineWidth;

    private Paint   mTextPaint;
    private int     mLabelColor;
    private float   mTextSize;

    private Paint   mTrendLinePaint;
    private Paint   mTrendLine2Paint;
    private int     mTrendLine2Color;
    private Paint   mTrendPointPaint;
    private Paint   mTrendLastPointPaint;
    private int     mTemperatureValuePathColor;
    private float   mTemperatureLineWidth;
    private int     mTemperaturePointColor;
    private int     mTemperatureLastPointColor;
    private float   mTemperaturePointRadius;

    private int     mTmPaddingTop;
    private int     mTmPaddingBottom;

    private TrendPointView      mTrendPointView;

    private AnimThread           mAnimThread;
    private AnimHandler          mAnimHandler;

    private final int MESSAGE_ANIM_UPDATE = 0;
    private final int MESSAGE_ANIM_FINISH = 2;

    /**
     * Index of the highlighted dot, shared between the animation thread and onDraw. It is -1
     * before the first sweep, set to the point count when a sweep starts, counted down to 0 and
     * left there.
     */
    private int animIdx = -1;
    /**
     * Skips initAttrs, so every color and dimension field keeps its Java default of 0. The paint
     * initializers then fall back to their built-in stroke widths and text size.
     */
    public TMRightChart(Context context){
        super(context);
        init();
    }

    public TMRightChart(Context context, AttributeSet attrs){

        super(context, attrs);
        initAttrs(context, attrs);
        init();
    }

    public TMRightChart(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);

        initAttrs(context, attrs);
        init();

    }

    private void initAttrs(Context context, AttributeSet attrs){
        // Read from the TMChart styleable with no default style. A missing dimension defaults to 2
        // px and a missing point radius to 8 px.
        final TypedArray typedArray = context.getTheme().obtainStyledAttributes( attrs, R.styleable.TMChart, 0, 0);

        try{
            mLabelColor                 = typedArray.getColor(R.styleable.TMChart_labelColor, Color.WHITE);
            mTemperatureValuePathColor  = typedArray.getColor(R.styleable.TMChart_temperatureValuePathColor, Color.RED);

            mTemperaturePointColor      = typedArray.getColor(R.styleable.TMChart_temperaturePointColor, Color.RED);
            mTemperatureLastPointColor  = typedArray.getColor(R.styleable.TMChart_temperatureLastPointColor, Color.BLUE);

            mGridLineColor              =typedArray.getColor(R.styleable.TMChart_gridLineColor, Color.WHITE);

            mGridLineWidth              = typedArray.getDimension(R.styleable.TMChart_gridLineWidth, 2.0f);
            mTextSize                   = typedArray.getDimension(R.styleable.TMChart_textSize, 2.0f);

            mTemperatureLineWidth       = typedArray.getDimension(R.styleable.TMChart_temperatureLineWidth, 2.0f);
            mTemperaturePointRadius     = typedArray.getDimension(R.styleable.TMChart_temperaturePointRadius, 8f);

            mTrendLine2Color            = typedArray.getColor(R.styleable.TMChart_temperatureTrendLine2Color, Color.BLACK);

            // Read with getInt rather than getDimension, so no density conversion is applied.
            mTmPaddingTop               = typedArray.getInt(R.styleable.TMChart_tm_paddingtop, 0);
            mTmPaddingBottom            = typedArray.getInt(R.styleable.TMChart_tm_paddingbottom, 0);

        }
        finally{
            // Recycled in finally so the TypedArray is returned even if a lookup throws.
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
        return super.getSuggestedMinimumWidth();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is at least the suggested minimum. Height is the spec size whatever the spec mode
        // is.
        int minw = getSuggestedMinimumWidth();
        int w    = Math.max(minw, MeasureSpec.getSize(widthMeasureSpec));
        int h    = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(w, h);
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The child takes the new size first, because the points are placed on its width.
        setTrendChartSubViewLayout(w, h);
        // Runs after the child has its new width, so readings added before the first size change,
        // which were placed against a zero-width child, get their real positions here.
        setMeasureData();
    }

    private void setTrendChartSubViewLayout(float width, float height){

        // Converted by GuiUtils with unit code 1 and trimmed from both sides. For example, width
        // 400 with a 16 px inset gives a child spanning 16 to 384, 368 wide.
        float paddingLeft   = GuiUtils.convertTypeValueToPixel(this.getContext(), 8f, 1);
        float paddingTop    = 0f;
        float paddingBottom = 0f;

        RectF gridLineBounds = new RectF(0, 0, width, height);

        // horizontal inset is applied on both sides
        mTrendPointView.layout((int)gridLineBounds.left + (int)paddingLeft,
                                (int)(gridLineBounds.top + paddingTop),
                                (int)gridLineBounds.right - (int)paddingLeft,
                                (int)(gridLineBounds.bottom - paddingBottom));
    }

    private void initGridLinePaint(){
        mGridLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mGridLinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mGridLinePaint.setColor(mGridLineColor);
        // A positive attribute width is used as is; zero, including the one-argument constructor's
        // 0, falls back to 0.2 dp.
        if(mGridLineWidth > 0) {
            mGridLinePaint.setStrokeWidth(mGridLineWidth);
        }
        else{
            mGridLinePaint.setStrokeWidth(convertTypeValueToPixel(0.2f, TypedValue.COMPLEX_UNIT_DIP));
        }
    }

    private void initTextPaint(){

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mTextPaint.setColor(mLabelColor);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        // Same rule as the stroke widths: a non-positive size falls back to 10 sp.
        if(mTextSize > 0){
            mTextPaint.setTextSize(mTextSize);
        }
        else{
            mTextPaint.setTextSize(convertTypeValueToPixel(10f, TypedValue.COMPLEX_UNIT_SP));
        }
    }

    private void initTrendLinePaint(){
        mTrendLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTrendLinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mTrendLinePaint.setColor(mTemperatureValuePathColor);
        if( mTemperatureLineWidth > 0) {
            mTrendLinePaint.setStrokeWidth(mTemperatureLineWidth);
        }
        else{
            mTrendLinePaint.setStrokeWidth(convertTypeValueToPixel(0.2f, TypedValue.COMPLEX_UNIT_DIP));
        }
    }

    private void initTrendPointPaint(){

        mTrendPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTrendPointPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mTrendPointPaint.setColor(mTemperaturePointColor);
    }

    private void initTrendLastPointPaint(){

        mTrendLastPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTrendLastPointPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mTrendLastPointPaint.setColor(mTemperatureLastPointColor);
    }

    private void initTrendLine2Paint(){

        mTrendLine2Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTrendLine2Paint.setStyle(Paint.Style.FILL_AND_STROKE);
        mTrendLine2Paint.setColor(mTrendLine2Color);

        // Dashes of 5 px drawn and 5 px skipped, starting at phase 0.
        PathEffect effects = new DashPathEffect(new float[]{5,5},0);
        mTrendLine2Paint.setPathEffect(effects);
    }

    private void initTrendChartViews(){
        mTrendPointView = new TrendPointView(this.getContext());

        this.addView(mTrendPointView);
    }
    /**
     * Order matters. The paints read the attribute fields, so initAttrs must run first. The child
     * must exist before any size change or record update, since both dereference mTrendPointView.
     */
    public void init(){

        initGridLinePaint();
        initTextPaint();
        initTrendLinePaint();
        initTrendPointPaint();
        initTrendLastPointPaint();
        initTrendLine2Paint();
        initTrendChartViews();
    }

    /**
     * Only stores the range and re-lays out the child. Existing points keep their y values until
     * setMeasureData next runs on a new reading or size change.
     */
    public void updateYAxis(float min, float max){
        mYAxisMin = min;
        mYAxisMax = max;
        setTrendChartSubViewLayout(getWidth(), getHeight());
    }

    /**
     * Empties both lists but leaves them non-null, so the next updateMeasureRecord takes the
     * trimming branch; the child then redraws with no dots.
     */
    public void clearMeasureRecords(){
        if(mMeasureRecords != null && mMeasureRecords.size() > 0){
            mMeasureRecords.clear();
        }

        if(mMeasurePoints != null && mMeasurePoints.size() > 0){
            mMeasurePoints.clear();
        }
        mTrendPointView.invalidate();
    }

    public void updateMeasureRecord(float value){

        // The first reading allocates both lists. Later readings first trim from the tail so that,
        // after the insert, at most getPointCount entries remain.
        if(mMeasureRecords == null){
            mMeasureRecords = new ArrayList<Float>();
            mMeasurePoints  = new ArrayList<PointF>();
        }

        else{
            int max_point_count = getPointCount();
            if(mMeasureRecords.size() >= max_point_count) {

                // Example: with 18 stored and a cap of 18, del_cnt is 1. The oldest entry is
                // removed, and the list is back to 18 after the insert.
                int del_cnt = mMeasureRecords.size() - max_point_count + 1;
                for(int i = 0;i < del_cnt;i++) {
                    mMeasureRecords.remove(mMeasureRecords.size() - 1);
                    mMeasurePoints.remove(mMeasurePoints.size() - 1);
                }
            }
        }
        mMeasureRecords.add(0, value);
        // Appended only to keep the point list the same length; its position does not matter
        // because setMeasureData rewrites every index next.
        mMeasurePoints.add(new PointF(0f,0f));

        setMeasureData();

        // Starts a sweep only if none is running; otherwise the running sweep continues from its
        // current index.
        startAnim();
    }

    public float getLastRecord(){
        // Newest reading, or 0 when nothing is recorded.
        return (mMeasureRecords != null && mMeasureRecords.size() > 0) ? mMeasureRecords.get(0) : 0f;
    }

    /**
     * Fixed cap on stored readings and the number of horizontal slots.
     */
    private int getPointCount(){
        return 18;
    }
    private void setMeasureData(){

        if(mMeasureRecords == null){
            return;
        }

        int point_count = getPointCount();

        // The child width minus one point radius is split into point_count slots. Example: width
        // 370, radius 10 and 18 slots give an interval of 20, so index 0 sits at x 350 and index
        // 17 at x 10.
        float x_axis_interval = (mTrendPointView.getWidth() - mTemperaturePointRadius)  / point_count;
        float lastLabelXAxis = mTrendPointView.getWidth() - x_axis_interval;

        // Clamp bounds are the first and last entries of TDLinkConst.Celsius3 parsed as floats;
        // Float.valueOf throws if either is not numeric.
        float min_constants_temperature_value = Float.valueOf(TDLinkConst.Celsius3[0]);
        float max_constants_temperature_value = Float.valueOf(TDLinkConst.Celsius3[TDLinkConst.Celsius3.length -1]);

        if(mMeasureRecords != null) {

            for (int i = 0; i < mMeasureRecords.size(); i++) {

                float temperature_value = mMeasureRecords.get(i);

                boolean temperature_is_min_sentry_value = false;
                boolean temperature_is_max_sentry_value = false;
                // The reading is scaled by 100 and compared exactly against the two marker values.
                float value_tmp = temperature_value * 1000/ 10f;

                // 4369 / 61166 mark readings below / above the measurable range
                if(value_tmp == 4369)
                {
                    temperature_is_min_sentry_value = true;
                }

                if(value_tmp == 61166){
                    temperature_is_max_sentry_value = true;
                }

                // Markers are checked before the range clamp: the high marker maps to the upper
                // bound and the low marker to the lower bound.
                if(temperature_is_max_sentry_value){
                    temperature_value = max_constants_temperature_value;
                }else
                if(temperature_is_min_sentry_value){
                    temperature_value = min_constants_temperature_value;
                }
                else if (temperature_value > max_constants_temperature_value) {
                    temperature_value = max_constants_temperature_value;

                } else if (temperature_value < min_constants_temperature_value) {
                    temperature_value = min_constants_temperature_value;
                }

                float y_axis = mYAxisMin - TMChart.getYAxis(mYAxisMin, mYAxisMax, temperature_value);
                float x_axis = lastLabelXAxis - i * x_axis_interval;

                // Keeps the whole circle inside the child: a centre closer than one radius to the
                // bottom or top is moved to exactly one radius from that edge. For example, height
                // 200 and radius 8 turn y 198 into 192 and y 3 into 8.
                if(mTemperaturePointRadius + y_axis > mTrendPointView.getHeight()){
                    y_axis = mTrendPointView.getHeight() - mTemperaturePointRadius;
                }
                else
                if (y_axis - mTemperaturePointRadius < 0) {

                    y_axis = mTemperaturePointRadius;
                }

                // set replaces the entry rather than adding, which relies on both lists having the
                // same length.
                mMeasurePoints.set(i, new PointF(x_axis, y_axis));
            }
        }
    }

    /**
     * Converts a value in the given TypedValue unit to pixels with this view's display metrics.
     */
    private float convertTypeValueToPixel(float value, int typedValue){
        Resources r = getResources();

        return TypedValue.applyDimension(typedValue, value, r.getDisplayMetrics());
    }

    private SimpleDateFormat getSystemTimeFormat(){

        // DateFormat.getTimeFormat returns a java.text.DateFormat, so this cast throws
        // ClassCastException if another subclass comes back.
        return (SimpleDateFormat)DateFormat.getTimeFormat(this.getContext());

    }

    @SuppressLint("NewApi")
    private HashMap<String, Integer> getScreenResolution(){

        int Measuredwidth  = 0;
        int Measuredheight = 0;
        Point size       = new Point();
        WindowManager windowsManager = (WindowManager)this.getContext().getSystemService(Context.WINDOW_SERVICE);
        // Display.getSize exists from API 13; older devices use getWidth and getHeight.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            windowsManager.getDefaultDisplay().getSize(size);
            Measuredwidth = size.x;
            Measuredheight = size.y;
        }
        else{
            Display display = windowsManager.getDefaultDisplay();
            Measuredwidth = display.getWidth();
            Measuredheight = display.getHeight();
        }

        // Both sizes are returned under the SCREEN_HEIGHT and SCREEN_WIDTH keys.
        HashMap<String, Integer> screenResolutionMap = new HashMap<String, Integer>();

        screenResolutionMap.put(SCREEN_HEIGHT, Measuredheight);
        screenResolutionMap.put(SCREEN_WIDTH, Measuredwidth);

        return screenResolutionMap;
    }

    /**
     * Draws only the dots, reading the outer class's point list and animIdx directly. Its bounds
     * come from setTrendChartSubViewLayout.
     */
    private class TrendPointView extends View{

        public TrendPointView(Context context) {
            super(context);

            initPointImg();
        }

        private void initPointImg(){


        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            if(mMeasurePoints != null) {
                // While a sweep is running (animIdx above 0) and there is more than one point, the
                // newest dot at index 0 is not drawn.
                boolean skip_flag = false;
                if(mMeasurePoints.size() > 1) {
                    if(animIdx > 0){
                        skip_flag = true;
                    }
                }

                for(int i = 0;i < mMeasurePoints.size();i++) {
                    if(i == 0 && skip_flag){

                    }
                    else{
                        PointF point = mMeasurePoints.get(i);

                        float x_axis = point.x;
                        float y_axis = point.y;

                        // The dot at animIdx gets the last-point paint. Once the sweep ends at 0,
                        // the newest dot keeps that paint.
                        if(i == animIdx){
                            canvas.drawCircle(x_axis, y_axis, mTemperaturePointRadius, mTrendLastPointPaint);
                        }
                        else{
                            canvas.drawCircle(x_axis, y_axis, mTemperaturePointRadius, mTrendPointPaint);
                        }
                    }
                }
            }
        }
    }

    private void startAnim(){

        if(mAnimThread == null){

            // Starts one past the last index, so the first decrement highlights the oldest,
            // leftmost dot.
            animIdx = mMeasurePoints.size();

            mAnimThread = new AnimThread();
            // Handler() binds to the Looper of the calling thread, so startAnim must run on a
            // thread with a Looper, and the invalidates arrive there.
            mAnimHandler = new AnimHandler();

            // Started only after mAnimHandler is assigned, because run() posts through it.
            mAnimThread.start();
        }
    }

    private class AnimThread extends Thread
    {
        @Override
        public void run()
        {

            if(mMeasurePoints != null && mMeasurePoints.size() > 0) {

                // One step about every 200 ms, so a full list of 18 points takes about 3.6 s.
                while (animIdx > 0) {

                    animIdx--;

                    mAnimHandler.sendEmptyMessage(MESSAGE_ANIM_UPDATE);
                    try {
                        AnimThread.sleep(200);
                    } catch (InterruptedException e) {
                    }
                }
            }

            // Sent even when the list was empty, so the handler always clears both references.
            mAnimHandler.sendEmptyMessage(MESSAGE_ANIM_FINISH);
        }
    }

    private final class AnimHandler extends Handler{

        @Override
        public void handleMessage(Message msg)
        {

            switch(msg.what){
                case MESSAGE_ANIM_UPDATE:
                    mTrendPointView.invalidate();
                    break;
                case MESSAGE_ANIM_FINISH:

                    // Clearing mAnimThread lets the next startAnim begin a new sweep.
                    mAnimThread = null;
                    mAnimHandler = null;
                    break;

            }

        }
    }
}
