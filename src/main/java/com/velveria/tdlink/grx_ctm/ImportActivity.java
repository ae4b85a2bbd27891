/*
 * Runs the meter import screen: onCreate either sends the user straight back to MainActivity when
 * launched by the import or alert service, or shows an ImportFragment built from intent extras.
 * onStart reads the same extras and binds to MonitorMeterConnectionService. When that binding
 * connects, startImportProcess hands the values to the fragment's startImport, provided the
 * service has a meter connection. onImportFinished clears ImportMeterRecordService's static state,
 * unbinds and returns to MainActivity with the last state. Because onStop unbinds, each start/stop
 * cycle binds again and can start the import again.
 */
package com.velveria.tdlink.grx_ctm;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;

import com.velveria.interfaces.OnImportListener;
import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.tdlink.grx_ctm.fragment.ImportFragment;

public class ImportActivity extends FragmentActivity implements OnImportListener {

    /**
     * Filled from intent extras in onStart, and in onCreate when a new fragment is made; later
     * passed to startImport and to MainActivity.
     */
    private boolean mBLEMode;
    /**
     * True from the bind request until unbind or disconnect, not only while a service is
     * connected; getMeterConnection and startImportProcess check it.
     */
    private boolean mBound = false;
    private MonitorMeterConnectionService mMonitorMeterConnectionService;
    private boolean mStartByListenMode;
    private String mMACAddress;
    private boolean mIsKNV;

    private static final String TAG = "ImportActivity";
    /**
     * Set by onImportStarted and cleared by onImportFinished; static so other classes can read it
     * without an instance.
     */
    public static boolean sStartImport;
    /**
     * True between onResume and onStop (or a new onCreate).
     */
    public static boolean sOnResume;

    @Override
    public AndroidBluetoothConnection getMeterConnection() {
        // Callers get null whenever the activity is not bound.
        AndroidBluetoothConnection meterConnection = null;
        if (mBound) {
            meterConnection = mMonitorMeterConnectionService.getMeterConnection();
        }
        return meterConnection;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sOnResume = false;
        // Both notifications are cleared on every creation, including the early-return launches
        // from the services.
        cancelNotification(this);
        cancelAlertNotification(this);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            boolean isStartByImportervice = bundle.getBoolean("START_BY_IMPORT_SERVICE", false);
            if (isStartByImportervice){
                // state 16: the import service reports the import as finished
                if (bundle.getInt("STATE", 0) == 16){
                    // No layout is set on this path; the activity finishes at once and redirects
                    // to MainActivity.
                    onImportFinished();
                    return;
                }

            }
            boolean isStartByAlertService = bundle.getBoolean("START_BY_ALERT_SERVICE", false);
            if (isStartByAlertService){
                onAlertFinished();
                return;
            }
        }
            setContentView(R.layout.fragment_stack);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The fixed tag lets a recreated activity reattach its existing fragment instead of adding
        // a second one; startImportProcess finds it by the same tag.
        Fragment frag = getSupportFragmentManager().findFragmentByTag("FRAGMENT_IMPORT_DIALOG");
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (frag == null) {
            boolean bluetoothStackFail = getIntent().getExtras().getBoolean("BLUETOOTH_STACK_FAIL");
            mMACAddress = getIntent().getExtras().getString("METER_MAC_ADDRESS");
            mStartByListenMode = getIntent().getExtras().getBoolean("START_IMPORT_BY_LISTEN_MODE");
            mBLEMode = getIntent().getExtras().getBoolean("BLE_MODE");
            mIsKNV = getIntent().getExtras().getBoolean("IS_KNV");
            Fragment newFragment = ImportFragment.newInstance(mMACAddress, mStartByListenMode, mBLEMode, bluetoothStackFail, mIsKNV);
            ft.add(R.id.fragment_stack, newFragment, "FRAGMENT_IMPORT_DIALOG");
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        } else {
            ft.attach(frag);
        }
        ft.commit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onImportFinished() {
        sStartImport = false;
        // Read before the reset so MainActivity still receives it as IMPORT_LAST_STATE; the reset
        // leaves 0 and an empty message for the next import.
        int lastState = ImportMeterRecordService.sLastState;
        ImportMeterRecordService.sLastState = 0;
        ImportMeterRecordService.sLastMessage = "";
        unbindService();
        cancelNotification(this);
        Intent i = new Intent(this, MainActivity.class);
        // CLEAR_TOP brings an existing MainActivity forward and removes activities above it.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("BACK_FROM_IMPORT_ACTIVITY", true);
        i.putExtra("IMPORT_LAST_STATE", lastState);
        // On the STATE 16 path from onCreate these fields have not been read yet, so both extras
        // go out as false.
        i.putExtra("START_IMPORT_BY_LISTEN_MODE", mStartByListenMode);
        i.putExtra("BLE_MODE", mBLEMode);
        startActivity(i);
        finish();
    }

