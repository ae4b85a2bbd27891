/*
 * Watches in the background for a paired meter to connect over classic Bluetooth or BLE, then
 * opens the import screen. Start commands go to a private HandlerThread, which builds the single
 * AndroidBluetoothConnection when MainActivity is resumed; screen-on and Bluetooth-on broadcasts
 * also build it and put it into listen mode. Connection events from the library reach
 * MeterConnectionHandler. That handler either launches ImportActivity directly or, for BLE, starts
 * a short-lived looper thread that connects and waits for a success or failure message on
 * v4BringHandler. ACL disconnect broadcasts and LE disconnect callbacks tear the link down and
 * return it to listening.
 */
package com.velveria.tdlink.grx_ctm;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.velveria.pclinklibrary.android.bluetooth.util.BluetoothUtil;
import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.pclinklibrary.connection.util.ConnectionManager;
import com.velveria.pclinklibrary.exceptions.NotSupportBluetoothException;
import com.velveria.pclinklibrary.meter.record.WeightScaleRecord;
import com.velveria.tdlink.grx_ctm.constant.TDLinkEnum;
import com.velveria.tdlink.grx_ctm.preference.MeterPreferenceDialog;
import com.velveria.tdlink.grx_ctm.util.SharePreferencesUtils;
import com.velveria.tdlink.grx_ctm.util.ShareUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class MonitorMeterConnectionService extends Service {
	private static final String TAG = "MonitorMeterConnectionService";
	public static final int MESSAGE_START_MONITOR = 0;
	private final IBinder mBinder = new LocalBinder();
	/**
	 * Runs on the background HandlerThread's looper, so setupAndroidBluetoothConnection runs there
	 * for start commands but on the main thread when called from the broadcast receivers.
	 */
	private ServiceHandler mServiceHandler;
	private Looper mServiceLooper;
	private AndroidBluetoothConnection mMeterConnection;
	private BluetoothAdapter mLocalBluetoothAdapter;
	/**
	 * False when BluetoothUtil.getBluetoothAdapter threw NotSupportBluetoothException; the setup,
	 * listen and pause methods then do nothing.
	 */
	private boolean mSupportBT;
	private MeterConnectionHandler mMeterConnectionHandler;
	private BroadcastReceiver mBluetoothStateReceiver;
	private BroadcastReceiver mScreenStateReceiver;
	/**
	 * Both fields are non-null only while a BLE bring attempt is running; startV4BringThread sets
	 * them together, and v4BringHandler or an ACL disconnect clears them together.
	 */
	private v4BringHandler mV4BringHandler;
	private v4BringThread mV4BringThread;

	public static WeightScaleRecord mWSRecord;

	public AndroidBluetoothConnection getMeterConnection() {
		return mMeterConnection;
	}

	public class LocalBinder extends Binder {

		MonitorMeterConnectionService getService() {
			return MonitorMeterConnectionService.this;
		}
	}

	/**
	 * Holds the service weakly, so queued messages do not keep a destroyed service alive; a
	 * message arriving after the service is collected is dropped.
	 */
	@SuppressLint("HandlerLeak")
	private static final class ServiceHandler extends Handler {
		private final WeakReference<MonitorMeterConnectionService> mService;

		public ServiceHandler(Looper looper, MonitorMeterConnectionService service) {
			super(looper);
			mService = new WeakReference<MonitorMeterConnectionService>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			final MonitorMeterConnectionService service = mService.get();
			if (null != service) {

				switch (msg.what) {

					case MESSAGE_START_MONITOR:

						// The connection is built only while MainActivity reports itself resumed;
						// otherwise the start command does nothing until a screen-on or
						// Bluetooth-on broadcast.
						if (MainActivity.sOnResume) {
							service.setupAndroidBluetoothConnection();
						}

						break;
				}
			}

		}
	}

	/**
	 * These are the message codes for v4BringHandler; any of them ends the bring attempt, and only
	 * DEVICE_NORMAL opens the import screen.
	 */
	private static final int MESSAGE_STATE_FAIL = 3;
	private static final int MESSAGE_STATE_DEVICE_KNV = 1;
	private static final int MESSAGE_STATE_DEVICE_NORMAL = 2;

	/**
	 * Created in onCreate on the main thread without a looper argument, so library connection
	 * messages are handled on the main looper. Only what == 1, a state change, is acted on.
	 */
	@SuppressLint("HandlerLeak")
	private static class MeterConnectionHandler extends Handler {
		private final WeakReference<MonitorMeterConnectionService> mService;

		public MeterConnectionHandler(MonitorMeterConnectionService service) {
			mService = new WeakReference<MonitorMeterConnectionService>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			final MonitorMeterConnectionService service = mService.get();
			if (null != service) {
				switch (msg.what) {
					// connection state change
					case 1:
						Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
						// arg1 4 is a listen-mode connection and 5 the same after a Bluetooth
						// stack null exception, passed on as BLUETOOTH_STACK_FAIL; 6 starts the
						// BLE bring path.
						switch (msg.arg1) {
							case 4:
								service.writeLog("get connection by listen mode");
								service.bringAppToForeground(false);

								break;
							case 5:
								service.writeLog("get bluetooth stack null exception");
								service.bringAppToForeground(true);
								break;
							case 6:
								service.bringAppToForegroundV4(false);
								break;
						}
						break;
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {

		return mBinder;
	}

	@Override
	public void onCreate() {
		try {
			HandlerThread thread = new HandlerThread("MonitorMeterConnectionServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
			thread.start();
			mServiceLooper = thread.getLooper();
			mServiceHandler = new ServiceHandler(mServiceLooper, this);
			mMeterConnectionHandler = new MeterConnectionHandler(this);
			// If this throws NotSupportBluetoothException, the receiver registrations below are
			// skipped, but both handlers already exist, so onStartCommand still works.
			mLocalBluetoothAdapter = BluetoothUtil.getBluetoothAdapter();
			mSupportBT = true;
			mBluetoothStateReceiver = new BluetoothStateReceiver();
			IntentFilter filter = new IntentFilter();

			filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			registerReceiver(mBluetoothStateReceiver, filter);
			mScreenStateReceiver = new ScreenStateReceiver();
			filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			registerReceiver(mScreenStateReceiver, filter);
		} catch (NotSupportBluetoothException e) {
			mSupportBT = false;
			writeLog("not support bt");
		}
	}

	@Override
	public void onDestroy() {
		writeLog("service done");
		forcePauseListenMode();
		// Stops the background HandlerThread; start messages still queued there are discarded.
		mServiceLooper.quit();
		// receivers are not registered when bluetooth is not supported
		if (mBluetoothStateReceiver != null) {
			unregisterReceiver(mBluetoothStateReceiver);
		}
		if (mScreenStateReceiver != null) {
			unregisterReceiver(mScreenStateReceiver);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		writeLog("service starting");
		// Each start command is forwarded to the background thread; arg1 carries startId, but
		// handleMessage does not read it.
		Message msg = mServiceHandler.obtainMessage();
		msg.arg1 = startId;
		msg.what = MESSAGE_START_MONITOR;
		mServiceHandler.sendMessage(msg);

		// START_STICKY asks the system to restart the service after it is killed, which delivers a
		// new start command and so a new setup attempt.
		return START_STICKY;
	}

	public class BluetoothStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				String status = "";

				switch (state) {
					case BluetoothAdapter.STATE_OFF:
					case BluetoothAdapter.STATE_TURNING_OFF:
						status = "Turning Bluetooth off...";

						// Detaches the characteristic handler once per off cycle: this branch sets
						// the MainActivity flag and is skipped while that flag is already true.
						if (mLocalBluetoothAdapter != null) {
							if (!mLocalBluetoothAdapter.isEnabled() && !MainActivity.sCallFromManualImportEnabledBtRequest) {
								MainActivity.sCallFromManualImportEnabledBtRequest = true;

								if (mMeterConnection != null) {
									mMeterConnection.setCharacteristicChangedHandler(null);
								}
							}
						}
						break;
					case BluetoothAdapter.STATE_ON:
						status = "Bluetooth on";

						// When Bluetooth comes back on, the connection is rebuilt if needed and
						// listening resumes, but only while MainActivity is resumed.
						if (MainActivity.sOnResume) {
							setupAndroidBluetoothConnection();
							switchToListenMode();
						}
						break;
					case BluetoothAdapter.STATE_TURNING_ON:
						status = "Turning Bluetooth on...";
						break;
				}

				writeLog(status);
			} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				ShareUtils.addLog(getApplicationContext(), String.format("%s-%s", TAG, "ACTION_ACL_DISCONNECTED"));
				// Every ACL disconnect, for any device, abandons a running BLE bring attempt and
				// raises the alert status before the address check below.
				if (mV4BringThread != null) {
					mV4BringThread.quit();
					mV4BringThread = null;
					mV4BringHandler = null;
				}
				AlertService.mAlertStatus = TDLinkEnum.AlertKind.Immediately;

				if (mMeterConnection != null) {
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

					// Only a disconnect of the meter the connection currently holds, with no
					// import thread running, triggers the teardown.
					if (device.getAddress().equals(mMeterConnection.getConnectedDeviceAddress())) {
						if (!ImportMeterRecordService.sImportThreadStarted) {
							AlertService.mDisconnectEndTime = 0L;
							// Bound to the receiver's thread, so the teardown runs after onReceive
							// returns.
							Handler handler = new Handler();
							handler.post(new Runnable() {

								@Override
								public void run() {

									if (mMeterConnection != null) {
										if (mMeterConnection.isConnected()) {
											mMeterConnection.disconnect();

											if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                                                mMeterConnection.LeDisconnect();
											}
										}
									}

									// If Bluetooth is still on, the app either brings MainActivity
									// to the front when it is resumed, or goes back to listening
									// in the background.
									if (mLocalBluetoothAdapter.isEnabled()) {
										mMeterConnection.setCharacteristicChangedHandler(null);

										if (MainActivity.sOnResume) {
											if (mLocalBluetoothAdapter.isEnabled()) {
												Intent intent = new Intent(context, MainActivity.class);
												intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
												startActivity(intent);
											}
										} else {
											switchToListenMode();
										}
									}
								}
							});
						}
					}
				}
			}
		}
	}

	public class ScreenStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean isScreenOn = false;

			// Screen off only logs; screen on rebuilds the connection if needed and restarts
			// listening whether or not MainActivity is resumed.
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {

			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				setupAndroidBluetoothConnection();
				switchToListenMode();
				isScreenOn = true;
			}

			if (isScreenOn) {
				writeLog("screen on");
			} else {
				writeLog("screen off");
			}
		}
	}

	/**
	 * Unlike forcePauseListenMode, this disconnects only while the connection is in listen state,
	 * so an active meter link is left untouched.
	 */
	public void pauseListenMode() {
		if (mSupportBT) {
			if (mMeterConnection != null) {
				if (mLocalBluetoothAdapter.isEnabled()) {
					// 1: connection is in listen state
					if (mMeterConnection.getState() == 1) {
						mMeterConnection.disconnect();

						if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
							mMeterConnection.LeDisconnect();
						}

						writeLog("pause listen mode");
					}
				}
			}
		}
	}

	/**
	 * Disconnects in any state, including an active link; onDestroy uses it so nothing keeps
	 * listening after the service ends.
	 */
	public void forcePauseListenMode() {
		if (mSupportBT) {
			if (mMeterConnection != null) {
				if (mLocalBluetoothAdapter.isEnabled()) {
					mMeterConnection.disconnect();

					if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
						mMeterConnection.LeDisconnect();
					}

					writeLog("pause listen mode");
				}
			}
		}
	}

	/**
	 * Callbacks for the BLE side of the connection; they drive the bring attempt by posting
	 * results to mV4BringHandler.
	 */
	private AndroidBluetoothConnection.LeConnectedListener mLeConnectedListener = new AndroidBluetoothConnection.LeConnectedListener() {

		@SuppressLint("NewApi")
		@Override
		public void onDescriptorWrite_Complete(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		}

		@SuppressLint("NewApi")
		@Override
		public void onCharacteristicChanged_Notify(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// A notification from a named device marks the LE link connected and reports success,
			// which makes v4BringHandler open ImportActivity in BLE mode.
			if (gatt != null && gatt.getDevice() != null && gatt.getDevice().getName() != null) {
				mMeterConnection.LeConnected(gatt.getDevice());
				// An ACL disconnect may have dropped the bring handler since the link began.
				if (mV4BringHandler != null) {
					mV4BringHandler.sendEmptyMessage(MESSAGE_STATE_DEVICE_NORMAL);
				}

				if (AlertService.mDisconnectEndTime != -1L) {
					AlertService.mDisconnectEndTime = -2L;
				}
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			if (ImportMeterRecordService.sBound) {
			}
		}

		@Override
		public void onConnectionTimeout() {
			// A timeout is handled like a disconnect: the LE link is dropped and LE listening
			// resumes, unless an import thread is running, in which case its pending records are
			// cleared. Any bring attempt then ends with a failure.
			mMeterConnection.LeDisconnect();

			if (!ImportMeterRecordService.sImportThreadStarted) {
				mMeterConnection.LeListen();
			} else {
				ImportMeterRecordService.medicalRecords = null;
			}
			if (mV4BringHandler != null) {
				mV4BringHandler.sendEmptyMessage(MESSAGE_STATE_FAIL);
			}



			ShareUtils.addLog(getApplicationContext(), String.format("%s-%s", TAG, "onConnectionStateChange_Disconnect"));
		}

		@Override
		public void onConnectionStateChange_Disconnect(BluetoothGatt gatt, int status, int newState) {
			mMeterConnection.LeDisconnect();

			if (!ImportMeterRecordService.sImportThreadStarted) {
                mMeterConnection.LeListen();
			} else {
				ImportMeterRecordService.medicalRecords = null;
			}
			if (mV4BringHandler != null) {
				mV4BringHandler.sendEmptyMessage(MESSAGE_STATE_FAIL);
			}

			ShareUtils.addLog(getApplicationContext(), String.format("%s-%s", TAG, "onConnectionStateChange_Disconnect"));
		}
	};

	/**
	 * Builds the connection at most once; later calls from a start command, screen-on or
	 * Bluetooth-on do nothing while mMeterConnection is set. Library exceptions are swallowed, so
	 * if creation fails the field stays null and the next call tries again.
	 */
	public void setupAndroidBluetoothConnection() {
		if (mSupportBT) {
			if (mMeterConnection == null) {
				Log.i(TAG, "setupAndroidBluetoothConnection()");

				try {
					mMeterConnection = ConnectionManager.createAndroidBluetoothConnection(mMeterConnectionHandler);
					mMeterConnection.canScanV3KNV(false);
					mMeterConnection.setNotifyForOtherService(true);
					mMeterConnection.setLeConnectedListener(mLeConnectedListener);
					updatePairedList();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Collects stored BLE meter addresses from preference keys BLE_PAIRED_METER_ADDR_0 to _9,
	 * stopping at the first missing or empty key, and passes them on with their count. Example:
	 * keys 0 and 1 hold addresses and key 2 is absent, so the loop breaks with i = 2 and the map
	 * holds two entries; if all ten are set, the loop ends at i = 10.
	 */
	public void updatePairedList() {
		Map<String, String> addrs = new HashMap<>();
		int i = 0;

		for (i = 0; i < 10; i++) {
			String checkKey = "BLE_PAIRED_METER_ADDR_" + String.valueOf(i);

			if (SharePreferencesUtils.checkSharedPreferencesKey(getApplicationContext(), checkKey)) {
				String addr = SharePreferencesUtils.getValueFromSharedPreferences(getApplicationContext(), checkKey, "").toString();

				if (!TextUtils.isEmpty(addr)) {
					addrs.put(checkKey, addr);
				} else {
					break;
				}
			} else {
				break;
			}
		}

		// Requires the connection to exist; setupAndroidBluetoothConnection calls this right after
		// creating it.
		mMeterConnection.updatePairedList(addrs, i);
	}

	public void switchToListenMode() {
		// Skipped while the meter preference dialog is resumed. Listening starts only from the
		// idle state, so repeated calls during a listen or an active link do nothing.
		if (!MeterPreferenceDialog.sOnResume) {
			if (mSupportBT) {
				if (mMeterConnection != null) {
					if (mLocalBluetoothAdapter.isEnabled()) {
						// 0: connection is idle
						if (mMeterConnection.getState() == 0) {
							mMeterConnection.listen();

							if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
								mMeterConnection.LeListen();
							}

							writeLog("start monitor and listen bt connection");
						}
					}

				}
			}
		}
	}

	private void bringAppToForeground(boolean isBluetoothStackFail) {
		if (mMeterConnection != null) {
			boolean isKNV = false;
			String deviceName = mMeterConnection.getConnectedDeviceName();

			if (deviceName != null) {

				// Names containing diamond or fora, in any case, are not imported here: the link
				// is dropped and listening resumes. Any other name opens ImportActivity in listen
				// mode, with IS_KNV true only for knv v125 matched ignoring case. A null name does
				// nothing.
				if (deviceName.toLowerCase().contains("diamond") || deviceName.toLowerCase().contains("fora")) {
					mMeterConnection.disconnect();
					mMeterConnection.listen();
				} else {
					if (deviceName.equalsIgnoreCase("knv v125")) {
						isKNV = true;
					}

					Intent intent = new Intent(MonitorMeterConnectionService.this, ImportActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					intent.putExtra("METER_MAC_ADDRESS", mMeterConnection.getConnectedDeviceAddress());
					intent.putExtra("START_IMPORT_BY_LISTEN_MODE", true);
					intent.putExtra("BLE_MODE", false);
					intent.putExtra("BLUETOOTH_STACK_FAIL", isBluetoothStackFail);
					intent.putExtra("IS_KNV", isKNV);
					startActivity(intent);
				}
			}


		}
	}

	private void bringAppToForegroundV4(boolean isBluetoothStackFail) {
		startV4BringThread();
	}

	/**
	 * A second state-6 event while an attempt is running restarts LE listening and reports
	 * failure, which makes v4BringHandler quit that attempt without starting a new one. Otherwise
	 * the thread and its handler are created, and the handler binds to the calling thread's
	 * looper, the main one when reached through MeterConnectionHandler.
	 */
	private void startV4BringThread() {
		if (mV4BringThread != null) {
			mMeterConnection.LeDisconnect();
			mMeterConnection.LeListen();

			if (mV4BringHandler != null) {
				mV4BringHandler.sendEmptyMessage(MESSAGE_STATE_FAIL);
			}
		} else {
			mV4BringThread = new v4BringThread();
			mV4BringHandler = new v4BringHandler(this);
			mV4BringThread.start();
		}
	}

	/**
	 * Connects over LE to the paired device at the connection's current address, then keeps its
	 * own looper running until quit(), so the attempt lasts until success, failure or an ACL
	 * disconnect.
	 */
	private class v4BringThread extends Thread {
		private volatile Looper mLooper;
		private volatile boolean mQuit;

		/** Ends the loop, whether or not it has begun. */
		void quit() {
			mQuit = true;
			if (mLooper != null) {
				mLooper.quit();
			}
		}

		@Override
		public void run() {
			// Looper.loop() blocks this thread until quit() ends it, when the bring attempt ends.
			Looper.prepare();
			mLooper = Looper.myLooper();

			if (mMeterConnection != null) {
				String deviceName = mMeterConnection.getConnectedDeviceName();

				if (deviceName != null) {
					BluetoothDevice device = BluetoothUtil.getPairedDevice(mMeterConnection.getConnectedDeviceAddress());
					mMeterConnection.LeConnect(getApplicationContext(), device);
				}
			}

			// Skips the loop when quit() was already requested, for example while LeConnect was
			// running.
			if (!mQuit) {
				Looper.loop();
			}
		}

	}

	private class v4BringHandler extends Handler {
		private final WeakReference<MonitorMeterConnectionService> mService;

		public v4BringHandler(MonitorMeterConnectionService service) {
			mService = new WeakReference<MonitorMeterConnectionService>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			// Any message ends the attempt and clears both fields, so a later state-6 event starts
			// a fresh thread; only DEVICE_NORMAL then opens ImportActivity in BLE mode.
			if (mV4BringThread != null) {
				mV4BringThread.quit();
			}
			mV4BringThread = null;
			mV4BringHandler = null;

			if (msg != null) {
				if (mService != null) {
					MonitorMeterConnectionService service = mService.get();

					if (service != null) {
						switch (msg.what) {
							case MESSAGE_STATE_DEVICE_NORMAL:
								Intent intent = new Intent(MonitorMeterConnectionService.this, ImportActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
								intent.putExtra("METER_MAC_ADDRESS", mMeterConnection.getConnectedDeviceAddress());
								intent.putExtra("START_IMPORT_BY_LISTEN_MODE", false);
								intent.putExtra("BLE_MODE", true);
								intent.putExtra("BLUETOOTH_STACK_FAIL", false);
								startActivity(intent);
								break;
						}
					}
				}
			}
		}

	}

	private void writeLog(String msg) {
	}
}
