/*
 * Shows a full-screen history dialog: a horizontally scrolling temperature trend chart, a Y axis,
 * a note list and a text line for the selected reading. On the first layout with a real chart
 * height, the chart is sized and loaded, scrolled into view, and the note list is filled from the
 * chart's notes. Scrolling the chart centres the matching note row. A long press brings up a
 * draggable view line that selects readings and notes. Back, note and note-row actions are passed
 * to the OnResultListener given to newInstance.
 */
package com.velveria.tdlink.grx_ctm.fragment;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velveria.interfaces.ScrollViewListener;
import com.velveria.tdlink.grx_ctm.MainActivity;
import com.velveria.tdlink.grx_ctm.R;
import com.velveria.tdlink.grx_ctm.adapter.EditNoteAdapter;
import com.velveria.tdlink.grx_ctm.constant.TDLinkEnum;
import com.velveria.tdlink.grx_ctm.service.DataService;
import com.velveria.tdlink.grx_ctm.util.DateUtils;
import com.velveria.tdlink.grx_ctm.util.DbHelper;
import com.velveria.tdlink.grx_ctm.util.MedicalRecordUtils;
import com.velveria.tdlink.grx_ctm.util.SharePreferencesUtils;
import com.velveria.tdlink.grx_ctm.view.HScrollView;
import com.velveria.tdlink.grx_ctm.view.TMChart;
import com.velveria.tdlink.grx_ctm.view.TMChart2;
import com.velveria.tdlink.grx_ctm.view.TMChartYAxis;
import com.velveria.tdlink.grx_ctm.vo.MedicalRecordNoteVO;
import com.velveria.tdlink.grx_ctm.vo.TMTrendChartVO;

import java.util.Calendar;
import java.util.List;

public class HistoryFragment extends FullScreenDialogFragmentBase {
    public static final String TAG = "HistoryFragment";
    public boolean canScrollChanged;
    /**
     * Callbacks to the host; in this file onNote receives -1 from the note button and a record
     * note id when a note is picked.
     */
    public interface OnResultListener {
        void onBack();
        void onNote(int noteId);
        void onCreateNote(long calendar);
    }

    public TMChart2 mHistoryChart;
    public EditNoteAdapter mAdapter;

    /**
     * Index of the note row chosen in the list, -1 for none; it is passed to the adapter when the
     * adapter is built.
     */
    public int mSelectedNotePosition = -1;
    /**
     * Note index the list was last scrolled to by chart scrolling; starting at -1 makes the first
     * matched note always scroll the list.
     */
    private int mScrollNotePos = -1;
    private ImageButton mIbBack;
    private ImageButton mIbNote;
    private HScrollView mHsvHistory;
    private TMChartYAxis mYaxisView;
    private ListView mLvNote;
    private View mViewLineView;
    private TextView mTvValue;

    private RelativeLayout mRoot;

    /**
     * Last touch position; updated on ACTION_DOWN and after each dragging move, so drag deltas are
     * measured per event, not from the first touch.
     */
    private float mHistoryClickX, mHistoryClickY;
    /**
     * The selected record and note are compared by reference so the chart, list and text change
     * only when the selection really moves.
     */
    private TMTrendChartVO mHistorySelVO;
    private MedicalRecordNoteVO mHistorySelNoteVO;
    private EditNoteFragment2 mNoteFrag;

    private OnResultListener mHandler;

    private DbHelper mDbHelper;
    private SQLiteDatabase mDb;
    private DataService mDataService;

    /**
     * The handler is held only in a field set here, and every back, note and row callback goes
     * through it.
     */
    public static HistoryFragment newInstance(OnResultListener handler) {

        HistoryFragment f = new HistoryFragment();
        f.mHandler = handler;
        return f;
    }