    public void onAlertFinished() {
        cancelAlertNotification(this);

        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("BACK_FROM_ALERT", true);
        startActivity(i);
        finish();
    }

    @Override
    public void onImportStarted() {
        sStartImport = true;
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
    }

    @Override
    public void onShowAlertDialog() {
        // Lets the screen turn off while the alert dialog is shown.
        clearKeepScreenOnFlag();
    }

    @Override
    public void onStop() {
        super.onStop();
        sOnResume = false;
        clearKeepScreenOnFlag();
        // Pairs with the bind in onStart.
        unbindService();
    }

    private ServiceConnection mMonitorMeterConnectionServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The cast works only because the service returns its in-process LocalBinder.
            MonitorMeterConnectionService.LocalBinder binder = (MonitorMeterConnectionService.LocalBinder) service;
            mMonitorMeterConnectionService = binder.getService();
            mBound = true;

            // Runs on every connection, so each bind from onStart can start the import.
            startImportProcess();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Called if the service dies unexpectedly; clearing the reference makes
            // getMeterConnection return null.
            mMonitorMeterConnectionService = null;
            mBound = false;
        }
    };

    private void bindService(){
        Intent intent = new Intent(this, MonitorMeterConnectionService.class);
        // BIND_AUTO_CREATE creates the service if it is not running.
        bindService(intent, mMonitorMeterConnectionServiceConnection, Context.BIND_AUTO_CREATE);
        mBound = true;
    }

    public static void cancelNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the notification posted with id 1387; cancelAlertNotification does the same for
        // id 1388.
        manager.cancel(1387);

    }

    public static void cancelAlertNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(1388);

    }

    private void clearKeepScreenOnFlag() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void startImportProcess() {
        // The import begins only if the service is connected, has a meter connection and the
        // fragment exists; otherwise nothing happens and nothing retries.
        if (mBound) {
            AndroidBluetoothConnection meterConnection = mMonitorMeterConnectionService.getMeterConnection();
            if (meterConnection != null) {
                Fragment frag = getSupportFragmentManager().findFragmentByTag("FRAGMENT_IMPORT_DIALOG");
                if (frag != null) {
                    ((ImportFragment) frag).startImport(mMACAddress, mStartByListenMode, mBLEMode, mIsKNV);
                }
            }
        }
    }

    /**
     * mBound turns true when the bind is asked, so a bind whose connection has not arrived yet is
     * undone too, and then never connects.
     */
    private void unbindService() {
        if (mBound) {
            unbindService(mMonitorMeterConnectionServiceConnection);
            mBound = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        sOnResume = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Bundle bundle = getIntent().getExtras();
        // Without extras no bind is made, so no import is started.
        if (bundle != null) {
            mMACAddress = getIntent().getExtras().getString("METER_MAC_ADDRESS");
            mStartByListenMode = getIntent().getExtras().getBoolean("START_IMPORT_BY_LISTEN_MODE");
            mBLEMode = getIntent().getExtras().getBoolean("BLE_MODE");
            mIsKNV = getIntent().getExtras().getBoolean("IS_KNV");
            bindService();
        }
    }

}
