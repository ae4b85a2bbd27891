/*
 * Runs the Bluetooth LE meter pairing screen. Paired meters live in shared preferences under
 * indexed address and name keys, which getPairedValue reads and getPairedDeviceCount counts.
 * addMeter appends at the first free index, removeMeter shifts later entries down, and both end in
 * onPairedListChanged, which tells the activity's meter connection service and redraws. Scan
 * results arrive on a Bluetooth callback, are posted to the UI thread and gathered in
 * mFoundMeters, and refreshLists rebuilds both lists from that map and from preferences. The scan
 * stops on pause and on dismiss.
 */
package com.velveria.tdlink.grx_ctm.preference;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velveria.tdlink.grx_ctm.MainActivity;
import com.velveria.tdlink.grx_ctm.R;
import com.velveria.tdlink.grx_ctm.constant.PreferenceKey;
import com.velveria.tdlink.grx_ctm.fragment.FullScreenDialogFragmentBase;
import com.velveria.tdlink.grx_ctm.fragment.HelpDialogFragment;
import com.velveria.tdlink.grx_ctm.fragment.SettingFragment;
import com.velveria.tdlink.grx_ctm.util.SharePreferencesUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The meter pairing screen: lists the paired meters, searches for meters over Bluetooth LE, adds
 * and removes them. Paired meters are kept as BLE_PAIRED_METER_ADDR_i / BLE_PAIRED_METER_NAME_i
 * with consecutive i from 0. Listen mode pauses while the screen is shown.
 */
public class MeterPreferenceDialog extends FullScreenDialogFragmentBase {

    /**
     * Upper bound on stored meters. Counting and adding both stop at 10, so indexes run from 0 to
     * 9.
     */
    private static final int MAX_PAIRED_METER = 10;

    /**
     * Static, so it is shared by every instance. It is true only from onResume until the next
     * onPause or onDismiss.
     */
    public static boolean sOnResume = false;

    private SettingFragment mParent;
    /**
     * Set only through newInstance. It decides whether onStart starts the search and whether
     * dismissing reports back to the parent's parent.
     */
    private boolean mUserOpened;
    /**
     * True while startLeScan has accepted the callback. It drives the button text and the progress
     * view, and it lets the callback drop results that arrive after a stop.
     */
    private boolean mScanning = false;
    /**
     * Lets afterOnStart start the search at most once per instance. The search button can still
     * start later scans.
     */
    private boolean mStarted = false;

    private LinearLayout mPairedLayout;
    private LinearLayout mFoundLayout;
    private Button mBtnSearch;
    private View mPbSearch;

    /**
     * Maps address to display name for meters seen in the current scan. LinkedHashMap keeps them
     * in the order found, and keying by address drops repeats from the same meter.
     */
    private Map<String, String> mFoundMeters = new LinkedHashMap<String, String>();

    /**
     * userOpened: opened from the meter button, so the search starts with the dialog; otherwise it
     * waits until the help over it closes and calls afterOnStart.
     */
    public static MeterPreferenceDialog newInstance(SettingFragment parent, boolean userOpened) {
        MeterPreferenceDialog f = new MeterPreferenceDialog();
        f.mParent = parent;
        f.mUserOpened = userOpened;
        return f;
    }

    /**
     * Counts the consecutive non-empty BLE_PAIRED_METER_ADDR_ keys from 0.
     */
    public static int getPairedDeviceCount(Context context) {
        int i;
        // Stops at the first empty index. With addresses stored at 0, 1 and 3 the count is 2 and
        // index 3 is never seen, which is why removeMeter keeps indexes dense.
        for (i = 0; i < MAX_PAIRED_METER; i++) {
            if (TextUtils.isEmpty(getPairedValue(context, PreferenceKey.BLE_PAIRED_METER_ADDR_, i))) {
                break;
            }
        }
        return i;
    }

    private static String getPairedValue(Context context, String prefix, int i) {
        String key = prefix + i;
        // A missing key reads as an empty string, which getPairedDeviceCount treats as the end of
        // the list.
        if (!SharePreferencesUtils.checkSharedPreferencesKey(context, key)) {
            return "";
        }
        // toString turns whatever type was stored into text. addMeter writes addresses and names
        // as strings.
        return SharePreferencesUtils.getValueFromSharedPreferences(context, key, "").toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.Theme_FullScreenDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setting_meter, container, false);

        mPairedLayout = (LinearLayout) view.findViewById(R.id.meter_background);
        mFoundLayout = (LinearLayout) view.findViewById(R.id.lv_background);
        mBtnSearch = (Button) view.findViewById(R.id.btn_search);
        mPbSearch = view.findViewById(R.id.pb_search);

