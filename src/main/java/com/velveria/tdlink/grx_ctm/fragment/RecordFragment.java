/*
 * Runs the live temperature screen. A header shows the latest or selected reading, a scrollable
 * trend chart shows stored records and notes, and a slide-in fast view collects readings while a
 * meter is measuring. Records and notes are reloaded on the main thread through CreateRecordThread
 * and CreateRecordHandler. These fill the shared lists mRecords and mNotes, which the chart holds
 * by reference, and route 1 then initializes the screen. Touches on the chart move a view line
 * through the Normal, Visible, Moving and MouseUp states, and the record or note it lands on is
 * shown through updateTM. The setting, history and note dialogs are each limited to one at a time
 * by their fields, and a picked gallery photo is decoded on a worker thread and then saved.
 */
package com.velveria.tdlink.grx_ctm.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velveria.interfaces.OnEditNoteFragmentListener;
import com.velveria.interfaces.OnSettingFragmentListener;
import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.pclinklibrary.meter.record.TemperatureRecord;
import com.velveria.pclinklibrary.meter.util.MeterManager;
import com.velveria.tdlink.grx_ctm.AlertService;
import com.velveria.tdlink.grx_ctm.ImportMeterRecordService;
import com.velveria.tdlink.grx_ctm.MainActivity;
import com.velveria.tdlink.grx_ctm.R;
import com.velveria.tdlink.grx_ctm.adapter.EditNoteAdapter;
import com.velveria.tdlink.grx_ctm.constant.PreferenceDefaultValue;
import com.velveria.tdlink.grx_ctm.constant.TDLinkConst;
import com.velveria.tdlink.grx_ctm.constant.TDLinkEnum;
import com.velveria.tdlink.grx_ctm.constant.TDLinkEnum.TemperatureUnit;
import com.velveria.tdlink.grx_ctm.model.MedicalRecordNote;
import com.velveria.tdlink.grx_ctm.preference.MeterPreferenceDialog;
import com.velveria.tdlink.grx_ctm.service.AnalysisService;
import com.velveria.tdlink.grx_ctm.service.DataService;
import com.velveria.tdlink.grx_ctm.service.SettingService;
import com.velveria.tdlink.grx_ctm.util.DateUtils;
import com.velveria.tdlink.grx_ctm.util.DbHelper;
import com.velveria.tdlink.grx_ctm.util.GuiUtils;
import com.velveria.tdlink.grx_ctm.util.MedicalRecordUtils;
import com.velveria.tdlink.grx_ctm.util.SharePreferencesUtils;
import com.velveria.tdlink.grx_ctm.util.ShareUtils;
import com.velveria.tdlink.grx_ctm.view.HScrollView;
import com.velveria.tdlink.grx_ctm.view.SearchMeterDialog;
import com.velveria.tdlink.grx_ctm.view.TMChart;
import com.velveria.tdlink.grx_ctm.view.TMChart.ViewLineState;
import com.velveria.tdlink.grx_ctm.view.TMRightChart;
import com.velveria.tdlink.grx_ctm.vo.MedicalRecordNoteVO;
import com.velveria.tdlink.grx_ctm.vo.TMRecordVO;
import com.velveria.tdlink.grx_ctm.vo.TMTrendChartVO;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The public methods such as addRecord, addRightViewRecord, UpdatedData, updateBatteryStatus and
 * removeMeasureRecord are the entry points for readings and state changes. Many of them cast
 * getActivity() to MainActivity, so the fragment must be attached to that activity whenever they
 * run. The inner Handler classes keep references to this fragment.
 */
@SuppressLint("HandlerLeak")
public class RecordFragment extends Fragment
{
    /**
     * Used as the prefix of the log line written by addRecord, giving "RecordFragment2-addRecord".
     */
    public static final String TAG = "RecordFragment2";
    
    /**
     * DecodeImageThread sends MESSAGE_DECODE_START before decoding and MESSAGE_DECODE_FINISH
     * afterwards; DecodeImageHandler shows and then dismisses the loading dialog in response.
     */
    public static final int MESSAGE_DECODE_START = 0;
    public static final int MESSAGE_DECODE_FINISH = 1;
    
    /**
     * Static, so it is shared by every instance. CreateRecordThread.run sets it to true only while
     * it posts its message and then clears it. startCreateRecord and stopCreateRecord read it to
     * decide whether to act.
     */
    private static boolean sCreateRecordThreadStarted = false;
    
    /**
     * Delay in milliseconds that smoothScrollTrendChart waits before scrolling; the constructor
     * sets it to 500.
     */
    private final int animDelay;
    
    /**
     * True when the PRESSURE_UNIT preference reads "0". It chooses Celsius over Fahrenheit for all
     * header text, and it is re-read in onStart and whenever the settings dialog returns.
     */
    public boolean mIsCelcius;
    
    /**
     * Measuring mode. Only addMeasureRecord sets it and only removeMeasureRecord clears it. It
     * decides whether updateTM shows live values and range warnings, and how ib_bar moves the fast
     * view tag.
     */
    public boolean mIsMeasure;
    
    public TDLinkEnum.ScaleTime mPrevScaleTime;
    
    private AnalysisService mAnalysisService;
    private DataService mDataService;
    private SettingService mSettingService;
    
    /**
     * Opened once in setInstance; the same database is handed to all three services so they share
     * one connection.
     */
    private DbHelper mDbHelper;
    private SQLiteDatabase mDb;
    
    private RelativeLayout mRoot;
    private ImageView mIvPhoto;
    private TextView mTvDate;
    private TextView mTvTime;
    private ImageView mIvBattery;
    private TextView mTvRecord;
    private TextView mTvUnit;
    private ImageView mIvWarning;
    
    private LinearLayout mLl1hr;
    private LinearLayout mLl4hr;
    private LinearLayout mLl12hr;
    
    private TextView mTv1hr;
    private TextView mTv4hr;
    private TextView mTv12hr;
    
    private ImageButton mIb1hr;
    private ImageButton mIb4hr;
    private ImageButton mIb12hr;
    
    private ImageButton mIbSetting;
    private ImageButton mIbHistory;
    private ImageButton mIbNote;
    
    // 溫度紀錄圖形
    /**
     * TMChart 的 Scroll View
     */
    private HScrollView mTmScrollView;
    /**
     * Draws the records and notes. Its width per page is the scroll view's width, set in preInit,
     * and smoothScrollTrendChart uses that width.
     */
    private TMChart mTmChart;
    
    // 用來蒐集 TMChart 相關事件和點擊點位置，一並傳送給 TMChart
    private View mViewLineView;
    
    /**
     * Its tag is read as a state string. showRecordViewAnim slides the view in for "0" and "3" and
     * out for "1" and "2". When the slide ends, "0" becomes "1" and visible, "1" becomes "0" and
     * gone, "3" stays and is visible, and "2" stays and is gone. Every reader calls equals on
     * getTag(), so the tag must be non-null before any of them run.
     */
    private RelativeLayout mRlFastView;
    private TMRightChart mRightChartView;
    private ImageButton mIbBar;
    
    /**
     * 使用者在 mTmScrollView 最後按下點，紀錄用來在 DelayThread 結束之後比較
     */
    private float mClickX;
    
    /**
     * 使用者在 mTmScrollView 最後按下點，紀錄用來在 DelayThread 結束之後比較
     */
    private float mClickY;
    
    /**
     * 捲動 TMChart 期間為 false
     */
    public boolean canScrollChanged;
    
    /**
     * 當 TrendChartRight 顯示 TMTrendChartVO 的時候，記錄此變數
     * <p>
     * 使用者使用 ViewLine 選到某個 TMTrendChartVO 則需要紀錄一份，否則為 Null
     */
    private TMTrendChartVO mSelVO;
    
    /**
     * 當 TrendChartRight 顯示 MedicalRecordNoteVO 的時候，記錄此變數
     * <p>
     * 使用者使用 ViewLine 選到某個 MedicalRecordNoteVO 則需要紀錄一份，否則為 Null
     */
    private MedicalRecordNoteVO mSelNoteVO;
    
    /**
     * Passed together with mRecords to the chart in preInit. This class only allocates and clears
     * it; the chart fills and reads it.
     */
    private List<Boolean> mIsImportedRecords;
    /**
     * 已使用過點的集合
     */
    private List<PointF> mMeasurePoints;
    /**
     * 已量測結果的有序集合
     */
    private List<Float> mMeasureRecords;
    
    /**
     * 前一筆量測時間
     */
    public static Date mPrevMeasureDate = null;
    
    /**
     * Static, like mPrevMeasureDate; removeMeasureRecord resets both to null when measuring stops.
     */
    public static Date mMeasureStartDate = null;
    
    /**
     * mDates, mRecords and mNotes are allocated once in setMeasureRecords and then cleared in
     * place. preInit hands these same list objects to the chart, and the note callbacks edit
     * mNotes directly.
     */
    private List<Date> mDates;
    private List<TMTrendChartVO> mRecords;
    private List<MedicalRecordNoteVO> mNotes;
    
    // 溫度紀錄圖形 end
    
    private EditNoteFragment2 mNoteFrag;
    
    /**
     * Non-null only while the history dialog is open. The ib_history click uses it to block a
     * second copy, onBack clears it, and the note callbacks use it to mirror note changes into the
     * history chart.
     */
    private HistoryFragment mHistoryFragment;
    
