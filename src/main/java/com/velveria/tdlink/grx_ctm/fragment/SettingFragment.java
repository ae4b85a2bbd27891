package com.velveria.tdlink.grx_ctm.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velveria.interfaces.CustomAlertOnClickListener;
import com.velveria.interfaces.OnSettingFragmentListener;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.meter.util.MeterManager;
import com.velveria.tdlink.grx_ctm.ImportActivity;
import com.velveria.tdlink.grx_ctm.MainActivity;
import com.velveria.tdlink.grx_ctm.ProcessDemo;
import com.velveria.tdlink.grx_ctm.R;
import com.velveria.tdlink.grx_ctm.UploadActivity;
import com.velveria.tdlink.grx_ctm.constant.PreferenceDefaultValue;
import com.velveria.tdlink.grx_ctm.constant.TDLinkEnum;
import com.velveria.tdlink.grx_ctm.model.TeleHealthSystemUrl;
import com.velveria.tdlink.grx_ctm.preference.MeterPreferenceDialog;
import com.velveria.tdlink.grx_ctm.service.SettingService;
import com.velveria.tdlink.grx_ctm.util.DbHelper;
import com.velveria.tdlink.grx_ctm.util.GuiUtils;
import com.velveria.tdlink.grx_ctm.util.InternetUtils;
import com.velveria.tdlink.grx_ctm.util.MathUtils;
import com.velveria.tdlink.grx_ctm.util.MedicalRecordUtils;
import com.velveria.tdlink.grx_ctm.util.SharePreferencesUtils;
import com.velveria.tdlink.grx_ctm.util.ShareUtils;
import com.velveria.tdlink.grx_ctm.widget.Switch;
import com.velveria.tdlink.grx_ctm.widget.actionsheet.TMWheelButton;
import com.velveria.tdlink.grx_ctm.widget.edittext.AEditText;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All state lives in instance fields, so the click handlers, the save paths and the exit prompt
 * share one working map and one backup snapshot.
 */
public class SettingFragment extends FullScreenDialogFragmentBase
{
    /**
     * Receives onResult(this) when the dialog is closed from the exit path; set only by
     * newInstance.
     */
    private OnSettingFragmentListener mHandler;

    private boolean mClickedTMWheelButton;
    /**
     * True while the save-and-leave prompt is open; each of its three buttons clears it, and so
     * does onStop when it dismisses the prompt.
     */
    public boolean mAfterShowAlertDialogFlag;

    /**
     * Host activity cast in onCreateView; it stays null until then, and the meter clear and
     * factory-reset handlers use it.
     */
    private MainActivity activity;

    // DB
    private DbHelper mDbHelper;
    private SQLiteDatabase mDb;

    // UI Component
    private ImageButton mIbExit;
    private Button mBtnMeter;
    private Button mBtnUpload;
    private Button mBtnVoice;
    private TextView mTvTmUnit;
    private TextView mTvCopyright;
    /**
     * Runs when the keyboard is closed with back on the URL field, copying the typed text into the
     * working map.
     */
    private AEditText.AEditTextListener mTeleHealthAEditTextListener = new AEditText.AEditTextListener()
    {
        @Override
        public void onImeBack(AEditText ctrl, String text)
        {
            // Dropping focusability leaves the field uneditable until the et_url click handler
            // grants focus again.
            ctrl.setFocusable(false);
            ctrl.setFocusableInTouchMode(false);

            // update site name
            String siteName = ctrl.getText().toString();
            // Upload also takes the field's text, whether or not the keyboard was closed here.
            map.put("TELEHEALTH_URL", siteName);

            // mark the URL as entered by the user
            map.put("IS_CUSTOM_TELEHEALTH_URL", "1");
        }
    };
    private RelativeLayout mRlResetBG;
    private RelativeLayout mRlUploadBG;
    private Button mIbReset;
    private Button mIbLog;
    private Button mBtnClearMeter;
    private Button mBtnFMode;
    private Button mBtnExport;
    private Button mIbDemo;
    private RelativeLayout mRlMeter;
    private RadioGroup mRgUnit;
    private RadioGroup mRgAlert;
    private TMWheelButton mWbTmMin;
    private TMWheelButton mWbTmMax;
    private AEditText mUploadUrl;
    private Switch mDemoSW;
    private Switch mSwClear;

    /**
     * Filled once per view creation; updateTimeWhenUrlChanged looks up the saved URL in this list
     * to find a site name.
     */
    List<TeleHealthSystemUrl> mTeleHealthSystemUrls;