    @Override
    @SuppressLint("NewApi")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Setup order matters: the database and DataService must exist before the layout listener
        // builds the adapter, and views must be found before listeners are attached.
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.history, container, false);

        setInstance();
        findViews(view);
        setListeners();

        // Back does not cancel the dialog; the key listener below routes it to the back button
        // instead.
        setCancelable(false);
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                boolean handled = false;
                // Acting only when the action is not ACTION_DOWN makes one back press fire once,
                // on release, and returning true stops the dialog handling the key.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() != KeyEvent.ACTION_DOWN) {
                    mIbBack.performClick();
                    handled = true;
                }
                return handled;
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The window animation is set here because the dialog's window exists by this point.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.SettingDialogAnimation;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Any cancel is handled like the back button, so the host always gets onBack.
        mIbBack.performClick();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mHistoryChart != null) {
            // Chart images are prepared when the dialog starts and released in onStop.
            mHistoryChart.onInitImg();
        }
    }

    @Override
    public void onStop() {
        mHistoryChart.onDestroyImg();
        super.onStop();
    }

    private void findViews(View view) {
        mRoot = (RelativeLayout) view.findViewById(R.id.root);
        mIbBack = (ImageButton)view.findViewById(R.id.ib_back);
        mIbNote = (ImageButton)view.findViewById(R.id.ib_note);
        mHsvHistory = (HScrollView)view.findViewById(R.id.hsv_history);
        mHistoryChart = (TMChart2)view.findViewById(R.id.tm_history);
        mYaxisView = (TMChartYAxis)view.findViewById(R.id.yaxis_view);
        mViewLineView = view.findViewById(R.id.view_line_view);
        mLvNote = (ListView)view.findViewById(R.id.lv_note);
        mTvValue = (TextView)view.findViewById(R.id.tv_value);
    }

    private void setListeners() {
        mRoot.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
        mIbBack.setOnClickListener(mOnClickListener);
        mIbNote.setOnClickListener(mOnClickListener);
        mHistoryChart.setOnDelayThreadListener(mDelayThreadListener);
        mHsvHistory.setOnTouchListener(mPointsOnTouchListener);
        mViewLineView.setOnTouchListener(mPointsOnTouchListener);
        mViewLineView.setOnClickListener(mPointsOnClickListener);
        mHsvHistory.setScrollViewListener(mScrollViewListener);
    }

    private void setInstance() {
        // The demo flag is stored as a preference; its string form is parsed to a boolean,
        // defaulting to false.
        boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "DEMO_MODE", false).toString());

        mDbHelper = DbHelper.getDbHelper(getActivity());
        mDb = mDbHelper.openDb();
        mDataService = DataService.newInstance(mDb, isDemo);
    }

    /**
     * After 500 ms, scrolls so the chart's target X sits at 60% of one page width from the left
     * edge, e.g. target 2000 with a 1000 px page gives scrollTo(1400), placing the point 600 px
     * in. canScrollChanged is lowered during this scroll and raised after it.
     */
    private void smoothHistoryChart() {
        mHsvHistory.postDelayed(new Runnable() {
            public void run() {
                canScrollChanged = false;
                int xPoint = Math.round(mHistoryChart.getScrollToX());
                mHsvHistory.scrollTo(xPoint - (int) (mHistoryChart.getWidthInOnePage() * 0.6), 0);
                canScrollChanged = true;
            }
        }, 500);
    }

    ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            // Layout can run before the chart has a height; waiting for a positive height makes
            // the page width and chart layout use real sizes.
            if (mHistoryChart == null || mHistoryChart.getHeight() <= 0) {
                return;
            }

            ViewTreeObserver obs = mRoot.getViewTreeObserver();
            // Removing the listener at once makes the setup below run only on the first usable
            // layout.
            obs.removeGlobalOnLayoutListener(mGlobalLayoutListener);

            // One chart page equals the visible width of the scroll view, which the 60% scroll
            // offsets depend on.
            mHistoryChart.setWidthInOnePage(mHsvHistory.getWidth());
            mHistoryChart.refreshRecords();

            mHistoryChart.requestNewTrendChartLayout();

            smoothHistoryChart();

            // The adapter is only built here, after the chart has loaded its notes.
            mAdapter = new EditNoteAdapter(HistoryFragment.this,
                                           mDataService,
                                           mHistoryChart.getNotes(),
                                           mAdapterOnResultListener,
                                           mSelectedNotePosition);
            mLvNote.setAdapter(mAdapter);
        }
    };

    private ScrollViewListener mScrollViewListener = new ScrollViewListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return false;
        }

        @Override
        public void onScrollChanged(View view, int x, int y, int oldx, int oldy) {
            // Maps the new scroll X to a note index; the list moves only when a note is found and
            // it differs from the last one.
            int idx = mHistoryChart.indexOfNoteByDate(x);
            if (idx != -1 && mScrollNotePos != idx) {

                    mScrollNotePos = idx;
                    List<MedicalRecordNoteVO> notes = mHistoryChart.getNotes();
                    MedicalRecordNoteVO vo = notes.get(idx);
                    int tmpIdx = mHistoryChart.getNotes().indexOf(vo);
                    if (tmpIdx != -1) {
                        int h1 = mLvNote.getHeight();
                        if (mLvNote.getChildAt(0) != null) {
                            int h2 = mLvNote.getChildAt(0).getHeight();
                            // Centres the row: with a 600 px list and 100 px rows the row is
                            // placed 600/2 - 100/2 = 250 px from the top. The first visible
                            // child's height is used as the row height, and nothing moves while
                            // the list has no children.
                            mLvNote.setSelectionFromTop(tmpIdx, (h1/2) - (h2/2));
                        }
                    }
            }
        }
    };

    private EditNoteAdapter.OnResultListener mAdapterOnResultListener = new EditNoteAdapter.OnResultListener() {
        // A tapped note row scrolls the chart so that note sits at 60% of the page width, then
        // reports the note id to the host.
        public void OnResult(int position) {
            mSelectedNotePosition = position;
            mHsvHistory.scrollTo(
                    (int) (mHistoryChart.getNotes().get(position).getXPosition() - mHistoryChart.getWidthInOnePage() * 0.6), 0);
            canScrollChanged = true;
            mHandler.onNote(mHistoryChart.getNotes().get(position).getMedicalRecordNoteId());
        }
    };

    private TMChart.DelayThreadListener mDelayThreadListener = new TMChart.DelayThreadListener() {
        @Override
        public void onFinished() {
            if (mHistoryChart.getViewLineState() == TMChart.ViewLineState.Normal) {
                mHistoryChart.setViewLineState(TMChart.ViewLineState.Visible);

                // The view line appears at the pressed X with no record index, then animates in.
                mHistoryChart.setViewLineXAxis(mHistoryClickX, mHistoryClickX, -1);
                mHistoryChart.startViewLineAnim();

                // If the finger is still on the line, the parent is told not to intercept touches
                // and the state becomes Moving, so later ACTION_MOVE events drag the line instead
                // of scrolling.
                if (mHistoryChart.getViewLineState() != TMChart.ViewLineState.Normal && mHistoryChart.isTouchViewLineXAxis(mHistoryClickX)) {
                    mViewLineView.getParent().requestDisallowInterceptTouchEvent(true);
                    mHistoryChart.setViewLineState(TMChart.ViewLineState.Moving);
                }
            }
        }
    };

    private View.OnClickListener mPointsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A click after a drag has ended (state MouseUp) opens the note under the line, if
            // any, then clears every selection, resets the line and blanks the value text.
            if (mHistoryChart.getViewLineState() == TMChart.ViewLineState.MouseUp) {
                mHistoryChart.setViewLineState(TMChart.ViewLineState.Normal);
                if (mHistorySelNoteVO !=  null)
                    mHandler.onNote(mHistorySelNoteVO.getMedicalRecordNoteId());
                mHistorySelVO = null;
                mHistorySelNoteVO = null;
                mHistoryChart.setSelVO(null);
                mHistoryChart.setSelNoteVO(null);
                mHistoryChart.initViewLine();
                mHistoryChart.invalidate();
                setDateValueText(0, 0);
            }
        }
    };

    /**
     * Shared by the scroll view and the view line layer. It always returns false, so the scroll
     * view still receives events and can scroll.
     */
    private View.OnTouchListener mPointsOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A press while the line is showing hides it and lets the parent intercept
                    // again, before a new long press is timed.
                    if (mHistoryChart.getViewLineState() != TMChart.ViewLineState.Normal) {
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        mHistoryChart.setViewLineState(TMChart.ViewLineState.Normal);
                        mHistoryChart.setViewLineXAxis(0, 0, -1);
                        mHistoryChart.invalidate();

                        mHistoryClickX = ev.getX();
                    }

                    mHistoryClickX = ev.getX();
                    mHistoryClickY = ev.getY();

                    // The delay thread times the long press; it is started only if one is not
                    // already running.
                    if (!mHistoryChart.isAliveDelayThread()) {
                        mHistoryChart.startDelayThread();
                    }

                    break;
                case MotionEvent.ACTION_UP:
                    // Releasing before the delay ends cancels the long press.
                    if (mHistoryChart.isAliveDelayThread()) {
                        mHistoryChart.stopDelayThread();
                    }

                    if (mHistoryChart.getViewLineState() != TMChart.ViewLineState.Normal) {
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        // After a drag, MouseUp lets the following click open the selected note.
                        mHistoryChart.setViewLineState(TMChart.ViewLineState.MouseUp);
                        mHistoryChart.setViewLineXAxis(0, 0, -1);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Moving more than 10 px on either axis while the delay runs counts as
                    // scrolling, so the long press is cancelled and nothing else is done for this
                    // event.
                    if ((Math.abs(mHistoryClickX - ev.getX()) > 10 || Math.abs(mHistoryClickY - ev.getY()) > 10) && mHistoryChart.isAliveDelayThread()) {
                        mHistoryChart.stopDelayThread();
                        break;
                    }

                    if (mHistoryChart.getViewLineState() == TMChart.ViewLineState.Moving) {
                        // Record and note indices under the finger are -1 when nothing lies at
                        // that X.
                        int index = mHistoryChart.IndexOfRecordPoint(ev.getX());
                        int indexOfNote = mHistoryChart.IndexOfNotePoint(ev.getX());

                        mHistoryChart.setViewLineXAxis(ev.getX(), mHistoryClickX, index);

                        int scrollWidth = getActivity().getResources().getInteger(R.integer.trend_chart_auto_scroll_width);

                        // Auto-scrolls while dragging near an edge: moving right within
                        // scrollWidth of the scroll view's right edge scrolls right by this
                        // event's X delta, and moving left near the left edge scrolls left by it.
                        if (ev.getX() > mHistoryClickX) {
                            if (ev.getRawX() > mHsvHistory.getRight() - (float) scrollWidth) {
                                mHsvHistory.smoothScrollBy((int) Math.abs(ev.getX() - mHistoryClickX), 0);
                            }
                        } else {
                            if (ev.getRawX() - mHsvHistory.getLeft() < scrollWidth) {
                                mHsvHistory.smoothScrollBy(-(int) Math.abs(ev.getX() - mHistoryClickX), 0);
                            }
                        }

                        mHistoryClickX = ev.getX();

                        if (index != -1) {
                            List<TMTrendChartVO> records = mHistoryChart.getRecords();
                            TMTrendChartVO vo = records.get(index);
                            if (mHistorySelVO != vo) {
                                mHistorySelVO = vo;
                                mHistoryChart.setSelVO(vo);
                                // A new record under the line shows its temperature and measure
                                // time.
                                setDateValueText((float) vo.getTMRecordVO().getTemperature(), vo.getTMRecordVO().getMeasureDate().getTime());

                            }
                        } else
                            if (mHistorySelVO != null) {
                                mHistorySelVO = null;
                                mHistoryChart.setSelVO(null);
                                setDateValueText(0, 0);
                            }

                        if (indexOfNote != -1) {
                            List<MedicalRecordNoteVO> notes = mHistoryChart.getNotes();
                            MedicalRecordNoteVO vo = notes.get(indexOfNote);
                            if (mHistorySelNoteVO != vo) {
                                mHistorySelNoteVO = vo;
                                mHistoryChart.setSelNoteVO(vo);
                                int tmpIdx = mHistoryChart.getNotes().indexOf(vo);
                                if (tmpIdx != -1) {
                                    // A new note under the line is highlighted in the adapter by
                                    // its measure time and centred in the list, as in
                                    // onScrollChanged.
                                    mAdapter.setSelectedNoteVo(vo.getMeasureDateTime());
                                    int h1 = mLvNote.getHeight();
                                    if (mLvNote.getChildAt(0) != null) {
                                        int h2 = mLvNote.getChildAt(0).getHeight();
                                        mLvNote.setSelectionFromTop(tmpIdx, (h1/2) - (h2/2));
                                    }
                                }
                            }
                        } else
                            if (mHistorySelNoteVO != null) {
                                mHistorySelNoteVO = null;
                                mHistoryChart.setSelNoteVO(null);
                                // Passing 0 clears the adapter's highlighted note.
                                mAdapter.setSelectedNoteVo(0);
                                setDateValueText(0, 0);
                            }
                    }

                    break;
            }

            return false;
        }
    };

    private void setDateValueText(float temperature, long timeInMillis) {
        // A temperature of 0 means no reading and empties the text.
        if (temperature == 0) {
            mTvValue.setText("");
            return;
        }

        // The unit preference holds "0" for Celsius and any other value for Fahrenheit; the
        // default is "0".
        boolean isCelcius = String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences((MainActivity) getActivity(), "PRESSURE_UNIT", "0")).equals("0");

        // Sentinel readings for out-of-range low / high values
        boolean maxLow = temperature * 1000 / 10 == 4369;
        boolean maxHigh = temperature * 1000 / 10 == 61166;
        String strTime = "";
        boolean showUnit = false;

        final String LOW = getString(R.string.record_lo);
        final String HIGH = getString(R.string.record_hi);
        final String NONE = getString(R.string.no_value);

        // Sentinel values show the hi/lo strings with no unit; any other value is formatted in the
        // chosen unit and the unit is appended.
        String record_value = NONE;

        if (maxHigh) {
            record_value = HIGH;
        } else if (maxLow) {
            record_value = LOW;
        } else {
            record_value = MedicalRecordUtils.getTemperatureValue
                    (temperature,
                            isCelcius ? TDLinkEnum.TemperatureUnit.Celsius : TDLinkEnum.TemperatureUnit.Fahrenheit,
                            getResources(), true);
            showUnit = true;
        }

        String strUnit = isCelcius ? getString(R.string.tm_unit) : getString(R.string.tm_unit2);
        strUnit = showUnit ? strUnit : "";

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeInMillis);
        strTime = DateUtils.getTimeString(getActivity(), cal.getTime());

        // Result reads as value, unit, then the time in brackets, e.g. the hi string followed
        // directly by " (time)" when no unit is shown.
        String str = String.format("%s%s (%s)", record_value, strUnit, strTime);
        mTvValue.setText(str);
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Back tells the host to close; the note button asks for a note with id -1, as no
            // record note is chosen.
            switch (v.getId()) {
                case R.id.ib_back:
                    mHandler.onBack();
                    break;
                case R.id.ib_note:
                    mHandler.onNote(-1);
                    break;
            }
        }
    };
}