        view.findViewById(R.id.btn_back).setOnClickListener(mOnClickListener);
        view.findViewById(R.id.btn_help).setOnClickListener(mOnClickListener);
        mBtnSearch.setOnClickListener(mOnClickListener);

        // The dialog or its window can be absent, so the animation is set only when both exist.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().getAttributes().windowAnimations = R.style.SettingDialogAnimation;
        }

        // Fills the paired list straight away. mScanning is still false here, so the button shows
        // the search text.
        refreshLists();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // When the user did not open the screen, nothing starts here, and afterOnStart has to be
        // called by someone else later.
        if (mUserOpened) {
            afterOnStart();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        sOnResume = true;
        // Listen mode is paused on each resume but restarted only in onDismiss, not in onPause.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).pauseListenMode();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        sOnResume = false;
        // Stopping here keeps the scan callback from running while the screen is not in the
        // foreground.
        stopScan();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        sOnResume = false;
        // Repeating the stop after onPause is fine, because stopScan calls stopLeScan only while
        // mScanning is true.
        stopScan();
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).switchToListenMode();
        }
        // Opened by itself over the settings of the first start: those close with it.
        if (!mUserOpened && mParent != null && mParent.isAdded() && mParent.mParent != null
                && getPairedDeviceCount(getActivity()) > 0) {
            // Runs only when at least one meter is paired. Closing with none leaves the parent's
            // parent untouched.
            mParent.mParent.meterDlgFinished();
        }
    }

    /**
     * Starts the search once, when Bluetooth is on and, from API 23, location may be used;
     * otherwise the search waits for requestedPermission or the search button.
     */
    public void afterOnStart() {
        // isAdded guards against a late call, such as a permission result, arriving after the
        // fragment is detached.
        if (mStarted || !isAdded()) {
            return;
        }
        // From API 23, missing permissions trigger a request and a return with mStarted still
        // false, so the next call through requestedPermission tries again.
        if (Build.VERSION.SDK_INT >= 23 && getActivity() instanceof MainActivity
                && !((MainActivity) getActivity()).checkPermissions()) {
            ((MainActivity) getActivity()).requestPermissions();
            return;
        }
        // mStarted is set before startScan. If Bluetooth is off, startScan returns at once and
        // this method will not try again, so only the search button can start a scan after that.
        mStarted = true;
        startScan();
    }

    public void requestedPermission() {
        afterOnStart();
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_back:
                    dismiss();
                    break;
                case R.id.btn_help:
                    // Shown through the child fragment manager, so the help dialog belongs to this
                    // fragment.
                    HelpDialogFragment.newInstance(R.layout.help_data)
                            .show(getChildFragmentManager(), "FRAGMENT_HELP_DIALOG");
                    break;
                case R.id.btn_search:
                    // The one button toggles. It stops a running scan or starts a new one, and a
                    // new scan clears earlier results.
                    if (mScanning) {
                        stopScan();
                    } else {
                        startScan();
                    }
                    break;
            }
        }
    };

    private void startScan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Does nothing when a scan is already running, when the device has no adapter, or when
        // Bluetooth is off. The button then keeps its search text.
        if (mScanning || adapter == null || !adapter.isEnabled()) {
            return;
        }
        mFoundMeters.clear();
        // mScanning takes startLeScan's result, so a refused start leaves the screen idle.
        mScanning = adapter.startLeScan(mLeScanCallback);
        refreshLists();
    }

    private void stopScan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // stopLeScan is called only for a scan this screen started. mScanning is cleared in every
        // case.
        if (mScanning && adapter != null) {
            adapter.stopLeScan(mLeScanCallback);
        }
        mScanning = false;
        // The views may not exist yet, or the fragment may be gone, when this runs from onPause or
        // onDismiss, so the redraw is skipped then.
        if (mBtnSearch != null && isAdded()) {
            refreshLists();
        }
    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Results arrive off the UI thread. After detach there is no activity to post to, so
            // the result is dropped.
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Devices that report no name are listed under the sample_meter_name string.
                    String name = device.getName() != null ? device.getName() : getString(R.string.sample_meter_name);
                    // Checked again on the UI thread because the scan may have stopped between the
                    // callback and this run. Repeated advertisements from one address add nothing.
                    if (mScanning && !mFoundMeters.containsKey(device.getAddress())) {
                        mFoundMeters.put(device.getAddress(), name);
                        refreshLists();
                    }
                }
            });
        }
    };

    /**
     * Stores the meter at the next free index.
     */
    private void addMeter(String address, String name) {
        // The count is the first free index, so with meters at 0 and 1 the new meter goes to 2.
        int count = getPairedDeviceCount(getActivity());
        // At 10 stored meters the tap is ignored, and nothing is written.
        if (count >= MAX_PAIRED_METER) {
            return;
        }
        SharePreferencesUtils.setValueToSharedPreferences(getActivity(), PreferenceKey.BLE_PAIRED_METER_ADDR_ + count, address);
        SharePreferencesUtils.setValueToSharedPreferences(getActivity(), PreferenceKey.BLE_PAIRED_METER_NAME_ + count, name);
        onPairedListChanged();
    }

    /**
     * Removes the meter at index and moves the later ones down, so the indexes stay consecutive.
     */
    private void removeMeter(int index) {
        Context context = getActivity();
        int count = getPairedDeviceCount(context);
        // With count 3 and index 0, entry 1 moves to 0 and entry 2 moves to 1, then index 2 is
        // cleared below, leaving 0 and 1.
        for (int i = index; i < count - 1; i++) {
            SharePreferencesUtils.setValueToSharedPreferences(context, PreferenceKey.BLE_PAIRED_METER_ADDR_ + i,
                    getPairedValue(context, PreferenceKey.BLE_PAIRED_METER_ADDR_, i + 1));
            SharePreferencesUtils.setValueToSharedPreferences(context, PreferenceKey.BLE_PAIRED_METER_NAME_ + i,
                    getPairedValue(context, PreferenceKey.BLE_PAIRED_METER_NAME_, i + 1));
        }
        // Passing null makes setValueToSharedPreferences remove the key, so the old last index
        // reads as empty and the count drops by one.
        SharePreferencesUtils.setValueToSharedPreferences(context, PreferenceKey.BLE_PAIRED_METER_ADDR_ + (count - 1), null);
        SharePreferencesUtils.setValueToSharedPreferences(context, PreferenceKey.BLE_PAIRED_METER_NAME_ + (count - 1), null);
        onPairedListChanged();
    }

    /**
     * The connection reads its list of meters only at setup, so it is told of every change.
     */
    private void onPairedListChanged() {
        if (getActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity) getActivity();
            // The service is told only when it exists and has a connection. The lists are redrawn
            // either way.
            if (activity.mMonitorMeterConnectionService != null
                    && activity.mMonitorMeterConnectionService.getMeterConnection() != null) {
                activity.mMonitorMeterConnectionService.updatePairedList();
            }
        }
        refreshLists();
    }

    private void refreshLists() {
        Context context = getActivity();
        LayoutInflater inflater = LayoutInflater.from(context);

        // Both lists are rebuilt from scratch. Each row captures its index or entry when it is
        // built, so after any change a rebuild keeps delete buttons pointing at the right index.
        mPairedLayout.removeAllViews();
        int count = getPairedDeviceCount(context);
        for (int i = 0; i < count; i++) {
            final int index = i;
            String address = getPairedValue(context, PreferenceKey.BLE_PAIRED_METER_ADDR_, i);
            // Removing paired addresses from the found map keeps a meter out of both lists at
            // once. A meter added from the results leaves them on this redraw.
            mFoundMeters.remove(address);

            View row = inflater.inflate(R.layout.listview_content_delete, mPairedLayout, false);
            ((TextView) row.findViewById(R.id.tv_content)).setText(
                    getPairedValue(context, PreferenceKey.BLE_PAIRED_METER_NAME_, i) + "\n" + address);
            row.findViewById(R.id.btn_del).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeMeter(index);
                }
            });
            mPairedLayout.addView(row);
        }

        mFoundLayout.removeAllViews();
        // Tapping a found row pairs that meter. It then disappears from this list because the next
        // refreshLists removes paired addresses.
        for (final Map.Entry<String, String> meter : mFoundMeters.entrySet()) {
            View row = inflater.inflate(R.layout.listview_content_search, mFoundLayout, false);
            ((TextView) row.findViewById(R.id.tv_content)).setText(meter.getValue() + "\n" + meter.getKey());
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addMeter(meter.getKey(), meter.getValue());
                }
            });
            mFoundLayout.addView(row);
        }

        mBtnSearch.setText(mScanning ? R.string.meter_stop : R.string.meter_search);
        mPbSearch.setVisibility(mScanning ? View.VISIBLE : View.INVISIBLE);
    }
}