    /**
     * Non-null only while the settings dialog is open. The ib_setting click and onInitialized use
     * it to avoid opening a second copy, and mOnSettingListener.onResult and meterDlgFinished set
     * it back to null.
     */
    private SettingFragment settingDialog;
    
    /**
     * Set together in startDecodeImage and cleared by the handler on MESSAGE_DECODE_FINISH; a null
     * mDecodeImageThread means no photo decode is running, so a new one may start.
     */
    private DecodeImageHandler mDecodeImageHandler;
    private DecodeImageThread mDecodeImageThread;
    
    /**
     * Created by startCreateRecord. CreateRecordHandler.handleMessage clears both before it
     * reloads the records.
     */
    private CreateRecordHandler mCreateRecordHandler;
    private CreateRecordThread mCreateRecordThread;
    
    private AndroidBluetoothConnection mMeterConnection;
    
    /**
     * Permission state: 0 means not yet checked, 1 means permissions still need requesting, and 2
     * means they were already handled. onInitialized sets it on API 23 and later;
     * requestedPermission and the end of a fast view slide-out move 1 to 2.
     */
    public int needRequestPermission;
    
    /**
     * Formats the reading in the current unit through MedicalRecordUtils and writes it to the
     * given view. The no_value string loaded first is always replaced by the formatted value.
     */
    private void setTMTextView(TextView tv, float temperature)
    {
        String str = getString(R.string.no_value);
        
        str =
            MedicalRecordUtils.getTemperatureValue(temperature,
                mIsCelcius ? TemperatureUnit.Celsius : TemperatureUnit.Fahrenheit, getResources(), true);
        
        tv.setText(str);
    }
    
    public void requestedPermission()
    {
        // Acts only in state 1. It forwards the request to an open settings dialog and then marks
        // the state 2, so the fast view animation does not request permissions a second time.
        if (needRequestPermission == 1)
        {
            if (settingDialog != null)
                settingDialog.requestedPermission();
            needRequestPermission = 2;
        }
    }
    
    public void meterDlgFinished()
    {
        // Expects a settings dialog to be open; it closes it and clears the field so the next
        // ib_setting click can open a new one.
        settingDialog.dismiss();
        settingDialog = null;
    }
    
    public void preInit()
    {
        
        // Runs only once the chart has a height, meaning it has been laid out. Before layout the
        // scroll view width would be 0, and one page is defined as that width.
        if (mTmChart != null && mTmChart.getHeight() > 0)
        {
            mTmChart.setWidthInOnePage(mTmScrollView.getWidth());
            
            // The listener, data and notes are set before finishCreate so the chart builds from
            // the current lists.
            mTmChart.setHandler(mTMChartListener);
            mTmChart.setMeasureRecords(mRecords, mIsImportedRecords);
            mTmChart.setNotes(mNotes);
            mTmChart.finishCreate();
        }
    }
    
    private void setScaleTime(TDLinkEnum.ScaleTime scaleTime)
    {
        // If the chart already has the requested scale, nothing happens. There is no relayout, no
        // scroll and no tab change, so repeated clicks on the same tab cost nothing.
        TDLinkEnum.ScaleTime prevScaleTime = mTmChart.getScaleTime();
        if (!prevScaleTime.equals(scaleTime))
        {
            mTmChart.setScaleTime(scaleTime);
            // TMChart重新規劃Layout
            mTmChart.requestNewTrendChartLayout();
            // Re-centres the chart after the new layout request. The scroll position is recomputed
            // from getScrollToX under the new scale.
            smoothScrollTrendChart();
            
            // 設定相關底圖和文字顏色
            switch (scaleTime)
            {
                case Hour1:
                {
                    mTv1hr.setTextColor(Color.WHITE);
                    mIb1hr.setVisibility(View.VISIBLE);
                    mTv4hr.setTextColor(getResources().getColor(R.color.record_tab_unselected));
                    mIb4hr.setVisibility(View.INVISIBLE);
                    mTv12hr.setTextColor(getResources().getColor(R.color.record_tab_unselected));
                    mIb12hr.setVisibility(View.INVISIBLE);
                    break;
                }
                case Hour4:
                {
                    mTv1hr.setTextColor(getResources().getColor(R.color.record_tab_unselected));
                    mIb1hr.setVisibility(View.INVISIBLE);
                    mTv4hr.setTextColor(Color.WHITE);
                    mIb4hr.setVisibility(View.VISIBLE);
                    mTv12hr.setTextColor(getResources().getColor(R.color.record_tab_unselected));
                    mIb12hr.setVisibility(View.INVISIBLE);
                    break;
                }
                case Hour12:
                {
                    mTv1hr.setTextColor(getResources().getColor(R.color.record_tab_unselected));
                    mIb1hr.setVisibility(View.INVISIBLE);
                    mTv4hr.setTextColor(getResources().getColor(R.color.record_tab_unselected));
                    mIb4hr.setVisibility(View.INVISIBLE);
                    mTv12hr.setTextColor(Color.WHITE);
                    mIb12hr.setVisibility(View.VISIBLE);
                    break;
                }
                default:
                {
                    break;
                }
            }
        }
    }
    
    private boolean removeNote(MedicalRecordNote note)
    {
        // Linear search by note id. It removes only the first match and reports whether anything
        // was removed, which tells onRemoveNote whether the chart needs updating.
        boolean result = false;
        for (int j = 0; j < mNotes.size(); j++)
        {
            MedicalRecordNoteVO tmpVO = mNotes.get(j);
            if (tmpVO.getMedicalRecordNoteId() == note.getId())
            {
                mNotes.remove(j);
                result = true;
                break;
            }
        }
        return result;
    }
    