    /**
     * Opens the database and reads the demo flag; mIsDemo must be read before SettingService is
     * built because the service is created with it, and before initValue, which copies it into the
     * map.
     */
    private void setInstance()
    {
        mDbHelper = DbHelper.getDbHelper(getActivity());
        mDb = mDbHelper.openDb();
        // The stored value is parsed through its string form, so only a form of "true" gives true.
        mIsDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "DEMO_MODE", false).toString());
        mSettingService = SettingService.newInstance(mDb, mIsDemo);
    }

    /**
     * Binds every widget by layout id; this must run before setListeners and initValue, which both
     * dereference these fields.
     */
    private void findViews(View v)
    {
        mIbExit = (ImageButton) v.findViewById(R.id.ib_exit);
        mRgUnit = (RadioGroup) v.findViewById(R.id.rg_unit);
        mWbTmMin = (TMWheelButton) v.findViewById(R.id.wb_tm_min);
        mWbTmMax = (TMWheelButton) v.findViewById(R.id.wb_tm_max);
        mTvTmUnit = (TextView) v.findViewById(R.id.tv_unit);
        mRgAlert = (RadioGroup) v.findViewById(R.id.rg_alert);
        mBtnExport = (Button) v.findViewById(R.id.btn_csv);
        mRlMeter = (RelativeLayout) v.findViewById(R.id.rl_pair_title);
        mBtnMeter = (Button) v.findViewById(R.id.btn_meter);
        mTvCopyright = (TextView) v.findViewById(R.id.tv_copyright);
        mRlResetBG = (RelativeLayout) v.findViewById(R.id.demo_background);
        mIbReset = (Button) v.findViewById(R.id.btn_reset);
        mIbLog = (Button) v.findViewById(R.id.btn_log);
        mBtnClearMeter = (Button) v.findViewById(R.id.btn_clear_meter);
        mBtnFMode = (Button) v.findViewById(R.id.btn_fmode);
        mIbDemo = (Button) v.findViewById(R.id.btn_demo);
        mRlUploadBG = (RelativeLayout) v.findViewById(R.id.rl_upload);
        mUploadUrl = (AEditText) v.findViewById(R.id.et_url);
        mBtnUpload = (Button) v.findViewById(R.id.btn_upload);
        mDemoSW = (Switch) v.findViewById(R.id.sw_demo);
        mSwClear = (Switch) v.findViewById(R.id.sw_clear);
        mBtnVoice = (Button) v.findViewById(R.id.btn_voice);
    }

    /**
     * Listeners are attached before initValue, so the radio checks made there fire the unit and
     * alert listeners when they change the selection.
     */
    private void setListeners()
    {
        mIbExit.setOnClickListener(mOnClickListener);
        mWbTmMin.setOnResultListener(mTmResultListener);
        mWbTmMax.setOnResultListener(mTmResultListener);
        mRgUnit.setOnCheckedChangeListener(mRgUnitOnCheckedChangeListener);
        mRgAlert.setOnCheckedChangeListener(mRgAlertOnCheckedChangeListener);
        mIbReset.setOnClickListener(mOnClickListener);
        mIbLog.setOnClickListener(mOnClickListener);
        mBtnClearMeter.setOnClickListener(mOnClickListener);
        mBtnFMode.setOnClickListener(mOnClickListener);
        mTvCopyright.setOnClickListener(mOnClickListener);
        mUploadUrl.setOnClickListener(mOnClickListener);
        mUploadUrl.setOnEditTextImeBackListener(mTeleHealthAEditTextListener);
        mBtnExport.setOnClickListener(mOnClickListener);
        mBtnMeter.setOnClickListener(mOnClickListener);

        // The upload button has its own listener; the other clickable views share one dispatcher
        // keyed on view id.
        mBtnUpload.setOnClickListener(mUploadOnClickListener);

        mBtnVoice.setOnClickListener(mOnClickListener);
    }

    /**
     * Loads every setting into the working map as text, with booleans as "1" or "0", and sets the
     * widgets to match.
     */
    private void initValue()
    {
        // SharedPreferences
        String teleHealthUrl = SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "TELEHEALTH_URL", "").toString();
        String ringtoneUrl = SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "RINGTONE_URL", "").toString();
        boolean autoDelete = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "AUTO_DELETE", false).toString());

        // The map must exist before the radio checks below, because the change listeners they can
        // trigger read and write it.
        map = new HashMap<String, String>();
        map.put("DEMO_MODE", mIsDemo ? "1" : "0");
        map.put("AUTO_DELETE", autoDelete ? "1" : "0");
        map.put("RINGTONE_URL", ringtoneUrl);
        map.put("TELEHEALTH_URL", teleHealthUrl);
        // "0" means Celsius and "1" means Fahrenheit, the same codes the unit listener writes.
        map.put("PRESSURE_UNIT", String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "PRESSURE_UNIT", "0")));
        map.put("TM_TARGET_LOW", String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "TM_TARGET_LOW", PreferenceDefaultValue.TM_TARGET_LOW)));
        map.put("TM_TARGET_HIGH", String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "TM_TARGET_HIGH", PreferenceDefaultValue.TM_TARGET_HIGH)));
        map.put("TM_ALERT_MIN", String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "TM_ALERT_MIN", "0")));

        // AllCheckbox
        mDemoSW.setChecked(mIsDemo);
        mSwClear.setChecked(autoDelete);

        // 設定Radio Button
        boolean isTmF = map.get("PRESSURE_UNIT").equals("1");
        // When this check changes the selection, the unit listener also fills the min and max
        // buttons through initValueRange.
        mRgUnit.check(!isTmF ? R.id.rb_unit_c : R.id.rb_unit_f);

        // 設定Radio Button
        int alert_min_idx = Integer.valueOf(map.get("TM_ALERT_MIN"));
        switch (alert_min_idx)
        {
            case 0:
                mRgAlert.check(R.id.rb_alert_5min);
                break;
            case 1:
                mRgAlert.check(R.id.rb_alert_30min);
                break;
            case 2:
                mRgAlert.check(R.id.rb_alert_60min);
                break;
        }

        // 設定EditText
        if (!TextUtils.isEmpty(teleHealthUrl))
        {
            mUploadUrl.setText(teleHealthUrl);
        }

        // 設定鈴聲路徑
        if (!TextUtils.isEmpty(ringtoneUrl))
        {
            Uri uri = Uri.parse(ringtoneUrl);
            Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), uri);
            // A sound that no longer resolves shows no name.
            if (ringtone != null)
            {
                mBtnVoice.setText(ringtone.getTitle(getActivity()));
            }
        }
    }

    /**
     * Renders the target range on the two wheel buttons; the map always holds Celsius, so the
     * values are converted only for display when Fahrenheit is selected.
     */
    private void initValueRange(int checkedId)
    {
        float tmLow = Float.valueOf(map.get("TM_TARGET_LOW"));
        float tmHigh = Float.valueOf(map.get("TM_TARGET_HIGH"));

        if (checkedId == R.id.rb_unit_f)
        {
            tmLow = MedicalRecordUtils.convertCelciusToFahrenheit(tmLow);
            tmHigh = MedicalRecordUtils.convertCelciusToFahrenheit(tmHigh);
        }

        // Fahrenheit uses the "###" pattern with no decimals, and Celsius uses "#0.0" with one
        // decimal.
        mWbTmMin.setText(MathUtils.convertValueToString(tmLow, checkedId == R.id.rb_unit_f ? "###" : "#0.0"));
        mWbTmMax.setText(MathUtils.convertValueToString(tmHigh, checkedId == R.id.rb_unit_f ? "###" : "#0.0"));
    }

    // constructor
    public static SettingFragment newInstance(OnSettingFragmentListener handler, boolean clickedTMWheelButton, RecordFragment parent, boolean needShowHelp, boolean showHelpFlag)
    {
        SettingFragment f = new SettingFragment();
        f.mHandler = handler;
        f.mClickedTMWheelButton = clickedTMWheelButton;

        f.mParent = parent;
        f.needShowHelp = needShowHelp;
        f.showHelpFlag = showHelpFlag;

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.setting, container, false);

        setInstance();
        findViews(view);
        setListeners();

        // The list is read through the same service and database opened in setInstance.
        mTeleHealthSystemUrls = mSettingService.findForaCareTeleHealthServiceList(getActivity());

        // Making the dialog non-cancelable keeps back and outside touches from dismissing it
        // directly; back is routed through the key listener below.
        setCancelable(false);

        getDialog().setOnKeyListener(new Dialog.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                boolean consumed = false;

                // Only the release is acted on, so one press runs the exit path once.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() != KeyEvent.ACTION_DOWN)
                {
                    consumed = true;

                    // An open meter dialog is closed first; otherwise back acts like the exit
                    // button, including the save prompt.
                    if (meterDialog != null && meterDialog.isVisible())
                    {
                        meterDialog.dismiss ();
                    }
                    else {
                        mIbExit.performClick();
                    }
                }

                return consumed;
            }
        });

        mTvCopyright.setText(getCopyRightInformation());

        // (1)取得目前是否為Demo狀態
        // (2)取得目前是否自動清理量測資料
        // (3)取得目前的上傳Url
        initValue();

        // (1)紀錄目前狀態，於按下「確定」鍵後，作一次狀態比較確認是否需進行更新，若有差異則進行資料更新
        backupData();

        // Throws ClassCastException if the host is not MainActivity; help, meter clear and factory
        // reset all need this cast.
        activity = (MainActivity)getActivity();
        if (needShowHelp)
        {
            showHelpDialog(activity, showHelpFlag);
        }

        // disable meter pairing when BLE is not supported
        if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
        {
            mRlMeter.setEnabled(false);
            mBtnMeter.setEnabled(false);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Set here because the dialog window exists by this point; it gives the dialog its open
        // and close animation.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.SettingDialogAnimation;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        if (mClickedTMWheelButton)
        {
            mClickedTMWheelButton = false;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The reset prompt is dismissed and dropped whenever the fragment stops.
        if (resetAlertDialog != null && resetAlertDialog.isShowing())
        {
            resetAlertDialog.dismiss();
            resetAlertDialog = null;
        }

        // Each wheel button's picker is closed only while that button is shown on screen.
        if (mWbTmMin != null && mWbTmMin.isShown())
        {
            mWbTmMin.DismissDialog();
        }

        if (mWbTmMax != null && mWbTmMax.isShown())
        {
            mWbTmMax.DismissDialog();
        }

        // The save prompt is dismissed only when ImportActivity.sOnResume is set; its flag is
        // cleared so the dialog is not treated as still prompting.
        if (ImportActivity.sOnResume && alertDialog != null)
        {
            alertDialog.dismiss();
            alertDialog = null;
            mAfterShowAlertDialogFlag = false;
        }
    }

    //region UI Event
    private View.OnClickListener mUploadOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The URL is taken as typed, whether or not the keyboard was closed with back.
            map.put("TELEHEALTH_URL", mUploadUrl.getText().toString());

            // Reset the last upload time when the site has changed
            updateTimeWhenUrlChanged();

            // 先儲存
            saveValue();

            // 1. If connection is false : show no connection.
            // 2. If url is empty : show url is empty
            // 3. If url is not valid : show please check URL
            // 4. Pass all condition -> do upload action
            TDLinkEnum.UploadParamErrorCode mErrorCode = TDLinkEnum.UploadParamErrorCode.NoError;

            // Connectivity is checked first, so an offline device reports no internet even when
            // the URL is empty.
            if (!InternetUtils.isOnLine(getActivity()))
            {
                mErrorCode = TDLinkEnum.UploadParamErrorCode.NoInternet;
            }
            else
            {
                String url = map.get("TELEHEALTH_URL");

                // A URL of only spaces counts as empty; validation below uses the untrimmed text.
                if (TextUtils.isEmpty(url.trim()))
                {
                    mErrorCode = TDLinkEnum.UploadParamErrorCode.UnknownURL;
                }
                else if (!isValidURL(url))
                {
                    mErrorCode = TDLinkEnum.UploadParamErrorCode.InvalidURL;
                }
            }

            String message = "";

            switch (mErrorCode)
            {
                case UnknownURL:
                    message = getActivity().getString(R.string.upload_message_url_is_empty);
                    break;
                case InvalidURL:
                    message = getActivity().getString(R.string.upload_message_url_error);
                    break;
                case NoInternet:
                    message = getActivity().getString(R.string.connet_to_internet);
                    break;
            }

            // No message means every check passed and the error code stayed NoError.
            if (TextUtils.isEmpty(message))
            {
                Intent i = new Intent(getActivity(), UploadActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                getActivity().startActivity(i);
            }
            else{
                // The error box goes into this fragment's child manager so it shows over the
                // settings dialog.
                FragmentManager fm = getChildFragmentManager();

                DialogFragment dialogFragment = AlertDialogFragment.newInstance(message);
                String tag = "FRAGMENT_ALERT_DIALOG";
                dialogFragment.show(fm, tag);

                // Every failed check also clears the last upload time.
                SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "LAST_UPLOAD_TIME", 0L);
            }
        }
    };

    /**
     * Keeps the two wheel buttons in step and stores the chosen range in the map in Celsius.
     */
    private TMWheelButton.ResultListener mTmResultListener = new TMWheelButton.ResultListener()
    {
        @Override
        public void onUpdateCurrentValue(TMWheelButton ctrl)
        {
            float min = 0, max = 0;

            switch (ctrl.getId())
            {
                case R.id.wb_tm_min:
                case R.id.wb_tm_max:
                    // Both bounds are read whichever button was tapped, because the wheel edits
                    // the range as a pair.
                    min = (float)MathUtils.convertStringToValue(mWbTmMin.getText().toString());
                    max = (float)MathUtils.convertStringToValue(mWbTmMax.getText().toString());
                    break;
            }

            // An unparsed or non-positive bound skips seeding, so the wheel keeps its own values.
            if (min > 0 && max > 0)
            {
                ctrl.setCurrentValues(min, max, map.get("PRESSURE_UNIT").equals("1"));
            }
        }

        @Override
        public void onResult(TMWheelButton ctrl, float tmMinValue_C, float tmMaxValue_C, int tmMinValue_F, int tmMaxValue_F)
        {
            // A missing control or any non-positive value in either unit drops the result without
            // changing anything.
            if (ctrl == null || tmMinValue_C <= 0 || tmMaxValue_C <= 0 || tmMinValue_F <= 0 || tmMaxValue_F <= 0)
            {
                return;
            }

            // key
            String lowPreferenceKey = "", highPreferenceKey = "";
            String minStr = MathUtils.convertValueToString(tmMinValue_C, "#0.0");
            String maxStr = MathUtils.convertValueToString(tmMaxValue_C, "#0.0");

            // Display text follows the current radio selection: whole Fahrenheit numbers or
            // one-decimal Celsius.
            if (mRgUnit.getCheckedRadioButtonId() == R.id.rb_unit_f)
            {
                minStr = MathUtils.convertValueToString(tmMinValue_F, "###");
                maxStr = MathUtils.convertValueToString(tmMaxValue_F, "###");
            }

            switch (ctrl.getId())
            {
                case R.id.wb_tm_min:
                case R.id.wb_tm_max:
                    mWbTmMin.setText(minStr);
                    mWbTmMax.setText(maxStr);

                    lowPreferenceKey = "TM_TARGET_LOW";
                    highPreferenceKey = "TM_TARGET_HIGH";
                    break;
            }

            // The map always gets the Celsius floats as text, for example 36.5f becomes "36.5",
            // which initValueRange and saveValue expect.
            map.put(lowPreferenceKey, String.valueOf(tmMinValue_C));
            map.put(highPreferenceKey, String.valueOf(tmMaxValue_C));
        }
    };

    /**
     * Changing the unit changes only the stored unit code and the unit label; the Celsius targets
     * in the map stay the same and are only re-rendered.
     */
    private RadioGroup.OnCheckedChangeListener mRgUnitOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId)
        {
            switch (checkedId)
            {
                case R.id.rb_unit_c:
                    map.put("PRESSURE_UNIT", "0");     // "1" for fahrenheit
                    mTvTmUnit.setText(R.string.tm_unit);
                    break;
                case R.id.rb_unit_f:
                    map.put("PRESSURE_UNIT", "1");
                    mTvTmUnit.setText(R.string.tm_unit2);
                    break;
            }

            initValueRange(checkedId);
        }
    };

    /**
     * Stores the alert interval as the index 0, 1 or 2, the same values initValue reads back.
     */
    private RadioGroup.OnCheckedChangeListener mRgAlertOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId)
        {
            switch (checkedId)
            {
                case R.id.rb_alert_5min:
                    map.put("TM_ALERT_MIN", "0");
                    break;
                case R.id.rb_alert_30min:
                    map.put("TM_ALERT_MIN", "1");
                    break;
                case R.id.rb_alert_60min:
                    map.put("TM_ALERT_MIN", "2");
                    break;
            }
        }
    };

    /**
     * Handles every clickable view except the upload button by its view id.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            switch (view.getId())
            {
                case R.id.btn_meter:
                    ShowMeterDialog();
                    break;

                case R.id.btn_voice:
                    GuiUtils.getRingtone(getActivity());
                    break;

                case R.id.btn_csv:
                    // Needs a parent fragment, because the export uses the parent's child fragment
                    // manager.
                    ShareUtils.ExportToCSV(getActivity(), getParentFragment().getChildFragmentManager());
                    break;

                // toggles the hidden reset/upload sections
                case R.id.tv_copyright:
                    // Both hidden sections switch together; the reset section's visibility decides
                    // which way.
                    if (mRlResetBG.getVisibility() != View.VISIBLE)
                    {
                        mRlResetBG.setVisibility(View.VISIBLE);
                        mRlUploadBG.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        mRlResetBG.setVisibility(View.GONE);
                        mRlUploadBG.setVisibility(View.GONE);
                    }
                    break;

                case R.id.btn_reset:
                    // The reset prompt gets a No button that only dismisses.
                    showResetAlertDialog(view, getString(R.string.setting_reset), true);
                    break;

                case R.id.btn_log:
                    ShareUtils.ExportLog(getActivity (), getParentFragment().getChildFragmentManager());
                    break;

                case R.id.btn_clear_meter:
                {
                    // clear data from meter
                    boolean clear_state = false;
                    int from_count = 0, to_count = 0;

                    try
                    {
                        // Nothing is sent to the meter unless the activity reports a measuring
                        // connection; otherwise the result stays "failed".
                        if (activity.isMeasure())
                        {
                            // The record count is read before and after clearing; success needs
                            // the clear call to return true and the count afterwards to be 0,
                            // shown for example as "successful(12->0)".
                            from_count = MeterManager.getMeterCount(activity.mMonitorMeterConnectionService.getMeterConnection(), PCLinkLibraryEnum.User.CurrentUser);

                            if (MeterManager.clearMeterData(activity.mMonitorMeterConnectionService.getMeterConnection(), PCLinkLibraryEnum.User.CurrentUser))
                            {
                                to_count = MeterManager.getMeterCount(activity.mMonitorMeterConnectionService.getMeterConnection(), PCLinkLibraryEnum.User.CurrentUser);

                                if (to_count == 0)
                                {
                                    clear_state = true;
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {

                    }

                    GuiUtils.showConfirmDialog(activity, true, getString(R.string.setting_title), clear_state ? String.format("successful(%d->%d)", from_count, to_count) : "failed", new CustomAlertOnClickListener()
                    {
                        @Override
                        public void onClick(Dialog dialog, View view)
                        {
                            dialog.dismiss();
                        }
                    });
                }
                    break;

                case R.id.btn_fmode:
                {
                    // call factory reset
                    boolean fmode_state = false;

                    try
                    {
                        if (activity.isMeasure())
                        {
                            // The interval preference is forced to "5" and then read back and
                            // parsed as the interval passed to the factory reset.
                            SharePreferencesUtils.setValueToSharedPreferences(activity, "INTERVAL", "5");

                            int interval = Integer.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(activity, "INTERVAL", "5").toString());

                            if (MeterManager.factoryReset(activity.mMonitorMeterConnectionService.getMeterConnection(), interval))
                            {
                                fmode_state = true;
                            }
                        }
                    }
                    catch (Exception e)
                    {

                    }

                    GuiUtils.showConfirmDialog(activity, true, getString(R.string.setting_title), fmode_state ? "successful" : "failed", new CustomAlertOnClickListener()
                    {
                        @Override
                        public void onClick(Dialog dialog, View view)
                        {
                            dialog.dismiss();
                        }
                    });
                }
                    break;

                case R.id.et_url:
                    // Once focused, the field handles taps itself; this branch only makes it
                    // focusable again after the back key removed focus.
                    if (!mUploadUrl.isFocused())
                    {
                        mUploadUrl.setFocusable(true);
                        mUploadUrl.setFocusableInTouchMode(true);
                        // After 200 ms a synthetic down and up touch at the field's origin makes
                        // it take focus as if tapped.
                        new Handler().postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                mUploadUrl.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                                mUploadUrl.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                            }
                        }, 200);
                    }
                    break;

                case R.id.ib_exit:
                    // isModify also copies both switches into the map and sets the change flags,
                    // so it must run before any save or close.
                    if (isModify())
                    {
                        showAlertDialog(getString(R.string.saveandleave));
                    }
                    else
                    {
                        // Nothing changed, so the listener is told right away, with no prompt.
                        afterShowAlertDialog(R.string.no);
                    }
                    break;
            }
        }
    };

    //endregion

    //region Value Manager

    private SettingService mSettingService;
    /**
     * The most recent meter dialog, whether opened by the button or by the help flow; the back key
     * and requestedPermission act on it.
     */
    private MeterPreferenceDialog meterDialog;
    private DialogFragment helpDialog;
    private boolean needShowHelp;
    private boolean showHelpFlag;
    public RecordFragment mParent;

    /**
     * Working copy of every setting as text, changed by the listeners and written out by
     * saveValue.
     */
    private HashMap<String, String> map;
    /**
     * Snapshot of eight keys taken after load and after each save or discard; isModify compares
     * the map against it.
     */
    private HashMap<String, String> backupMap;
    private boolean mIsDemo;

    /**
     * Copies the eight persisted keys from the map, or clears the snapshot when there is no map.
     */
    private void backupData()
    {
        if (map != null)
        {
            backupMap = new HashMap<String, String>();
            backupMap.put("DEMO_MODE", map.get("DEMO_MODE"));
            backupMap.put("AUTO_DELETE", map.get("AUTO_DELETE"));
            backupMap.put("TELEHEALTH_URL", map.get("TELEHEALTH_URL"));
            backupMap.put("RINGTONE_URL", map.get("RINGTONE_URL"));
            backupMap.put("PRESSURE_UNIT", map.get("PRESSURE_UNIT"));
            backupMap.put("TM_ALERT_MIN", map.get("TM_ALERT_MIN"));
            backupMap.put("TM_TARGET_HIGH", map.get("TM_TARGET_HIGH"));
            backupMap.put("TM_TARGET_LOW", map.get("TM_TARGET_LOW"));
        }
        else
        {
            backupMap = null;
        }
    }

    /**
     * Set by isModify when the demo switch or the unit differs from the snapshot, and by the reset
     * prompt's Yes.
     */
    public boolean modifyDemoMode;
    public boolean modifyUnit;

    /**
     * Has side effects: it copies the demo and auto-delete switches into map and mIsDemo. Every
     * key is compared, so modifyDemoMode and modifyUnit are set whatever else changed. The flags
     * are never cleared here; only the "No" button resets them.
     */
    public boolean isModify()
    {
        boolean modified = false;
        // A null map counts as modified only when a snapshot exists.
        if (map != null)
        {
            // (1)從UI取得demo mode狀態
            mIsDemo = mDemoSW.isChecked();
            map.put("DEMO_MODE", mDemoSW.isChecked() ? "1" : "0");
            if (!backupMap.get("DEMO_MODE").equals(map.get("DEMO_MODE")))
            {
                modifyDemoMode = true;
                modified = true;
            }

            map.put("AUTO_DELETE", mSwClear.isChecked() ? "1" : "0");
            if (!backupMap.get("AUTO_DELETE").equals(map.get("AUTO_DELETE")))
            {
                modified = true;
            }

            // Values are compared as text, so the same number written differently, such as "37"
            // and "37.0", counts as a change.
            if (!backupMap.get("TELEHEALTH_URL").equals(map.get("TELEHEALTH_URL")))
            {
                modified = true;
            }

            if (!backupMap.get("RINGTONE_URL").equals(map.get("RINGTONE_URL")))
            {
                modified = true;
            }

            if (!backupMap.get("PRESSURE_UNIT").equals(map.get("PRESSURE_UNIT")))
            {
                modifyUnit = true;
                modified = true;
            }

            if (!backupMap.get("TM_ALERT_MIN").equals(map.get("TM_ALERT_MIN")))
            {
                modified = true;
            }

            if (!backupMap.get("TM_TARGET_HIGH").equals(map.get("TM_TARGET_HIGH")))
            {
                modified = true;
            }

            if (!backupMap.get("TM_TARGET_LOW").equals(map.get("TM_TARGET_LOW")))
            {
                modified = true;
            }
        }
        else
        {
            if (backupMap != null)
            {
                return true;
            }
        }

        return modified;
    }

    /**
     * Set by saveValue when either target changed numerically; nothing in this class clears it.
     */
    public boolean mChangedTarget;

    /**
     * Writes the map out in three steps: typed preferences, a refreshed snapshot, then the
     * database through the service.
     */
    private void saveValue()
    {
        // The comparison with the snapshot has to happen before backupData below overwrites the
        // snapshot with the new values.
        Float current_low = Float.valueOf(map.get("TM_TARGET_LOW"));
        Float current_high = Float.valueOf(map.get("TM_TARGET_HIGH"));
        Float prev_low = Float.valueOf(backupMap.get("TM_TARGET_LOW"));
        Float prev_high = Float.valueOf(backupMap.get("TM_TARGET_HIGH"));
        // Float.equals compares the parsed numbers, so "37" and "37.0" both become 37.0f and count
        // as unchanged here.
        if (!current_low.equals(prev_low) || !current_high.equals(prev_high)) {
            mChangedTarget = true;
        }
        // save value into SharePreference
        SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "AUTO_DELETE", map.get("AUTO_DELETE").equals("1") ? true : false);
        SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "DEMO_MODE", map.get("DEMO_MODE").toString().equals("1") ? true : false);
        SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "TELEHEALTH_URL", map.get("TELEHEALTH_URL"));
        SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "RINGTONE_URL", map.get("RINGTONE_URL"));
        SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "PRESSURE_UNIT", map.get("PRESSURE_UNIT"));
        SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "TM_ALERT_MIN", map.get("TM_ALERT_MIN"));
        SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "TM_TARGET_HIGH", Float.valueOf(map.get("TM_TARGET_HIGH")));
        SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "TM_TARGET_LOW", Float.valueOf(map.get("TM_TARGET_LOW")));

        // refresh the backup with the saved values
        backupData();

        // update into database
        HashMap<String, String> tmpMap = new HashMap<String, String>();
        // Six settings go to the database as text; the demo and auto-delete flags go only to
        // preferences.
        tmpMap.put("TELEHEALTH_URL", map.get("TELEHEALTH_URL").toString());
        tmpMap.put("RINGTONE_URL", map.get("RINGTONE_URL").toString());
        tmpMap.put("PRESSURE_UNIT", map.get("PRESSURE_UNIT").toString());
        tmpMap.put("TM_ALERT_MIN", map.get("TM_ALERT_MIN").toString());
        tmpMap.put("TM_TARGET_HIGH", map.get("TM_TARGET_HIGH").toString());
        tmpMap.put("TM_TARGET_LOW", map.get("TM_TARGET_LOW").toString());
        mSettingService.updateSettingConfig(tmpMap);

        // The two targets are passed to the service a second time as Float values in a separate
        // map.
        HashMap<String, Float> tmpMap2 = new HashMap<String, Float>();
        tmpMap2.put("TM_TARGET_HIGH", Float.valueOf(map.get("TM_TARGET_HIGH")));
        tmpMap2.put("TM_TARGET_LOW", Float.valueOf(map.get("TM_TARGET_LOW")));
        mSettingService.updateSettingConfig(tmpMap2);
    }

    /**
     * Opens the meter dialog in this fragment's child manager and keeps it as the current one for
     * the back key and permission callbacks.
     */
    private void ShowMeterDialog()
    {
        meterDialog = MeterPreferenceDialog.newInstance(this, true);

        meterDialog.show(getChildFragmentManager(), "FRAGMENT_SETTING_METER");
    }

    //endregion

    public static boolean needShowHelpDialog(MainActivity activity, boolean force_open)
    {
        boolean defaultResult = false;
        boolean confirmed = force_open ? false : MeterPreferenceDialog.getPairedDeviceCount(activity) > 0;
        return confirmed ? defaultResult : true;
    }

    /**
     * When help is needed, it records that help was shown, opens the meter dialog unless forced,
     * and stacks the help dialog over it in the activity's manager.
     */
    public void showHelpDialog(MainActivity activity, boolean force_open)
    {
        if (needShowHelpDialog(activity, force_open))
        {
            SharePreferencesUtils.setValueToSharedPreferences(activity, "HELP_DIALOG_CONFIRMED", true);

            // When forced, no meter dialog is created here. The help finish callback uses whatever
            // meterDialog is current when help closes, if any.
            if (!force_open)
            {
                meterDialog = MeterPreferenceDialog.newInstance(this, false);
                meterDialog.show(activity.getSupportFragmentManager(), "FRAGMENT_SETTING_METER");
            }

            // When help closes, the current meter dialog, if any, continues its start-up through
            // afterOnStart.
            helpDialog = HelpDialogFragment.newInstance(new HelpDialogFragment.onFinishListener()
            {
                @Override
                public void onFinished()
                {
                    if (meterDialog != null)
                    {
                        meterDialog.afterOnStart();
                    }
                }
            },
                    R.layout.help_data);
            helpDialog.show(activity.getSupportFragmentManager(), "FRAGMENT_HELP_DIALOG");
        }
    }

    /**
     * Forwards a permission result to the current meter dialog; it does nothing if none has been
     * opened.
     */
    public void requestedPermission()
    {
        if (meterDialog != null)
        {
            meterDialog.requestedPermission();
        }
    }

    // 取得版權資訊
    private String getCopyRightInformation()
    {
        Locale locale = getActivity().getResources().getConfiguration().locale;
        Calendar calendar = Calendar.getInstance();
        String year = String.valueOf(calendar.get(Calendar.YEAR));
        String text = String.format(getActivity().getString(R.string.copyright), year, getCurrentVersionName(), getCurrentVersionCode());
        CharSequence styledText = Html.fromHtml(text);

        return styledText.toString();
    }

    // 取得App版本
    public String getCurrentVersionName()
    {
        PackageManager packageManager = getActivity().getPackageManager();
        String packageName = getActivity().getPackageName();
        String version = "";

        try
        {
            PackageInfo info = packageManager.getPackageInfo(packageName, 0);
            version = info.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {

        }

        return version;
    }

    // 取得App版本
    public int getCurrentVersionCode()
    {
        PackageManager packageManager = getActivity().getPackageManager();
        String packageName = getActivity().getPackageName();
        int version = -1;

        try
        {
            PackageInfo info = packageManager.getPackageInfo(packageName, 0);
            version = info.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {

        }

        return version;
    }

    /**
     * Resets LAST_UPLOAD_TIME to 0 unless the edit text matches the previously saved value and that
     * value is the URL of a list entry. URLs are compared ignoring case. If no entry matches, the
     * name stays empty and the time is reset. It writes only when the stored time is not already 0.
     */
    private void updateTimeWhenUrlChanged()
    {
        String lastUploadUrl = backupMap.get("TELEHEALTH_URL");
        String selUploadUrl = mUploadUrl.getText().toString();
        long lastUploadTime = Long.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "LAST_UPLOAD_TIME", 0L).toString());
        String lastUploadSiteName = "";

        for (TeleHealthSystemUrl teleHealthSystemUrl : mTeleHealthSystemUrls)
        {
            if (lastUploadUrl.equalsIgnoreCase(teleHealthSystemUrl.getUrl()))
            {
                lastUploadSiteName = teleHealthSystemUrl.getSiteName();
                break;
            }
        }

        // 沒有相同的就顯示0
        if (lastUploadSiteName.length() == 0 || !lastUploadUrl.equalsIgnoreCase(selUploadUrl))
        {
            if (lastUploadTime != 0L)
            {
                lastUploadTime = 0L;
                SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "LAST_UPLOAD_TIME", lastUploadTime);
            }
        }
    }

    /**
     * Only the button label and the map change here; the sound is saved with the other settings.
     */
    public void updateRingTonePath(Uri uri)
    {
        if (uri == null)
        {
            // A null URI clears the sound so that none is stored on the next save.
            mBtnVoice.setText("");
            map.put("RINGTONE_URL", "");
        }
        else
        {
            Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), uri);
            String name = ringtone.getTitle(getActivity());
            mBtnVoice.setText(name);
            map.put("RINGTONE_URL", uri.toString());
        }
    }

    //region Alert Dialog
    private AlertDialog alertDialog;

    /**
     * Static, with its message in the arguments Bundle, so the framework can rebuild it with the
     * same message.
     */
    public static class AlertDialogFragment extends DialogFragment
    {
        private String mMessage;

        public static AlertDialogFragment newInstance(String message)
        {
            AlertDialogFragment f = new AlertDialogFragment();

            Bundle args = new Bundle();
            // Stored with putSerializable, but getString reads it back because the stored object
            // is a String.
            args.putSerializable("MESSAGE", message);
            f.setArguments(args);

            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            mMessage = getArguments().getString("MESSAGE");
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.setting_upload)
                    .setMessage(mMessage)
                    .setPositiveButton(R.string.ok, null);

            return builder.create();
        }
    }

    /**
     * Save-and-leave prompt: Yes saves and closes, Cancel keeps the dialog open, and No closes
     * without writing.
     */
    private void showAlertDialog(String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.setting_title)
                .setMessage(message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Yes
                        // 儲存目前設定值
                        saveValue();

                        // The snapshot now matches the saved values before the listener is told.
                        backupData();

                        afterShowAlertDialog(R.string.yes);
                        mAfterShowAlertDialogFlag = false;
                    }
                });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // Cancel
                // 取消
                mAfterShowAlertDialogFlag = false;
            }
        });

        // No copies the unsaved map into the snapshot without writing it, clears both change flags
        // and closes.
        builder.setNeutralButton(R.string.no, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // No
                modifyDemoMode = false;
                modifyUnit = false;

                backupData();

                afterShowAlertDialog(R.string.no);
                mAfterShowAlertDialogFlag = false;
            }
        });

        // The flag is raised before showing, so onStop sees the prompt as open.
        mAfterShowAlertDialogFlag = true;
        alertDialog = builder.show();
    }

    private void afterShowAlertDialog(int clickedId)
    {
        // Every close path ends here; the listener gets the fragment whatever button id is passed.
        mHandler.onResult(this);
    }

    private AlertDialog resetAlertDialog;

    /**
     * Confirmation for the hidden reset button; the dialog is kept so onStop can dismiss it.
     */
    private void showResetAlertDialog(View view, String message, boolean showNoButton)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.confirm)
                .setMessage(message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Yes
                        if (view.getId() == mIbReset.getId())
                        {
                            SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "GROUP_ID", "");
                            SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "PATIENT_ID", "");

                            // reset demo
                            MainActivity activity = (MainActivity) getActivity();
                            ProcessDemo processDemo = activity.getProcessDemo();
                            processDemo.clearDemoData(getActivity());

                            modifyDemoMode = true;
                        }
                    }
                });

        if (showNoButton)
        {
            builder.setNeutralButton(R.string.no, null);
        }

        resetAlertDialog = builder.create();
        resetAlertDialog.show();
    }
    //endregion

    //region Upload

    //region 上傳判斷式
    // checking the URL format
    private boolean isValidURL(String siteName)
    {
        // Null or empty input is rejected before matching.
        if (siteName == null || siteName.length() == 0)
        {
            return false;
        }

        Pattern pattern = Patterns.WEB_URL;
        Matcher m = pattern.matcher(siteName);

        // matches() needs the whole text to be one web URL, not just to contain one.
        return m.matches();
    }
    //endregion
    //endregion

}