    /**
     * 如果 noteId == -1 is 建立, else is 更新
     * 
     * @param noteId
     */
    public void showEditNoteFragment(int noteId)
    {
        // Only one note dialog can exist at a time. Every listener callback dismisses it and
        // clears mNoteFrag, which reopens this path.
        if (mNoteFrag == null)
        {
            MedicalRecordNote note = null;
            if (noteId != -1)
            {
                // The demo flag selects which data set the note lookup reads.
                boolean isDemo =
                    Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(),
                        "DEMO_MODE", Boolean.FALSE).toString());
                List<MedicalRecordNote> notes = mDataService.findMedicalRecordNoteByNoteId(noteId, isDemo);
                // If the lookup does not return exactly one note, note stays null. The dialog then
                // opens as it would for a new note, with time 0.
                if (notes.size() == 1)
                {
                    note = notes.get(0);
                }
            }
            mNoteFrag = EditNoteFragment2.newInstance(note, 0, mOnEditNoteFragmentListener);
            mNoteFrag.setCancelable(false);
            // The fragment is shown under SearchMeterDialog.TAG as its tag.
            mNoteFrag.show(getFragmentManager(), SearchMeterDialog.TAG);
        }
    }
    
    /**
     * 以指定時間建立記事
     * 
     * @param timeInMillis 記事時間
     */
    public void showCreateNoteFragment(long timeInMillis)
    {
        // Same single-dialog guard as showEditNoteFragment. Here no note is passed and the
        // requested time seeds the new note.
        if (mNoteFrag == null)
        {
            mNoteFrag = EditNoteFragment2.newInstance(null, timeInMillis, mOnEditNoteFragmentListener);
            mNoteFrag.setCancelable(false);
            mNoteFrag.show(getFragmentManager(), SearchMeterDialog.TAG);
        }
    }
    
    /**
     * 是否可能在此 Fragment 此次 Activity life time 新增記事
     * 
     * @param noteMillis 記事時間
     */
    private boolean canAddNoteByRecordStartTime(long noteMillis)
    {
        boolean result = false;
        // The first element of mRecords is the anchor that findTrendChartDataSource grouped the
        // other records around. With no records loaded, no note is ever accepted.
        if (mRecords.size() > 0)
        {
            long endMillis = mRecords.get(0).getTMRecordVO().getMeasureDate().getTime();
            result = canAddNoteByRecordStartTime(noteMillis, endMillis);
        }
        return result;
    }
    
    /**
     * 是否可能在此 Fragment 此次 Activity life time 新增記事
     * 
     * @param noteMillis 記事時間
     * @param endMillis 開始時間
     */
    private boolean canAddNoteByRecordStartTime(long noteMillis, long endMillis)
    {
        boolean result = false;
        if (mRecords.size() > 0)
        {
            // A note is accepted only if it is not later than endMillis and falls less than 720
            // whole minutes before it. The integer divisions truncate, so 719 minutes 59 seconds
            // counts as 719 and passes, while exactly 720 minutes fails. Example: with endMillis
            // at 10:00, a note at 22:30 the day before (690 minutes) passes, and one at 10:01
            // fails.
            if (noteMillis <= endMillis)
            {
                long milliseconds = endMillis - noteMillis;
                long seconds = milliseconds / 1000;
                long minutes = seconds / 60;
                if (minutes < 720)
                {
                    result = true;
                }
            }
        }
        return result;
    }
    
    /**
     * 取得 RecordFragment instance
     */
    public static RecordFragment newInstance()
    {
        // Factory; the constructor below fixes the animation delay and starts outside measuring
        // mode.
        return new RecordFragment();
    }
    
    public RecordFragment()
    {
        super();
        
        // 500 ms, the delay used before every chart scroll.
        animDelay = 500;
        mIsMeasure = false;
        
        mPrevScaleTime = null;
    }
    
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Opens the database and creates the services before any view or callback can use them.
        setInstance();
    }
    
    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        
        View view = inflater.inflate(R.layout.record, container, false);
        
        findViews(view);
        setListeners();
        
        // The stored photo is a Base64 string in shared preferences. It is decoded and shown only
        // when the decode yields bytes; otherwise the layout's own image stays.
        String base64 =
            String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(),
                "USER_PHOTO", ""));
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        if (bytes != null && bytes.length > 0)
        {
            mIvPhoto.setImageBitmap(GuiUtils.BytesToBitmap(bytes));
        }
        
        // On API 11 and later the whole screen is drawn with a software layer.
        if (Build.VERSION.SDK_INT >= 11)
        {
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        
        return view;
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
        
        // Re-read on every start so that a unit changed elsewhere is applied before the header is
        // next drawn.
        mIsCelcius =
            String.valueOf(
                SharePreferencesUtils.getValueFromSharedPreferences(getActivity(),
                    "PRESSURE_UNIT", "0")).equals("0");
        
        if (mTmChart != null)
        {
            // Paired with onDestroyImg in onStop, so the chart's images exist only while the
            // fragment is started.
            mTmChart.onInitImg();
        }
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
    }
    
    public void onStop()
    {
        if (mTmChart != null)
        {
            mTmChart.onDestroyImg();
        }
        super.onStop();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        Activity parentActivity = getActivity();
        
        // Cancelled results or results without data are ignored for both request codes.
        if (resultCode == Activity.RESULT_OK && data != null)
        {
            if (requestCode == TDLinkConst.RESULT_FOR_AUDIO)
            {// 回傳提醒聲音
                // The picked ringtone is passed on only if the settings dialog that asked for it
                // is still open.
                Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                
                if (settingDialog != null)
                    settingDialog.updateRingTonePath(uri);
            }
            else if (requestCode == TDLinkConst.RESULT_FOR_GALLERY)
            {
                Uri selectedImage = data.getData();
                String[] filePathColumn = { MediaStore.Images.Media.DATA };
                
                // The path is read from the DATA column of the first row the content resolver
                // returns for the picked image, and decoding then moves to a worker thread.
                Cursor cursor =
                    getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                cursor.moveToFirst();
                
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = cursor.getString(columnIndex);
                cursor.close();
                
                startDecodeImage(picturePath);
            }
        }
    }
    
    public void setMeterConnection(AndroidBluetoothConnection meterConnection)
    {
        // Used by MeterManager when interval or unit commands are sent; onResult checks it for
        // null before the unit is changed.
        mMeterConnection = meterConnection;
    }
    
    /**
     * Demo 資料更新後重新載入紀錄
     */
    public void afterUpdatedDemoData()
    {
        MainActivity parentActivity = (MainActivity)getActivity();
        // The static flag is set when demo mode changes. Clearing it here lets UpdatedData run
        // again, and route 1 reloads the records and then runs onInitialized.
        if (MainActivity.afterProcessDemo)
        {
            MainActivity.afterProcessDemo = false;
            startCreateRecord(1);
        }
    }
    
    /**
     * 資料更新後依量測狀態更新畫面
     */
    public void UpdatedData()
    {
        MainActivity parentActivity = (MainActivity)getActivity();
        // While demo data is being processed, nothing happens here. A non-null import list means a
        // meter import has finished. A null list means no import is pending, so the screen returns
        // to listen mode.
        if (!MainActivity.afterProcessDemo)
        {
            if (ImportMeterRecordService.medicalRecords != null)
            {
                if (MainActivity.sOnResume)
                {
                    // The INTERVAL preference is written as "5" and the value just written is read
                    // back and parsed as the interval sent to the meter.
                    SharePreferencesUtils.setValueToSharedPreferences(parentActivity, "INTERVAL",
                        "5");
                    int interval =
                        Integer.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(parentActivity,
                            "INTERVAL", "5").toString());
                    
                    try
                    {
                        // If the meter command throws, the catch block resets the header and
                        // switches back to listen mode instead of entering measuring mode.
                        MeterManager.setMeterInterval(mMeterConnection, interval);
                        
                        // When records were imported, the import list is cleared, the trend data
                        // is reloaded from the database and the chart points are rebuilt.
                        if (ImportMeterRecordService.medicalRecords.size() > 0)
                        {
                            ImportMeterRecordService.medicalRecords.clear();
                            setMeasureRecords();
                            mTmChart.updatePointAndInvalidateUI();// 建立溫度紀錄的點
                        }
                        // Nulling the shared list means the next call takes the listen-mode branch
                        // unless a new import sets it again.
                        ImportMeterRecordService.medicalRecords = null;
                        addMeasureRecord(); // 開始量測的動作
                    }
                    catch (Exception e)
                    {
                        init();// 控制mIvWarning,mTvRecord的顯示
                        parentActivity.switchToListenMode();
                    }
                }
            }
            else
            {
                // Measuring mode is left only when the activity also reports that it is not
                // measuring.
                if (!parentActivity.isMeasure())// 不在量測中
                    removeMeasureRecord();
                
                init();// 控制mIvWarning,mTvRecord的顯示
                parentActivity.switchToListenMode();
            }
        }
    }
    
    private void findViews(View view)
    {
        // Each cast must match the view type declared in the record layout, or findViews throws.
        mRoot = (RelativeLayout)view.findViewById(R.id.root);
        mIvPhoto = (ImageView)view.findViewById(R.id.iv_photo);
        mTvDate = (TextView)view.findViewById(R.id.tv_date);
        mTvTime = (TextView)view.findViewById(R.id.tv_time);
        mIvBattery = (ImageView)view.findViewById(R.id.iv_battery);
        mTvRecord = (TextView)view.findViewById(R.id.tv_record);
        mTvUnit = (TextView)view.findViewById(R.id.tv_unit);
        mIvWarning = (ImageView)view.findViewById(R.id.iv_warning);
        
        mLl1hr = (LinearLayout)view.findViewById(R.id.ll_1hr);
        mLl4hr = (LinearLayout)view.findViewById(R.id.ll_4hr);
        mLl12hr = (LinearLayout)view.findViewById(R.id.ll_12hr);
        
        mTv1hr = (TextView)view.findViewById(R.id.tv_1hr);
        mTv4hr = (TextView)view.findViewById(R.id.tv_4hr);
        mTv12hr = (TextView)view.findViewById(R.id.tv_12hr);
        
        mIb1hr = (ImageButton)view.findViewById(R.id.ib_1hr);
        mIb4hr = (ImageButton)view.findViewById(R.id.ib_4hr);
        mIb12hr = (ImageButton)view.findViewById(R.id.ib_12hr);
        
        mIbSetting = (ImageButton)view.findViewById(R.id.ib_setting);
        mIbHistory = (ImageButton)view.findViewById(R.id.ib_history);
        mIbNote = (ImageButton)view.findViewById(R.id.ib_note);
        mTmScrollView = (HScrollView)view.findViewById(R.id.hsv_tm);
        mTmChart = (TMChart)view.findViewById(R.id.temperatureChart);
        mViewLineView = view.findViewById(R.id.view_line_view);
        
        mRlFastView = (RelativeLayout)view.findViewById(R.id.rl_fastview);
        mRightChartView = (TMRightChart)view.findViewById(R.id.v_fastview);
        mIbBar = (ImageButton)view.findViewById(R.id.ib_bar);
    }
    
    /**
     * 建立 Database 物件實體
     */
    private void setInstance()
    {
        // Demo mode is read once here; the services are created for that mode and keep it.
        boolean isDemo =
            Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(),
                "DEMO_MODE", Boolean.FALSE).toString());
        
        mDbHelper = DbHelper.getDbHelper(getActivity());
        mDb = mDbHelper.openDb();
        
        mAnalysisService = AnalysisService.newInstance(mDb, isDemo);
        mDataService = DataService.newInstance(mDb, isDemo);
        mSettingService = SettingService.newInstance(mDb, isDemo);
    }
    
    private void setListeners()
    {
        // Waits for the first layout pass; the listener removes itself once the chart has a
        // height.
        mRoot.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
        
        mIvPhoto.setOnClickListener(mOnClickListener);
        
        mIbSetting.setOnClickListener(mOnClickListener);
        mIbHistory.setOnClickListener(mOnClickListener);
        mIbNote.setOnClickListener(mOnClickListener);
        mIbBar.setOnClickListener(mOnClickListener);
        mLl1hr.setOnClickListener(mOnClickListener);
        mLl4hr.setOnClickListener(mOnClickListener);
        mLl12hr.setOnClickListener(mOnClickListener);
        mTv1hr.setOnClickListener(mOnClickListener);
        mTv4hr.setOnClickListener(mOnClickListener);
        mTv12hr.setOnClickListener(mOnClickListener);
        mIb1hr.setOnClickListener(mOnClickListener);
        mIb4hr.setOnClickListener(mOnClickListener);
        mIb12hr.setOnClickListener(mOnClickListener);
        
        // The scroll view and the view-line overlay share one touch listener, so touches on either
        // drive the same view-line state. Clicks on the overlay end a view-line session.
        mTmChart.setOnDelayThreadListener(mDelayListener);
        mTmScrollView.setOnTouchListener(mPointsOnTouchListener);
        mViewLineView.setOnTouchListener(mPointsOnTouchListener);
        mViewLineView.setOnClickListener(mPointsOnClickListener);
    }
    
    ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
    {
        @Override
        public void onGlobalLayout()
        {
            // Ignores layout passes before the chart has a height. It unregisters after the first
            // one that qualifies, so user scrolling is disabled and the view line is initialised
            // only once.
            if (mTmChart != null && mTmChart.getHeight() > 0)
            {
                ViewTreeObserver obs = mRoot.getViewTreeObserver();
                obs.removeGlobalOnLayoutListener(mGlobalLayoutListener);
                mTmScrollView.setScrollingEnabled(false);
                mTmChart.initViewLine();
            }
        }
    };
    
    /**
     * 用在溫度曲線圖：捲動溫度曲線圖到最右邊，使溫度曲線圖和ScrollView同步 結束ViewLine的效果
     */
    private OnTouchListener mPointsOnTouchListener = new OnTouchListener()
    {
        public boolean onTouch(View v, MotionEvent event)
        {
            // Returns false in every case, so the scroll view still receives the events and can
            // scroll. The view line is driven only by the state stored in the chart.
            int action = event.getAction();
            float x = event.getX();
            
            switch (action)
            {
                case MotionEvent.ACTION_DOWN:
                {
                    // A new touch while a view line is showing resets it to Normal and hides it,
                    // and scroll interception is allowed again.
                    if (mTmChart.getViewLineState() != ViewLineState.Normal)
                    {
                        mTmScrollView.requestDisallowInterceptTouchEvent(false);
                        mTmChart.setViewLineState(ViewLineState.Normal);
                        mTmChart.setViewLineXAxis(0, 0, -1);// 重設
                        mTmChart.invalidate();// 重設
                        mClickX = x;
                    }
                    
                    // 右方細綠條
                    if (mRlFastView.getVisibility() != View.VISIBLE || x > mRlFastView.getWidth())
                    {
                        mClickX = x;
                        mClickY = event.getY();
                        if (!mTmChart.isAliveDelayThread())
                        {
                            mTmChart.startDelayThread();
                        }
                    }
                    
                    break;
                }
                case MotionEvent.ACTION_MOVE:
                {
                    // A move of more than 10 px in x or y while the timer runs cancels it, so a
                    // drag scrolls instead of showing the view line.
                    boolean isForbiddenXAxis =
                        (Math.abs(mClickX - x) > 10 || Math.abs(mClickY - event.getY()) > 10);
                    
                    if (isForbiddenXAxis && mTmChart.isAliveDelayThread())
                    {
                        // 手指有移動則先結束延遲執行緒
                        mTmChart.stopDelayThread();
                    }
                    else if (mTmChart.getViewLineState() == ViewLineState.Moving)
                    {
                        int index = mTmChart.IndexOfRecordPoint(x);
                        int indexOfNote = mTmChart.IndexOfNotePoint(x);
                        mTmChart.setViewLineXAxis(x, mClickX, index);
                        mClickX = x;
                        
                        if (index != -1)
                        {
                            List<TMTrendChartVO> records = mTmChart.getRecords();
                            TMTrendChartVO vo = records.get(index);
                            
                            if (mSelVO != vo)
                            {
                                mSelVO = vo;
                                mTmChart.setSelVO(mSelVO);
                                updateTM((float)mSelVO.getTMRecordVO().getTemperature(), mSelVO.getTMRecordVO()
                                    .getMeasureDate());
                            }
                        }
                        else
                        {
                            if (mSelVO != null)
                            {
                                mSelVO = null;
                                mTmChart.setSelVO(null);
                            }
                        }
                        
                        if (indexOfNote != -1)
                        {
                            List<MedicalRecordNoteVO> notes = mTmChart.getNotes();
                            MedicalRecordNoteVO vo = notes.get(indexOfNote);
                            
                            if (mSelNoteVO != vo)
                            {
                                mSelNoteVO = vo;
                                mTmChart.setSelNoteVO(mSelNoteVO);
                            }
                        }
                        else
                        {
                            if (mSelNoteVO != null)
                            {
                                mSelNoteVO = null;
                                mTmChart.setSelNoteVO(null);
                            }
                        }
                    }
                    
                    break;
                }
                case MotionEvent.ACTION_UP:
                {
                    // Lifting the finger before the timer ends cancels it. After a view line was
                    // shown, the state becomes MouseUp, which the click listener waits for.
                    if (mTmChart.isAliveDelayThread())
                    {
                        mTmChart.stopDelayThread();
                    }
                    
                    if (mTmChart.getViewLineState() != ViewLineState.Normal)
                    {
                        // 將ScrollView設成可接收捲動事件
                        mTmScrollView.requestDisallowInterceptTouchEvent(false);
                        mTmChart.setViewLineState(ViewLineState.MouseUp);
                        mTmChart.setViewLineXAxis(0, 0, -1);// 重設
                    }
                    
                    break;
                }
                default:
                {
                    break;
                }
            }
            return false;
        }
    };
    
    private OnClickListener mPointsOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Acts only after a view-line drag ended. A note under the line opens its editor. Then
            // both selections are cleared, the line is reset and the header is blanked by
            // updateTM(0, null).
            if (mTmChart.getViewLineState() == ViewLineState.MouseUp)
            {
                mTmChart.setViewLineState(ViewLineState.Normal);
                
                if (mSelNoteVO != null)
                {
                    showEditNoteFragment(mSelNoteVO.getMedicalRecordNoteId());
                }
                
                mSelVO = null;
                mSelNoteVO = null;
                
                mTmChart.setSelVO(null);
                mTmChart.setSelNoteVO(null);
                
                mTmChart.initViewLine();
                
                mTmChart.invalidate();
                
                updateTM(0, null);
            }
        }
    };
    
    /**
     * 延遲 500ms 後捲動 TMChart
     */
    private void smoothScrollTrendChart()
    {
        // After animDelay the chart scrolls so that getScrollToX sits 60% of a page from the left
        // edge. Example: with a 1000 px page and getScrollToX 4200.4, it rounds to 4200 and
        // scrolls to 3600.
        mTmScrollView.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // canScrollChanged is false only while scrollTo runs, which marks scroll changes
                // caused by this code.
                canScrollChanged = false;
                int xPoint = Math.round(mTmChart.getScrollToX());
                mTmScrollView.scrollTo(xPoint - (int)(mTmChart.getWidthInOnePage() * 0.6f), 0);
                canScrollChanged = true;
            }
        }, animDelay);
    }
    
    public TMChart.TMChartListener mTMChartListener = new TMChart.TMChartListener()
    {
        // Called from CreateRecordHandler for route 1 after the lists are reloaded. It redraws the
        // points, selects the 1 hr tab, refreshes the header, scrolls and dismisses the loading
        // dialog.
        public void onInitialized()
        {
            MainActivity parentActivity = (MainActivity)getActivity();
            
            List<TMTrendChartVO> records = mTmChart.getRecords();
            List<MedicalRecordNoteVO> notes = mTmChart.getNotes();
            mTmChart.updatePointAndInvalidateUI();
            
            // The click goes through mOnClickListener to setScaleTime(Hour1), which does nothing
            // if the chart is already at that scale.
            mIb1hr.performClick();
            
            init();
            smoothScrollTrendChart();
            
            parentActivity.dismissLoadingDialog();
            
            // Outside measuring mode the activity is switched back to listening for a meter.
            if (!mIsMeasure)
            {
                parentActivity.switchToListenMode();
            }
            
            // With no paired meter and no open settings dialog, the settings dialog opens
            // automatically, using different flags from the ib_setting button.
            if (MeterPreferenceDialog.getPairedDeviceCount(parentActivity) == 0 && settingDialog == null)
            {
                settingDialog =
                    SettingFragment.newInstance(mOnSettingListener, false, RecordFragment.this, true, false);
                settingDialog.show(getChildFragmentManager(), "FRAGMENT_SETTING");
            }
            
            if (Build.VERSION.SDK_INT >= 23)
            {
                // Checked once: state 0 becomes 2 when permissions are already granted, otherwise
                // 1 so that a later step requests them.
                if (needRequestPermission == 0)
                    needRequestPermission = parentActivity.checkPermissions() ? 2 : 1;
            }
        }
    };
    
    private OnClickListener mOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The whole tab area, its label and its button all end up in setScaleTime, because the
            // first two forward to the button with performClick.
            switch (v.getId())
            {
                case R.id.iv_photo:
                {
                    GuiUtils.getImageFromGallery(getActivity());
                    break;
                }
                case R.id.ib_setting:
                {
                    if (settingDialog == null)
                    {
                        settingDialog =
                            SettingFragment.newInstance(mOnSettingListener, false, RecordFragment.this, false, false);
                        settingDialog.show(getChildFragmentManager(), "FRAGMENT_SETTING");
                    }
                    break;
                }
                case R.id.ib_history:
                {
                    if (mHistoryFragment == null)
                    {
                        mHistoryFragment = HistoryFragment.newInstance(mOnHistoryResultListener);
                        mHistoryFragment.show(getChildFragmentManager(), "HistoryFragment");
                    }
                    break;
                }
                case R.id.ib_note:
                {
                    showEditNoteFragment(-1);
                    break;
                }
                case R.id.ib_bar:
                {
                    // In measuring mode the tag is moved first. "0" or "2" becomes "3", which
                    // showRecordViewAnim slides in. "1" or "3" becomes "2", which it slides out.
                    // Outside measuring mode the tag is left as is, so "0" slides in and "1"
                    // slides out.
                    if (mIsMeasure)
                    {
                        if (!mRlFastView.getTag().equals("1") && !mRlFastView.getTag().equals("3"))
                        {
                            if (mRlFastView.getTag().equals("0") || mRlFastView.getTag().equals("2"))
                                mRlFastView.setTag("3");// 量測中，不顯示，所以手動關閉
                        }
                        else
                        {
                            mRlFastView.setTag("2");
                        }
                    }
                    showRecordViewAnim(0);
                    break;
                }
                case R.id.ll_1hr:
                case R.id.tv_1hr:
                {
                    mIb1hr.performClick();
                    break;
                }
                case R.id.ib_1hr:
                {
                    setScaleTime(TDLinkEnum.ScaleTime.Hour1);
                    break;
                }
                case R.id.ll_4hr:
                case R.id.tv_4hr:
                {
                    mIb4hr.performClick();
                    break;
                }
                case R.id.ib_4hr:
                {
                    setScaleTime(TDLinkEnum.ScaleTime.Hour4);
                    break;
                }
                case R.id.ll_12hr:
                case R.id.tv_12hr:
                {
                    mIb12hr.performClick();
                    break;
                }
                case R.id.ib_12hr:
                {
                    setScaleTime(TDLinkEnum.ScaleTime.Hour12);
                    break;
                }
                default:
                {
                    break;
                }
            }
        }
    };
    
    private OnEditNoteFragmentListener mOnEditNoteFragmentListener = new OnEditNoteFragmentListener()
    {
        @Override
        public void onResult(Fragment fragment)
        {
            // The dialog closed without a change; only the reference is cleared.
            if (mNoteFrag != null)
            {
                mNoteFrag.dismiss();
                mNoteFrag = null;
            }
        }
        
        @Override
        public void onAddNote(Fragment fragment, MedicalRecordNote note)
        {
            // Each note callback first closes the dialog, then mirrors the change into this chart
            // and, if open, the history dialog. A new VO with category Other is built from the
            // saved note.
            if (mNoteFrag != null)
            {
                mNoteFrag.dismiss();
                mNoteFrag = null;
            }
            
            MedicalRecordNoteVO vo = new MedicalRecordNoteVO();
            vo.setMedicalRecordNoteId(note.getId());
            vo.setMeasureDateTime(note.getMeasureDateTime());
            vo.setContent(note.getContent());
            vo.setNoteCategory(TDLinkEnum.NoteCategory.Other);
            
            // Only notes inside the loaded twelve-hour window are added to mNotes and the chart;
            // others are saved but not drawn here.
            boolean flag = canAddNoteByRecordStartTime(note.getMeasureDateTime());
            
            if (flag)
            {
                mNotes.add(vo);
                // 更新mTmChart記事
                mTmChart.addNote(vo);
            }
            
            if (mHistoryFragment != null)
            {
                // The history chart and its list adapter are updated only while the dialog is
                // visible and its chart can draw a note at that time.
                if (mHistoryFragment.isVisible() && mHistoryFragment.mHistoryChart.canDrawNote(note.getMeasureDateTime()))
                {
                    mHistoryFragment.mHistoryChart.addNote(vo);
                    mHistoryFragment.mAdapter.addNote(vo);
                }
            }
        }
        
        @Override
        public void onUpdateNote(Fragment fragment, MedicalRecordNote note)
        {
            if (mNoteFrag != null)
            {
                mNoteFrag.dismiss();
                mNoteFrag = null;
            }
            
            MedicalRecordNoteVO vo = new MedicalRecordNoteVO();
            vo.setMedicalRecordNoteId(note.getId());
            vo.setMeasureDateTime(note.getMeasureDateTime());
            vo.setContent(note.getContent());
            vo.setNoteCategory(TDLinkEnum.NoteCategory.Other);
            
            boolean flag = canAddNoteByRecordStartTime(note.getMeasureDateTime());
            
            // 更新mTmChart記事
            if (flag)
            {
                // The existing entry is found by measure time, not by id, so an entry is updated
                // only if the list holds a note with the same time.
                int findIdx = EditNoteAdapter.indexOfNoteList(mNotes, vo.getMeasureDateTime());
                if (findIdx != -1)
                {
                    mNotes.set(findIdx, vo);
                    mTmChart.updateNote(vo, findIdx);
                }
            }
            
            if (mHistoryFragment != null)
            {
                if (mHistoryFragment.isVisible() && mHistoryFragment.mHistoryChart.canDrawNote(note.getMeasureDateTime()))
                {
                    int findIdx =
                        EditNoteAdapter.indexOfNoteList(mHistoryFragment.mHistoryChart.getNotes(),
                            vo.getMeasureDateTime());
                    if (findIdx != -1)
                    {
                        mHistoryFragment.mHistoryChart.updateNote(vo, findIdx);
                        mHistoryFragment.mAdapter.updateNote(vo, findIdx);
                    }
                }
            }
        }
        
        @Override
        public void onRemoveNote(Fragment fragment, MedicalRecordNote note)
        {
            if (mNoteFrag != null)
            {
                mNoteFrag.dismiss();
                mNoteFrag = null;
            }
            
            MedicalRecordNoteVO vo = new MedicalRecordNoteVO();
            vo.setMedicalRecordNoteId(note.getId());
            vo.setMeasureDateTime(note.getMeasureDateTime());
            vo.setContent(note.getContent());
            vo.setNoteCategory(TDLinkEnum.NoteCategory.Other);
            
            // The window test uses the note's saved time; the chart is updated only if removeNote
            // found a matching id in mNotes.
            boolean flag = canAddNoteByRecordStartTime(note.getMeasureDateTime());
            
            if (flag)
            {
                // 更新mTmChart記事
                boolean result = removeNote(note);
                if (result)
                {
                    mTmChart.removeNote(vo);
                }
            }
            
            if (mHistoryFragment != null)
            {
                if (mHistoryFragment.isVisible() && mHistoryFragment.mHistoryChart.canDrawNote(note.getMeasureDateTime()))
                {
                    mHistoryFragment.mHistoryChart.removeNote(vo);
                    mHistoryFragment.mAdapter.removeNote(vo);
                }
            }
        }
    };
    
    private TMChart.DelayThreadListener mDelayListener = new TMChart.DelayThreadListener()
    {
        public void onFinished()
        {
            // The long press completed without movement. The line is shown at the press point and
            // animated in. If the press was on the line itself, the scroll view is told not to
            // intercept, so later moves drag the line in Moving state.
            if (mTmChart.getViewLineState() == ViewLineState.Normal)
            {
                mTmChart.setViewLineState(ViewLineState.Visible);
                mTmChart.setViewLineXAxis(mClickX, mClickX, -1);
                
                mTmChart.startViewLineAnim();
                
                // 使用者選擇ViewLineXAxis則不再做捲動
                if (mTmChart.getViewLineState() != ViewLineState.Normal)
                {
                    // 使用者選擇到ViewLineXAxis，則將ScrollView設成不可接收捲動事件
                    if (mTmChart.isTouchViewLineXAxis(mClickX))
                    {
                        mTmScrollView.requestDisallowInterceptTouchEvent(true);
                        mTmChart.setViewLineState(ViewLineState.Moving);
                    }
                }
            }
        }
    };
    
    private HistoryFragment.OnResultListener mOnHistoryResultListener = new HistoryFragment.OnResultListener()
    {
        @Override
        public void onBack()
        {
            // Closing history clears the field so the next ib_history click can open it again.
            if (mHistoryFragment != null)
            {
                mHistoryFragment.dismiss();
                mHistoryFragment = null;
            }
        }
        
        @Override
        public void onNote(int id)
        {
            showEditNoteFragment(id);
        }
        
        @Override
        public void onCreateNote(long timeInMillis)
        {
            showCreateNoteFragment(timeInMillis);
        }
    };
    
    public OnSettingFragmentListener mOnSettingListener = new OnSettingFragmentListener()
    {
        @Override
        public void onResult(SettingFragment fragment)
        {
            // Changes are read from the dialog's flags after it is dismissed. Each flag is reset
            // as it is handled, and the field is cleared at the end.
            if (settingDialog != null)
            {
                boolean needInvalidate = false;
                settingDialog.dismiss();
                MainActivity parentActivity = (MainActivity)getActivity();
                
                // A unit change needs a meter connection. It updates the chart's y axis and
                // re-reads the unit, and sends the unit to the meter only while measuring.
                if (mMeterConnection != null && settingDialog.modifyUnit)
                {
                    settingDialog.modifyUnit = false;
                    
                    int unit =
                        Integer.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(parentActivity,
                            "PRESSURE_UNIT", "0").toString());
                    // The meter receives the preference value plus one, so preference "0" is sent
                    // as 1.
                    if (mIsMeasure)
                        MeterManager.setMeterUnit(mMeterConnection, unit + 1);
                    
                    mTmChart.updateYaxisUI();
                    mIsCelcius =
                        String.valueOf(
                            SharePreferencesUtils.getValueFromSharedPreferences(parentActivity,
                                "PRESSURE_UNIT", "0")).equals("0");
                }
                
                // A changed target range redraws the chart range band and updates the alert
                // service's limits.
                if (settingDialog.mChangedTarget)
                {
                    settingDialog.mChangedTarget = false;
                    // 修改溫度目標範圍
                    mTmChart.updateRangeUI();
                    parentActivity.mAlertService.updateTarget();
                }
                
                // Switching demo mode disconnects any current meter connection, both classic and
                // LE. It then shows the loading dialog and reloads through afterUpdatedDemoData,
                // whose route 1 ends in onInitialized, which dismisses that dialog.
                if (settingDialog.modifyDemoMode)
                {
                    settingDialog.modifyDemoMode = false;
                    
                    if (((MainActivity)getActivity()).mMonitorMeterConnectionService != null)
                    {
                        AndroidBluetoothConnection connection = null;
                        connection = ((MainActivity)getActivity()).mMonitorMeterConnectionService.getMeterConnection();
                        
                        if (connection != null)
                        {
                            connection.disconnect();
                            connection.LeDisconnect();
                        }
                    }
                    parentActivity.showLoadingDialog();
                    MainActivity.afterProcessDemo = true;
                    afterUpdatedDemoData();
                }
                else
                {
                    ((MainActivity)getActivity()).mAlertService.updateRingtone();
                    
                    mIsCelcius =
                        String.valueOf(
                            SharePreferencesUtils.getValueFromSharedPreferences(parentActivity,
                                "PRESSURE_UNIT", "0")).equals("0");
                    
                    smoothScrollTrendChart();
                    
                    // An open record selection is cleared so the header falls back to the latest
                    // record through init.
                    if (mSelVO != null)
                    {
                        mSelVO = null;
                        mTmChart.setSelVO(null);
                        mTmChart.setSelNoteVO(null);
                        needInvalidate = true;
                    }
                    
                    if (needInvalidate)
                    {
                        mTmChart.invalidate();
                        init();
                    }
                }
                settingDialog = null;
            }
        }
    };
    
    private void init()
    {
        // With records loaded, the header shows the first record in mRecords; otherwise date,
        // time, warning, battery and unit are cleared and the value reads no_value.
        Locale locale = getResources().getConfiguration().locale;
        
        if (mRecords != null && mRecords.size() > 0)
        {
            TMTrendChartVO vo = mRecords.get(0);
            mTvUnit.setVisibility(View.VISIBLE);
            updateTM((float)vo.getTMRecordVO().getTemperature(), vo.getTMRecordVO().getMeasureDate());
        }
        else
        {
            mTvDate.setText("");
            mTvTime.setText("");
            mIvWarning.setVisibility(View.INVISIBLE);
            mTvRecord.setText(R.string.no_value);
            mIvBattery.setVisibility(View.INVISIBLE);
            mTvUnit.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * Adds one meter reading to the chart. Imported readings pass the full record, live ones only
     * value and time. It then updates the header, clears selections, scrolls and reports the value
     * to the alert service.
     */
    public void addRecord(TemperatureRecord record, boolean isImportRecord) throws Exception
    {
        float value;
        Date date;
        Date startDate;
        
        ShareUtils.addLog(getActivity(), String.format("%s-%s", TAG, "addRecord"));
        
        value = (float)record.getObjectTemperatureValue();
        date = record.getMeasureTime();
        startDate = record.getStartTime();
        
        if (isImportRecord)
        {
            mTmChart.updateMeasureRecord(value, date, record);
        }
        else
        {
            mTmChart.updateMeasureRecord(value, date);
        }
        updateTM(value, date);
        
        mTmChart.setSelVO(null);
        mTmChart.setSelNoteVO(null);
        
        smoothScrollTrendChart();
        
        ((MainActivity)getActivity()).mAlertService.updateLastRecord(value, -1);
    }
    
    /**
     * Feeds a live reading to the fast view chart. Any view-line selection is cleared first so the
     * header shows this reading.
     */
    public void addRightViewRecord(TemperatureRecord record)
    {
        float value;
        Date date;
        
        value = (float)record.getObjectTemperatureValue();
        
        date = record.getMeasureTime();
        
        mSelVO = null;
        mTmChart.setSelVO(null);
        mTmChart.setSelNoteVO(null);
        
        mTmChart.initViewLine();
        mTmChart.invalidate();
        
        updateTM(value, date);
        
        // A hidden fast view in state "0" gets the main chart's y range and slides in, becoming
        // "1". In any other state only the value is appended.
        if (mRlFastView.getTag().equals("0"))
        {
            mRightChartView.updateYAxis(mTmChart.getYAxisMin(), mTmChart.getYAxisMax());
            showRecordViewAnim(0);
        }
        mRightChartView.updateMeasureRecord(value);
    }
    
    public void updateBatteryStatus(int batteryStatus)
    {
        TypedArray imgs = null;
        
        // Only status 10 is handled, and other values change nothing. AlertService.mBatteryEndTime
        // is shared state: -1 shows the first battery image and moves it to 0, 1 hides the icon
        // and moves it to -2, and any other value leaves the icon as it is.
        if (batteryStatus == 10)
        {
            if (AlertService.mBatteryEndTime == -1)
            {
                mIvBattery.setVisibility(View.VISIBLE);
                imgs = getResources().obtainTypedArray(R.array.battery);
                mIvBattery.setImageResource(imgs.getResourceId(0, -1));
                imgs.recycle();
                AlertService.mBatteryEndTime = 0;
            }
            else if (AlertService.mBatteryEndTime == 1)
            {
                mIvBattery.setVisibility(View.INVISIBLE);
                AlertService.mBatteryEndTime = -2;
            }
        }
    }
    
    /**
     * Writes the value, unit, date, time, warning icon and colours of the header. The result
     * depends on mIsMeasure and on whether a record is selected, and date null hides date and
     * time.
     */
    public void updateTM(float value, Date date)
    {
        MainActivity parentActivity = (MainActivity)getActivity();
        
        String str = getString(R.string.no_value);
        boolean isEmptySelVo = false;
        boolean over_tm = false;
        // valueKind picks the final text colour: 0 uses record_color, 1 uses record_over_color,
        // and 2 or the starting 3 use record_sel_color. A selection sets 2 first, and later steps
        // change only 3, or 3 and 0, so a selected reading keeps the selection colour.
        int valueKind = 3;
        
        mTvUnit.setText(mIsCelcius ? R.string.tm_unit : R.string.tm_unit2);
        
        // The value is scaled by 100 and compared for exact equality with two fixed codes. A match
        // shows the record_hi or record_lo string and hides the unit.
        boolean maxLow = (1000f * value / 10f == 4369f);
        boolean maxHigh = (1000f * value / 10f == 61166f);
        
        // While measuring, a value of 0 or less with no code match leaves no_value and the
        // starting colour.
        if (mIsMeasure)
        {
            if (mSelVO != null)
            {
                valueKind = 2;
            }
            else
            {
                isEmptySelVo = true;
            }
            if (maxHigh)
            {
                over_tm = true;
                str = getString(R.string.record_hi);
                if (valueKind == 3)
                    valueKind = 1;
            }
            else if (maxLow)
            {
                over_tm = true;
                str = getString(R.string.record_lo);
                if (valueKind == 3)
                    valueKind = 1;
            }
            else if (value > 0)
            {// 有值
                // Positive values outside 19.99 to 45.01, compared as passed in before unit
                // formatting, show a literal Lo or Hi. For example, 46.0 gives Hi with the unit
                // hidden, and 36.8 is formatted in the current unit.
                if (value <= 19.99)
                {
                    str = "Lo";
                    over_tm = true;
                }
                else if (value >= 45.01)
                {
                    str = "Hi";
                    over_tm = true;
                }
                else
                {
                    str =
                        MedicalRecordUtils.getTemperatureValue(value, mIsCelcius ? TemperatureUnit.Celsius
                            : TemperatureUnit.Fahrenheit, getResources(), true);
                }
                
                if (valueKind == 3)
                    valueKind = 0;
            }
            mTvRecord.setText(str);
        }
        else
        {
            // Outside measuring mode a value is shown only for a view-line selection; with none,
            // the header reads no_value and the battery icon is hidden.
            if (mSelVO != null)
            {
                valueKind = 2;
                
                if (maxHigh)
                {
                    over_tm = true;
                    str = getString(R.string.record_hi);
                }
                else if (maxLow)
                {
                    over_tm = true;
                    str = getString(R.string.record_lo);
                }
                else
                {
                    str =
                        MedicalRecordUtils.getTemperatureValue(value, mIsCelcius ? TemperatureUnit.Celsius
                            : TemperatureUnit.Fahrenheit, getResources(), true);
                }
                
                mTvRecord.setText(str);
            }
            else
            {
                isEmptySelVo = true;
                mTvRecord.setText(R.string.no_value);
                mIvBattery.setVisibility(View.INVISIBLE);
            }
        }
        
        Locale locale = getResources().getConfiguration().locale;
        if (date != null)
        {
            mTvDate.setText(DateUtils.getDateString(parentActivity, locale, date, false, false));
            mTvTime.setText(DateUtils.getTimeString(parentActivity, date));
            mTvDate.setVisibility(View.VISIBLE);
            mTvTime.setVisibility(View.VISIBLE);
        }
        else
        {
            mTvDate.setVisibility(View.INVISIBLE);
            mTvTime.setVisibility(View.INVISIBLE);
        }
        
        // With no selection outside measuring mode, date, time, unit and warning are all blanked.
        // Otherwise the unit is shown unless the value was out of range.
        if (isEmptySelVo)
        {
            if (!mIsMeasure)
            {
                mTvDate.setText("");
                mTvTime.setText("");
                mTvUnit.setVisibility(View.INVISIBLE);
                mIvWarning.setVisibility(View.INVISIBLE);
            }
        }
        else
        {
            if (over_tm)
            {
                mTvUnit.setVisibility(View.INVISIBLE);
            }
            else
            {
                mTvUnit.setVisibility(View.VISIBLE);
            }
        }
        
        // The range check runs only for positive values while measuring. Example with targets of
        // 36.0 and 37.5: 38.2 turned valueKind 0 earlier, then becomes 1, shows the warning and
        // uses the over colour; 36.8 stays 0 and hides the warning.
        if (mIsMeasure)
        {
            if (value > 0)
            {// 量測中
                if (over_tm)
                {
                    mTvUnit.setVisibility(View.INVISIBLE);
                }
                else
                {
                    mTvUnit.setVisibility(View.VISIBLE);
                }
                
                // 體溫正常範圍下限
                float tmTargetLow =
                    Float.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(parentActivity,
                        "TM_TARGET_LOW", PreferenceDefaultValue.TM_TARGET_LOW).toString());
                // 體溫正常範圍上限
                float tmTargetHigh =
                    Float.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(parentActivity,
                        "TM_TARGET_HIGH", PreferenceDefaultValue.TM_TARGET_HIGH).toString());
                
                // The targets come from preferences as strings with PreferenceDefaultValue
                // defaults and must parse as floats.
                if (value < tmTargetLow || value > tmTargetHigh)
                {
                    mIvWarning.setVisibility(View.VISIBLE);
                    if (valueKind == 3 || valueKind == 0)
                        valueKind = 1;
                }
                else
                {
                    mIvWarning.setVisibility(View.INVISIBLE);
                    if (valueKind == 3)
                        valueKind = 0;
                }
            }
        }
        else
        {
            mIvWarning.setVisibility(View.INVISIBLE);
        }
        
        int color_res_id = R.color.record_sel_color;
        
        if (valueKind == 0)
        {
            color_res_id = R.color.record_color;
        }
        else if (valueKind == 1)
        {
            color_res_id = R.color.record_over_color;
        }
        // 攝氏數值文字部份
        mTvRecord.setTextColor(getResources().getColor(color_res_id));
        mTvUnit.setTextColor(getResources().getColor(color_res_id));
    }
    
    /**
     * 開始量測狀態，並於 1 分鐘後收起快速閱讀
     */
    public void addMeasureRecord()
    {
        // Enters measurement mode once, and only after records are loaded. After a minute, a fast
        // view still tagged "1" is switched to "2" and slid out. The Handler needs a Looper on the
        // calling thread.
        if (!mIsMeasure && mRecords != null)
        {
            // The fast view is not opened here; addRightViewRecord opens it when the first reading
            // arrives.
            mIsMeasure = true;
            
            // 1分鐘後收起快速閱讀
            Handler h = new Handler();
            h.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (mIbBar != null)
                    {
                        if (mRlFastView.getTag().equals("1"))
                        {// 顯示再隱藏,才會取幾次值
                            mRlFastView.setTag("2");
                            showRecordViewAnim(0);
                        }
                    }
                }
            }, DateUtils.MINUTE_IN_MILLIS);
        }
    }
    
    /**
     * 結束量測狀態並清除快速閱讀的量測資料
     */
    public void removeMeasureRecord()
    {
        // The measuring state, both static dates and the fast view's readings are cleared only if
        // measuring was on. The tag is remapped in every case.
        if (mIsMeasure)
        {
            mIsMeasure = false;
            mPrevMeasureDate = null;
            mMeasureStartDate = null;
            mRightChartView.clearMeasureRecords();
        }
        // 在量測結束後決定快速閱讀是否顯示
        if (mRlFastView.getTag().equals("2"))
        {// 自動開啟,自動關閉
            mRlFastView.setTag("0");
        }
        else if (mRlFastView.getTag().equals("3"))
        {
            mRlFastView.setTag("1");
        }
        // Tag "1" here selects the slide-out branch of showRecordViewAnim, which ends with the tag
        // "0" and the view gone.
        if (mRlFastView.getTag().equals("1"))
        {
            mRightChartView.updateYAxis(mTmChart.getYAxisMin(), mTmChart.getYAxisMax());
            showRecordViewAnim(0);
        }
    }
    
    /**
     * The first call allocates every list. Later calls clear them in place so the chart, which
     * holds these objects, sees the new data.
     */
    private void setMeasureRecords()
    {
        if (mMeasureRecords == null)
        {
            mMeasureRecords = new ArrayList<Float>();
            
            mDates = new ArrayList<Date>();
            mMeasurePoints = new ArrayList<PointF>();
            mIsImportedRecords = new ArrayList<Boolean>();
            mRecords = new ArrayList<TMTrendChartVO>();
            mNotes = new ArrayList<MedicalRecordNoteVO>();
        }
        else
        {
            mMeasureRecords.clear();
            
            mDates.clear();
            mMeasurePoints.clear();
            mIsImportedRecords.clear();
            mRecords.clear();
            mNotes.clear();
        }
        
        // mRecords is passed as the result, so the note filter inside can read it after the
        // records are added.
        findTrendChartDataSource(mRecords, mNotes);
        
        // preInit hands the refreshed lists to the chart only if the chart has already been laid
        // out.
        preInit();
    }
    
    /**
     * 從資料庫重取溫度、記事資料,以便檢視
     * 
     */
    private void findTrendChartDataSource(List<TMTrendChartVO> result, List<MedicalRecordNoteVO> resultNotes)
    {
        List<TMTrendChartVO> trendChartRecords;
        List<TMRecordVO> tmRecordVOs;
        List<MedicalRecordNoteVO> noteVOs;
        List<MedicalRecordNoteVO> tmpNoteVOs;
        Calendar currentCal, prevCal;
        MedicalRecordNoteVO noteVO;
        int i, diff;
        // Both queries take null bounds and the current demo flag; the grouping below depends on
        // the order the service returns.
        boolean isDemo =
            Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(this.getActivity(),
                "DEMO_MODE", Boolean.FALSE).toString());
        
        tmRecordVOs = mAnalysisService.findTemperatureRecords(null, null, isDemo);// 紀錄
        noteVOs = mAnalysisService.findNotes(null, null, isDemo);// 記事
        trendChartRecords = new ArrayList<TMTrendChartVO>();
        tmpNoteVOs = new ArrayList<MedicalRecordNoteVO>();
        
        // Without records, both result lists stay empty, including the notes, because tmpNoteVOs
        // is always empty.
        if (tmRecordVOs.size() > 0)
        {// 有紀錄才跑 把未超過12hr的記錄存在一起
            Date dateVo, dateVo2;
            TMRecordVO vo, vo2;
            TMTrendChartVO trendChartVo, trendChartVo2;
            
            vo = tmRecordVOs.get(0);
            dateVo = vo.getMeasureDate();
            trendChartVo = new TMTrendChartVO();
            trendChartVo.setTMRecordVO(vo);
            trendChartRecords.add(trendChartVo);
            
            // Every later record is compared with the first record's time, not with its neighbour.
            // The loop stops at the first record more than 12 hours away, so records after that
            // point are dropped even if a later one falls back inside the window.
            for (i = 1; i < tmRecordVOs.size(); i++)
            {
                vo2 = tmRecordVOs.get(i);
                dateVo2 = vo2.getMeasureDate();
                
                prevCal = Calendar.getInstance();
                currentCal = Calendar.getInstance();
                
                // Seconds are set to 0 on the first time and 1 on the other before the hour
                // difference is taken; the absolute value is then truncated to an int hour count.
                prevCal.setTimeInMillis(dateVo.getTime());
                currentCal.setTime(dateVo2);
                prevCal.set(Calendar.SECOND, 0);
                currentCal.set(Calendar.SECOND, 1);
                
                diff = (int)Math.abs(DateUtils.calculateDifferenceHours(prevCal.getTime(), currentCal.getTime()));
                
                if (diff > 12)
                {
                    break;
                }
                else
                {
                    trendChartVo2 = new TMTrendChartVO();
                    trendChartVo2.setTMRecordVO(vo2);
                    trendChartRecords.add(trendChartVo2);
                }
            }
            // Records must be added before the note loop, because the two-argument window test
            // returns false while mRecords is empty.
            result.addAll(trendChartRecords);
            
            // The first record's time is the anchor; notes up to 12 hours before it are kept, with
            // the same test used later for notes added at run time.
            long endMillis = trendChartRecords.get(0).getTMRecordVO().getMeasureDate().getTime();
            
            for (i = 0; i < noteVOs.size(); i++)
            {
                noteVO = noteVOs.get(i);
                
                boolean flag = canAddNoteByRecordStartTime(noteVO.getMeasureDateTime(), endMillis);
                if (flag)
                {
                    resultNotes.add(noteVO);
                }
            }
        }
        else
        {
            result.addAll(trendChartRecords);
            resultNotes.addAll(tmpNoteVOs);
        }
    }
    
    private void showRecordViewAnim(int delay)
    {
        // The Handler posts to the calling thread's Looper, so callers must be on a thread that
        // has one; here that is the UI thread.
        Handler h = new Handler();
        h.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (mRlFastView.getTag().equals("0") || mRlFastView.getTag().equals("3"))
                {
                    // The fast view and the bar button slide together by the fast view's width.
                    // Going in runs from -width to 0 with alpha 0 to 1, and going out runs the
                    // reverse. Only the fast view's animation end changes the tag.
                    mRlFastView.startAnimation(getHorizontalSlideAnimation(mRlFastView, 0, 1, -mRlFastView.getWidth(),
                        0, 500, 0));
                    mIbBar.startAnimation(getHorizontalSlideAnimation(mIbBar, 0, 1, -mRlFastView.getWidth(), 0, 500, 0));
                }
                else if (mRlFastView.getTag().equals("1") || mRlFastView.getTag().equals("2"))
                {
                    mRlFastView.startAnimation(getHorizontalSlideAnimation(mRlFastView, 1, 0, 0, -mRlFastView.getWidth(),
                        500, 0));
                    mIbBar.startAnimation(getHorizontalSlideAnimation(mIbBar, 1, 0, 0, -mRlFastView.getWidth(), 500, 0));
                }
            }
        }, delay);
    }
    
    /**
     * Builds a horizontal slide, adding a fade only when the two alphas differ, with an
     * accelerating interpolator. The end listener updates state only when the animated view is the
     * fast view.
     */
    private AnimationSet getHorizontalSlideAnimation(final View view, float fromAlpha, float toAlpha,
        int fromXPosition, int toXPosition, int duration, int startOffset)
    {
        TranslateAnimation translateAnimation = new TranslateAnimation(fromXPosition, toXPosition, 0, 0);
        
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(translateAnimation);
        
        if (fromAlpha != toAlpha)
        {
            AlphaAnimation alphaAnimation = new AlphaAnimation(fromAlpha, toAlpha);
            set.addAnimation(alphaAnimation);
        }
        
        set.setInterpolator(new AccelerateInterpolator());
        set.setStartOffset(startOffset);
        set.setDuration(duration);
        set.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
            }
            
            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }
            
            @Override
            public void onAnimationEnd(Animation animation)
            {
                // The bar button gets the same animation, but its id does not match, so only the
                // fast view's end changes tag and visibility.
                if (view.getId() == mRlFastView.getId())
                {
                    if (view.getTag().equals("1"))
                    {
                        view.setTag("0");
                        view.setVisibility(View.GONE);
                        
                        // Ending a slide-out from "1" is also the point where permissions still in
                        // state 1 are requested, as long as no settings dialog is open, and GPS as
                        // well when mSupportBPS is false.
                        if (settingDialog == null && needRequestPermission == 1)
                        {
                            needRequestPermission = 2;
                            MainActivity activity = (MainActivity)getActivity();
                            if (activity != null)
                            {
                                activity.requestPermissions();
                                if (!MainActivity.mSupportBPS)
                                    activity.requestGPS();
                            }
                        }
                    }
                    else if (view.getTag().equals("0"))
                    {
                        view.setTag("1");
                        view.setVisibility(View.VISIBLE);
                    }
                    else if (view.getTag().equals("3"))
                    {
                        view.setVisibility(View.VISIBLE);
                    }
                    else if (view.getTag().equals("2"))
                    {
                        view.setVisibility(View.GONE);
                    }
                }
            }
        });
        return set;
    }
    
    /**
     * Hands mRoute to CreateRecordHandler, which reloads the record and note lists on the main
     * thread, where the chart reads them, and then does the UI work.
     */
    private class CreateRecordThread extends Thread
    {
        private Context mContext;
        private int mRoute;
        
        public CreateRecordThread(Context context, int route)
        {
            mContext = context;
            mRoute = route;
        }
        
        /**
         * The message is the only work done on this thread. The static flag is true only while the
         * message is being posted, and handleMessage runs later on the handler's thread.
         */
        public void run()
        {
            if (!sCreateRecordThreadStarted)
            {
                sCreateRecordThreadStarted = true;
                
                mCreateRecordHandler.sendEmptyMessage(mRoute);
                sCreateRecordThreadStarted = false;
            }
        }
    }
    
    /**
     * Created in startCreateRecord, so it runs on that caller's Looper, which must exist.
     */
    private class CreateRecordHandler extends Handler
    {
        private Context mContext;
        
        public CreateRecordHandler(Context context)
        {
            mContext = context;
        }
        
        public void handleMessage(Message msg)
        {
            if (msg == null || mContext == null)
                return;
            
            // Clearing both references allows the next startCreateRecord; the lists are then
            // rebuilt before any route-specific work.
            mCreateRecordThread = null;
            mCreateRecordHandler = null;
            setMeasureRecords();
            // Route 1 finishes with onInitialized. Any other route only reloads the lists.
            switch (msg.what)
            {
                case 1:
                {
                    // 載入完成，初始化畫面
                    mTMChartListener.onInitialized();
                    break;
                }
            }
        }
    }
    
    /**
     * The handler is assigned before start() is called, because run reads mCreateRecordHandler as
     * soon as the thread starts.
     */
    private void startCreateRecord(int route)
    {
        if (!sCreateRecordThreadStarted)
        {
            mCreateRecordThread = new CreateRecordThread(getActivity(), route);
            mCreateRecordHandler = new CreateRecordHandler(getActivity());
            mCreateRecordThread.start();
        }
    }
    
    /**
     * Acts only while the static flag is set and the thread is still alive; it interrupts the
     * thread and clears the reference.
     */
    private void stopCreateRecord()
    {
        if (sCreateRecordThreadStarted)
        {
            if (mCreateRecordThread != null && mCreateRecordThread.isAlive())
            {
                mCreateRecordThread.interrupt();
                mCreateRecordThread = null;
            }
        }
    }
    
    /**
     * Decodes the picked photo at a reduced size, stores it as Base64 through SettingService and
     * shared preferences, and keeps the bitmap for the handler to display.
     */
    private class DecodeImageThread extends Thread
    {
        private String path;
        private Bitmap bmp;
        
        public DecodeImageThread(String path)
        {
            this.path = path;
        }
        
        public Bitmap getBmp()
        {
            return bmp;
        }
        
        /**
         * Starts from a third of each side and keeps doubling the sample size while both thirds
         * stay above the request. Example: 3000 wide by 2000 high with 256 requested gives thirds
         * 1000 and 666, which step to 2 and then 4, and stop because 666/4 is 166; the result is
         * 4.
         */
        public int calculateInSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
        {
            final int height = options.outHeight;
            final int width = options.outWidth;
            
            int inSampleSize = 1;
            
            if (height > reqHeight || width > reqWidth)
            {
                
                // 以長寬的三分之一計算
                final int halfHeight = height / 3;
                final int halfWidth = width / 3;
                
                // Calculate the largest inSampleSize value that is a power of 2 and keeps both
                // height and width larger than the requested height and width.
                while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth)
                {
                    inSampleSize *= 2;
                }
            }
            
            return inSampleSize;
        }
        
        /**
         * The first decode only fills in the image size. The second decodes at the reduced size in
         * RGB_565. The Looper runs what is left for this thread after the work, then ends it.
         */
        public void run()
        {
            // The thread prepares its own Looper, while both messages go to the handler created on
            // the caller's thread, which shows and hides the loading dialog there.
            Looper.prepare();
            mDecodeImageHandler.sendEmptyMessage(MESSAGE_DECODE_START);
            
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, this pass only fills outWidth and outHeight for
            // calculateInSize.
            bmp = BitmapFactory.decodeFile(path, options);
            // Targets 256 by 256; a sample size of 4 decodes a quarter of each side.
            options.inSampleSize = calculateInSize(options, 256, 256);
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inDither = true;
            bmp = BitmapFactory.decodeFile(path, options);
            
            // A failed decode saves nothing; the handler still receives FINISH, so the loading
            // dialog is always dismissed.
            if (bmp != null)
            {
                byte[] bytes = GuiUtils.BitmapToBytes(bmp);
                String base64 = Base64.encodeToString(bytes, Base64.DEFAULT);
                
                HashMap<String, Object> tmpMap = new HashMap<String, Object>();
                tmpMap.put("USER_PHOTO", base64);
                // The Base64 photo is written to the settings store, to shared preferences and
                // then copied to preferences by the service; onCreateView reads the shared
                // preferences copy.
                mSettingService.updateSettingConfig(tmpMap);
                SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "USER_PHOTO",
                    base64);
                mSettingService.updateSettingConfigToPreference(getActivity());
            }
            
            mDecodeImageHandler.sendEmptyMessage(MESSAGE_DECODE_FINISH);
            Looper.myLooper().quitSafely();
            Looper.loop();
        }
    }
    
    private class DecodeImageHandler extends Handler
    {
        private MainActivity activity;
        
        /**
         * Built in startDecodeImage from onActivityResult, so it belongs to that thread's Looper
         * and caches the activity for the dialogs.
         */
        public DecodeImageHandler()
        {
            activity = (MainActivity)getActivity();
        }
        
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MESSAGE_DECODE_START:
                {
                    activity.showLoadingDialog();
                    break;
                }
                case MESSAGE_DECODE_FINISH:
                {
                    // The thread has finished decoding when FINISH arrives, so getBmp returns the
                    // final bitmap or null.
                    Bitmap bmp = mDecodeImageThread.getBmp();
                    
                    if (bmp != null)
                    {
                        mIvPhoto.setImageBitmap(bmp);
                    }
                    
                    mDecodeImageHandler = null;
                    mDecodeImageThread = null;
                    
                    activity.dismissLoadingDialog();
                    break;
                }
            }
        }
    }
    
    /**
     * A second pick while a decode is running is ignored. The handler is created before the thread
     * so run can send MESSAGE_DECODE_START at once.
     */
    private void startDecodeImage(String path)
    {
        if (mDecodeImageThread == null)
        {
            mDecodeImageHandler = new DecodeImageHandler();
            mDecodeImageThread = new DecodeImageThread(path);
            mDecodeImageThread.start();
        }
    }
}
