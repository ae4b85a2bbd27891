/*
 * Hosts the temperature meter's record page and keeps the Bluetooth meter connection running
 * through a bound monitoring service. onCreate starts that service, opens the database for the
 * import service and adds the RecordFragment tagged "RecordFragment2". onStart binds the service,
 * and onResume starts a one-second polling thread that asks, through a main-thread Handler, for
 * Bluetooth to be turned back on; onStop clears sOnResume, which ends that thread and makes late
 * service connections unbind. Battery and temperature notifications arrive through
 * mCharacteristicChanged, which stores a temperature reading only when its minute differs from the
 * previous stored one and pushes readings to the fragment on the UI thread. Intent extras set by
 * other screens decide whether resuming refreshes the page, opens the upload screen or reinstalls
 * the notification handler.
 */
package com.velveria.tdlink.grx_ctm;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.velveria.interfaces.CustomAlertOnClickListener;
import com.velveria.pclinklibrary.android.bluetooth.util.BluetoothUtil;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.exceptions.NotSupportBluetoothException;
import com.velveria.pclinklibrary.interfaces.CharacteristicChangedInterface;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.TemperatureRecord;
import com.velveria.pclinklibrary.meter.service.MeterCmdService;
import com.velveria.pclinklibrary.meter.util.MeterManager;
import com.velveria.tdlink.grx_ctm.constant.TDLinkConst;
import com.velveria.tdlink.grx_ctm.constant.TDLinkEnum;
import com.velveria.tdlink.grx_ctm.fragment.RecordFragment;
import com.velveria.tdlink.grx_ctm.model.MeterProfile;
import com.velveria.tdlink.grx_ctm.model.TMMedicalRecord;
import com.velveria.tdlink.grx_ctm.service.DataService;
import com.velveria.tdlink.grx_ctm.service.ImportService;
import com.velveria.tdlink.grx_ctm.service.SettingService;
import com.velveria.tdlink.grx_ctm.util.DateUtils;
import com.velveria.tdlink.grx_ctm.util.DbHelper;
import com.velveria.tdlink.grx_ctm.util.GpsUtils;
import com.velveria.tdlink.grx_ctm.util.GuiUtils;
import com.velveria.tdlink.grx_ctm.util.MathUtils;
import com.velveria.tdlink.grx_ctm.util.ServiceUtils;
import com.velveria.tdlink.grx_ctm.util.SharePreferencesUtils;
import com.velveria.tdlink.grx_ctm.view.Loading;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Main activity.
 */
public class MainActivity extends FragmentActivity {

	private static final String TAG = "MainActivity";

	/**
	 * Message codes for BluetoothEnabledHander: the first opens the system enable-Bluetooth
	 * prompt, the second switches the meter service to listen mode.
	 */
	public static final int MESSAGE_ENABLE_BT_REQUEST = 1;
	public static final int MESSAGE_ENABLE_BT_MANUAL = 2;

	/**
	 * Request codes for onActivityResult; REQUEST_ACTION_SEND is public, unlike the other two.
	 */
	private static final int REQUEST_ENABLE_BT = 1;
	private static final int REQUEST_ENABLE_GPS = 3;
	public final static int REQUEST_ACTION_SEND = 2; 
	/**
	 * 16-bit Bluetooth characteristic ids placed in the standard Bluetooth base UUID;
	 * onCharacteristicChanged compares each incoming characteristic against them.
	 */
	private static final UUID TEMPERATURE_MEASUREMENT_UUID = UUID.fromString("00002a1c-0000-1000-8000-00805f9b34fb");
	private static final UUID BATTERY_SERVICE_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

	/**
	 * Static flag that is true only between onResume and onStop; the polling thread, the service
	 * connection and afterUpdatedDemoData all check it before acting.
	 */
	public static boolean sOnResume = false;
	public static boolean sStartMeasurement = false;
	public static boolean sCallFromManualImportEnabledBtRequest = false;
	public static boolean sStartImport = false;
	public static boolean afterProcessDemo = false;
	public static boolean mSupportBPS = false;

	/**
	 * When true, the polling thread may ask for Bluetooth to be enabled; onResume sets it to the
	 * opposite of mRequestCancel.
	 */
	private boolean mEnabledBtRequest;
	/**
	 * Set once the enable prompt is open and reset when its result returns, so the one-second poll
	 * does not stack prompts.
	 */
	public boolean shownEnableBTRequest;
	/**
	 * Set while Bluetooth is found off; once Bluetooth is on again, it makes the polling thread
	 * request listen mode.
	 */
	private boolean mSwitchToListenMode;
	/**
	 * Set when the user declines the enable prompt, so the next onResume does not ask again.
	 */
	private boolean mRequestCancel;
	private boolean mStartByListenMode;
	private boolean mBLEMode;
	private boolean mSupportBT = false;
	private boolean mBound = false;
	private boolean mAlertBound = false;
	private String mMACAddress;
	private String currentFragemntTag;
	private String[] mLocations;
	private DataService mDataService;
	private ImportService mImportService;
	private MeterProfile mMeterProfile;
	private Loading mLoadingDialog;
	public ProcessDemo processDemo;
	private DbHelper mDbHelper;
	private SQLiteDatabase mDb;
	private BluetoothAdapter mLocalBluetoothAdapter;
	private BluetoothEnabledHander mBluetoothEnabledHandler;
	public Dialog permissionDialog;
	private EnabledBluetoothThread mEnabledBluetoothThread;
	public MonitorMeterConnectionService mMonitorMeterConnectionService;
	public AlertService mAlertService;
	private List<AbstractRecord> mRecords;
	private boolean confirmMeterPlace;
	private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;

	private final byte[] ENABLE_ALL_NOTIFY_VALUE = new byte[] {0x03, 0x00};

	
	/**
	 * Hook called after a real-time record was handled; currently does nothing.
	 * @param recordi
	 */
	private void confirmMeterPlace(AbstractRecord recordi){
	}

	/** Passes the battery level to the record page on the UI thread. */
	public void updateBatteryStatus(final int status) {
		// The fragment lookup runs on the calling thread; only the fragment update is posted to
		// the UI thread.
		final Fragment frag = getSupportFragmentManager().findFragmentByTag("RecordFragment2");
		if (frag != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					RecordFragment aRecordFragment = (RecordFragment) frag;
					aRecordFragment.updateBatteryStatus(status);
				}
			});
		}
	}

	/*******************************************************************************
	 *
	 *      <<< service-connection, characteristic-changed >>>
	 *
	 *******************************************************************************/
	private CharacteristicChangedInterface mCharacteristicChanged = new CharacteristicChangedInterface() {
		@TargetApi(18)
		public void onCharacteristicChanged(BluetoothGatt gatt,  BluetoothGattCharacteristic  characteristic) {
			// The first byte of the battery characteristic value is the level passed on.
			if (characteristic.getUuid().equals(BATTERY_SERVICE_UUID)) {
				byte[] bat = characteristic.getValue();
				if (bat != null && bat.length > 0) {
					updateBatteryStatus(bat[0]);
				}
			} else if 	(characteristic.getUuid().equals(TEMPERATURE_MEASUREMENT_UUID)) {
			
			byte[] data = characteristic.getValue();
			if (data != null) 
			{
				final TMMedicalRecord tmRecord = new TMMedicalRecord(data);

				// The demo flag is read again for every notification, so a change in settings
				// takes effect on the next reading.
				boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(MainActivity.this, "DEMO_MODE", new Boolean(false)).toString());
				String address = gatt.getDevice().getAddress();
				final List<AbstractRecord> medicalRecords = new ArrayList<AbstractRecord>();

				// The cached profile is reloaded when none is cached yet or when the notification
				// comes from a meter with another MAC address.
				if (mMeterProfile == null) {
					mMeterProfile = mImportService.findImportMeterProfile(address);
				} else if (!mMeterProfile.getDeviceMac().equals(address)) {
					mMeterProfile = mImportService.findImportMeterProfile(address);
				}

				final Fragment frag = getSupportFragmentManager().findFragmentByTag("RecordFragment2");
				// Readings that arrive while no record page is attached are dropped without being
				// parsed or stored.
				if (frag != null)
				{
					// The temperature record is built from the parsed timestamp and Celsius value,
					// with 0.0 as the fourth argument and the raw buffer kept for later storage.
					TemperatureRecord tmpRecord = MeterCmdService.parseTMRxCmdToTemperatureRec(
							PCLinkLibraryEnum.User.CurrentUser,
							tmRecord.getTimeStamp(),
							tmRecord.getTempInCelcius(),
							0.0,
							tmRecord.getBuffer());

					final AbstractRecord record = tmpRecord;

					boolean canAddRecord = false;

					/************************************************************************************
					 *  Only add a record when its minute differs from the previous one
					 ************************************************************************************/
					if (RecordFragment.mPrevMeasureDate != null )
					{  // > 1st record
						Calendar prevCal = Calendar.getInstance();
						Calendar currentCal = Calendar.getInstance();

						prevCal.setTimeInMillis(RecordFragment.mPrevMeasureDate.getTime());

						currentCal.setTime(((TemperatureRecord)record).getMeasureTime());

						// Setting the seconds to 0 and 1 does not change the minute, so the minute
						// comparison below gives the same result whatever the seconds of the two
						// readings are.
						prevCal.set(Calendar.SECOND, 0);
						currentCal.set(Calendar.SECOND, 1);

						// Only the minute of time of the two readings decides the outcome below.
						// For example, with a previous reading at 10:15:40, a reading at 10:15:59
						// is only drawn, while one at 10:16:02 or at 11:15:02 is stored.
						int dxMin = (int) Math.abs(DateUtils.calculateDefferenceInMinutes(prevCal.getTimeInMillis(), currentCal.getTimeInMillis()));

						if ( dxMin >= 0 ) {
							if (prevCal.getTimeInMillis() / DateUtils.MINUTE_IN_MILLIS != currentCal.getTimeInMillis() / DateUtils.MINUTE_IN_MILLIS) {
								canAddRecord = true;
								// The previous date moves forward only when a reading is stored,
								// so reading times within the same minute are all compared against
								// the first stored one.
								RecordFragment.mPrevMeasureDate = ((TemperatureRecord)record).getMeasureTime();
							}
						}
					}
					else  {  //1st record
						canAddRecord = true;
						RecordFragment.mPrevMeasureDate  = ((TemperatureRecord)record).getMeasureTime();
					}

					if (canAddRecord)
					{
						// The raw string is taken before the import so it can be saved as the
						// profile's last import after a successful write.
						String lastImportRawDataFromMeter = record.trimVelveriaBusHeaderAndTailFromrawRxCmdListAndConvertToStringFor1035();
						if (record instanceof TemperatureRecord) {
							medicalRecords.add(record);
							// ImportService gets the start date at index 0 and the previous date
							// at index 1 and may replace them; both are copied back into
							// RecordFragment's static fields after the call.
							List<Date> list = new ArrayList<Date>();
							list.add(RecordFragment.mMeasureStartDate);
							list.add(RecordFragment.mPrevMeasureDate);

							TDLinkEnum.ImportStatus importStatus = mImportService.importMedicalRecords(medicalRecords, mMeterProfile, isDemo, list);
							RecordFragment.mMeasureStartDate = list.get(0);
							RecordFragment.mPrevMeasureDate = list.get(1);
							// The profile update and the list entry on the page happen only for
							// ImportSuccess; on any other status the reading is neither shown as
							// stored nor saved as last import.
							if (importStatus.equals(TDLinkEnum.ImportStatus.ImportSuccess)) {
								mMeterProfile.setLastImport(MathUtils.convertStrToBytes(lastImportRawDataFromMeter));
								mMeterProfile.setIsDemo(isDemo ? 1 : 0);
								mImportService.updateMeterProfile(mMeterProfile);

								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										RecordFragment aRecordFragment = (RecordFragment) frag;
										try {
											// The fragment call is wrapped so that a failure while
											// drawing cannot escape the UI-thread runnable.
											aRecordFragment.addRecord((TemperatureRecord)record, false);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
							}

							confirmMeterPlace(record);
						}
					}
					else {
						// Same minute: draw record directly.
						MainActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								RecordFragment aRecordFragment = (RecordFragment) frag;
								// A reading from the same minute goes only to the right-hand view
								// and is not imported.
								aRecordFragment.addRightViewRecord((TemperatureRecord)record);
							}
						});
					}
				}
			}
			}
		}
	};
	
	/**
	 * Connection to the service that owns the meter connection; it stores the service and starts
	 * demo processing only while the activity is resumed.
	 */
	private ServiceConnection mMonitorMeterConnectionServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			MonitorMeterConnectionService.LocalBinder binder = (MonitorMeterConnectionService.LocalBinder) service;
			mMonitorMeterConnectionService = binder.getService();
			mBound = true;

			// If onStop has already run before the binding completed, the connection is dropped at
			// once. Otherwise the loading dialog and demo processing start only once, because
			// processDemo is then no longer null.
			if (sOnResume) {	// Avoid other actions before onResume.
				if (processDemo == null) {
					showLoadingDialog();
					processDemo = new ProcessDemo(MainActivity.this);
					processDemo.startProcessDemo();

					setupAndroidBluetoothConnection();
				}
			} else {
				unbindService();
			}
		}

		public void onServiceDisconnected(ComponentName arg0) {
			mMonitorMeterConnectionService = null;
			mBound = false;
		}
	};
	
	private ServiceConnection mAlertServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			AlertService.AlertBinder binder = (AlertService.AlertBinder) service;
			mAlertService = binder.getService();
			mAlertBound = true;
			mAlertService.setContext(MainActivity.this);
		}
		public void onServiceDisconnected(ComponentName arg0) {
			mAlertService = null;
			mAlertBound = false;
		}
	};
	
	/**
	 * mBound is set as soon as the bind is requested; unbindService still waits for the service
	 * reference to be set before it unbinds.
	 */
	private void bindService() {
		Intent intent = new Intent(this, MonitorMeterConnectionService.class);
		bindService(intent, mMonitorMeterConnectionServiceConnection, Context.BIND_AUTO_CREATE);
		mBound = true;
	}
	
	private void bindAlertService() {
		Intent intent = new Intent(this, AlertService.class);
		bindService(intent, mAlertServiceConnection, Context.BIND_AUTO_CREATE);
		mAlertBound = true;
	}
	
	private void unbindService() {

		// Both checks are needed: mBound is already true before the service arrives, and unbinding
		// without an established reference is skipped.
		if (mBound && mMonitorMeterConnectionService != null) {
			unbindService(mMonitorMeterConnectionServiceConnection);
			mBound = false;
		}
		
	}
	
	private void unbindAlertService() {

		if (mAlertBound && mAlertService != null) {
			unbindService(mAlertServiceConnection);
			mAlertBound = false;
		}
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			// setInstance must run before anything uses mImportService, which the notification
			// callback needs.
			setContentView(R.layout.activity_main);
			setInstance();
			updatePreference();

			// Run service which monitor bluetooth connection, activity will bind to the service.
			ServiceUtils.startService(this, MonitorMeterConnectionService.class);

			mLocalBluetoothAdapter = BluetoothUtil.getBluetoothAdapter();
			// This line and the rest of the setup are skipped when the adapter lookup above
			// throws, leaving mSupportBT false.
			mSupportBT = true;

			// configure the interactions between threads
			mBluetoothEnabledHandler = new BluetoothEnabledHander(this);

			mLocations = getResources().getStringArray(R.array.action_list);

			mMACAddress = "";
			mStartByListenMode = false;

			mBLEMode = false;
			
			// The record page is always registered under "RecordFragment2"; every other lookup in
			// the activity uses that tag.
			Fragment newFragment = RecordFragment.newInstance();
			String tag = "RecordFragment2";
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.fragment_content, newFragment, tag);
			ft.commit();
			
			bindAlertService();
			
		} catch (NotSupportBluetoothException e) {
			// With mSupportBT false, the polling thread's loop never runs, so no enable-Bluetooth
			// prompt is shown after the alert.
			mSupportBT = false;

			DialogFragment dialogFragment = AlertDialogFragment.newInstance();
			dialogFragment.show(this.getSupportFragmentManager(), "FRAGMENT_ALERT_DIALOG");
		}
	}

	@TargetApi(23)
	public boolean checkPermissions() {
		// Reports only whether coarse location is already granted; it requests nothing.
		if (checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
				== PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		return false;
	}

	@TargetApi(23)
	public void requestGPS(){
	}

	@TargetApi(23)
	public void requestPermissions(){
		// Only one explanation dialog is kept at a time; permissionDialog is cleared when the user
		// confirms, and only then is the system request made.
		if(permissionDialog == null) {
			permissionDialog = GuiUtils.showConfirmDialog(MainActivity.this, false, this.getString(R.string.confirm),
					this.getString(R.string.error_location_not_supported), new CustomAlertOnClickListener() {
						@Override
						public void onClick(Dialog dialog, View view) {
							if (dialog != null) {
								dialog.dismiss();
								permissionDialog = null;

								// The answer arrives in onRequestPermissionsResult under
								// PERMISSION_REQUEST_COARSE_LOCATION.
								requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
							}
						}
					});
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_COARSE_LOCATION: {
				// An interrupted request gives no results: nothing was granted or denied.
				if (grantResults.length == 0)
					break;
				// Only the first result is checked, because exactly one permission is requested.
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Log.d(TAG, "coarse location permission granted");
					Fragment frag = getSupportFragmentManager().findFragmentByTag("RecordFragment2");
					if (frag != null) {
						RecordFragment aRecordFragment = (RecordFragment) frag;
						// The record page continues its own setup once the permission is granted.
						aRecordFragment.requestedPermission();
					}
				} else {
					// Permission denied: tell the user, then close the activity.
					GuiUtils.showConfirmDialog(this, false, this.getString(R.string.confirm),
							this.getString(R.string.error_location_not_supported2), new CustomAlertOnClickListener() {
								@Override
								public void onClick(Dialog dialog, View view) {
									if (dialog != null) {
										dialog.dismiss();
										finish();
									}
								}
							});
				}
				return;
			}
		}
	}

	/** Called when new intents are available. */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Storing the new intent makes onResume and navigationOrRefrash read the extras from the
		// latest launch.
		setIntent(intent);
	}
	
	/** Called when Main activity becomes visible. */
	@Override
	protected void onStart() {
		super.onStart();
		// Binding comes before navigationOrRefrash; the service reference still arrives later
		// through onServiceConnected.
		bindService();
		// set flag
		initEnableBTFlags();
		navigationOrRefrash();
	}
	
	/** Called when the system is about to start activity. */
	@Override
	protected synchronized void onResume() {
		super.onResume();

		sOnResume = true;
		// A decline from the previous prompt stops the next automatic prompt; initEnableBTFlags
		// clears mRequestCancel in onStart and onStop.
		if (!mRequestCancel) {
			mEnabledBtRequest = true;
		} else {
			mEnabledBtRequest = false;
		}
		// start thread which detect bluetooth status
		if (mEnabledBluetoothThread == null) {
			mEnabledBluetoothThread = new EnabledBluetoothThread();
			mEnabledBluetoothThread.start();
		}

		int lastState = getIntent().getIntExtra("IMPORT_LAST_STATE", Activity.RESULT_CANCELED);
		// The last import state is reset right after it is read, so it is acted on only once per
		// intent.
		getIntent().putExtra("IMPORT_LAST_STATE", Activity.RESULT_CANCELED);
		boolean isBackFromImportActiviy = getIntent().getBooleanExtra("BACK_FROM_IMPORT_ACTIVITY", false);
		boolean isBackFromAlert = getIntent().getBooleanExtra("BACK_FROM_ALERT", false);

		if (isBackFromImportActiviy || isBackFromAlert) {
			navigationOrRefrash();

			// The return flags are cleared after use, so a later resume takes the other branch.
			getIntent().putExtra("BACK_FROM_IMPORT_ACTIVITY", false);
			getIntent().putExtra("BACK_FROM_ALERT", false);
		} else {
			ImportActivity.cancelAlertNotification(this);
			// notify user to confirm value again.
			if (mAlertService != null && mAlertService.mAlertDialogBuilder != null) {
				// An alert dialog built while the activity was away is shown again on return.
				mAlertService.mAlertDialog = mAlertService.mAlertDialogBuilder.show();
			}
		}
		
		// The activity counts as measuring only when the service, its meter connection and a
		// characteristic handler all exist.
		boolean isMeasuring = isMeasure();

		if (!isMeasuring) {
			if (!isBackFromImportActiviy) {
				setupAndroidBluetoothConnection();
				switchToListenMode();
				refreshToDataPage();
			} else {
				confirmMeterPlace = false;
				 
				if (mRecords == null) {
					mRecords = new ArrayList<AbstractRecord> ();
				} else {
					 mRecords.clear();
				 }
				// A last state of 18 leaves whatever handler the connection already has; any other
				// value installs this activity's handler, as long as the service and its
				// connection exist.
				if (lastState  == 18) {
					// Do not reset mCharacteristicChanged					
				} else {
					if (mMonitorMeterConnectionService != null && mMonitorMeterConnectionService.getMeterConnection() != null) {
						mMonitorMeterConnectionService.getMeterConnection().setCharacteristicChangedHandler(mCharacteristicChanged);
					}
				}
			}
		} else {
			// The interval is written as "5" and then read back, so the meter is set to 5 while
			// the page is in front.
			SharePreferencesUtils.setValueToSharedPreferences(this, "INTERVAL", "5");
			int interval = Integer.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(MainActivity.this, "INTERVAL", "5").toString());
			try {
				MeterManager.setMeterInterval(mMonitorMeterConnectionService.getMeterConnection(), interval);
				int unit = Integer.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(MainActivity.this, "PRESSURE_UNIT", "0").toString());
				// The stored unit index is sent plus one, so a stored "0" sets unit 1 on the
				// meter.
				MeterManager.setMeterUnit(mMonitorMeterConnectionService.getMeterConnection(), unit+1);

			} catch (Exception e) {
				Log.e(TAG, "meter interval and unit not set", e);
			}
			refreshToDataPage();
		}
	}
	
	/** Called when activity is about to hide, bring other up. */
	@Override
	public synchronized void onPause() {
		super.onPause();
	}
	
	/** Called when the activity is no longer visible to the user. */
	@Override
	public void onStop() {
		super.onStop();
		
		// Clearing the flag first ends the polling thread's loop and makes a service connection
		// that completes later unbind immediately.
		sOnResume = false;
		// dismiss dialog which may be open when this activity is being destroyed
		GuiUtils.dismissDialogFragment(getSupportFragmentManager(), "FRAGMENT_MANUAL_IMPORT_DIALOG");
		GuiUtils.dismissDialogFragment(getSupportFragmentManager(), "FRAGMENT_ALERT_DIALOG");
		
		if (processDemo != null) {
			processDemo.stopProcessDemo();
		}

		if (isMeasure()) {
			// While measuring in the background the interval is raised to "60"; onResume sets it
			// back to 5.
			SharePreferencesUtils.setValueToSharedPreferences(this, "INTERVAL", "60");

			int interval = Integer.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(MainActivity.this, "INTERVAL", "5").toString());
			try {
				MeterManager.setMeterInterval(mMonitorMeterConnectionService.getMeterConnection(), interval);
			} catch (Exception e) {
				Log.e(TAG, "meter interval not set", e);
			}
		}

		// leave Main activity, so unbind service
		unbindService();
		
		// Flags are reset so that the next start may prompt for Bluetooth again.
		initEnableBTFlags();
		
		// stop thread which detect bluetooth status
		stopEnableBluetoothThread();
		
		clearKeepScreenOnFlag();
	}
	
	/** Called before the activity is destroyed. */
	@Override
	public void onDestroy() {
		super.onDestroy();

		// leave main activity, so unbind service
		unbindAlertService();
		
		
		if (mMonitorMeterConnectionService != null) {
			// Listen mode is paused before the service started in onCreate is stopped.
			mMonitorMeterConnectionService.forcePauseListenMode();
		}
		ServiceUtils.stopService(this, MonitorMeterConnectionService.class);
	}
	
	/** Called when the user prefer to go back. */
	@Override
	public void onBackPressed() {
		getSupportFragmentManager().findFragmentByTag("RecordFragment2");

		super.onBackPressed();
	}
	
	/** Handles results of the Bluetooth enable, GPS and media requests. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Picker results are passed to the record page only when they succeed and carry data; all
		// other codes are handled here.
		if ((requestCode == TDLinkConst.RESULT_FOR_GALLERY || requestCode == TDLinkConst.RESULT_FOR_AUDIO) && (resultCode == Activity.RESULT_OK) && data != null) {
			Fragment frag = getSupportFragmentManager().findFragmentByTag("RecordFragment2");
			if (frag != null) {
				RecordFragment aRecordFragment = (RecordFragment) frag;
				aRecordFragment.onActivityResult(requestCode, resultCode, data);
			}
		}
		else {
			switch (requestCode) {
				case REQUEST_ENABLE_BT:
					// Cleared so that the polling thread may prompt again later.
					shownEnableBTRequest = false;
					// when the request to enable Bluetooth returns
					if (resultCode == Activity.RESULT_OK) {
						mRequestCancel = false;
						// When the prompt came from the manual import path, only that flag is
						// cleared, without connecting or listening here.
						if (!sCallFromManualImportEnabledBtRequest) {
							setupAndroidBluetoothConnection();
							switchToListenMode();
						} else {
							sCallFromManualImportEnabledBtRequest = false;
						}
					} else { 
						Log.d(TAG, "BT not enabled");
						mRequestCancel = true;
						// With both request flags false, the polling thread stops prompting until
						// the flags are reset.
						mEnabledBtRequest = false;
						sCallFromManualImportEnabledBtRequest = false;
						// The user may have enabled Bluetooth elsewhere despite declining, so the
						// connection is set up anyway when the adapter is on.
						if (mLocalBluetoothAdapter.isEnabled()  ) {
							setupAndroidBluetoothConnection();
							switchToListenMode();
						}
					}
					break;
				case REQUEST_ENABLE_GPS:
					if (resultCode == Activity.RESULT_OK) {
						// mSupportBPS follows the actual GPS state after the settings screen
						// returns.
						mSupportBPS = GpsUtils.isGPSOn(this);
					}
					break;
			}
		}
	}
	
	private void setInstance() {
		boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(this, "DEMO_MODE", new Boolean(false)).toString());
		mDbHelper = DbHelper.getDbHelper(this);
		// A single open database is shared by DataService and ImportService; both take the demo
		// flag read here.
		mDb = mDbHelper.openDb();
		
		mDataService = DataService.newInstance(mDb, isDemo);	// Just make sure Db be initialized.
		mImportService = new ImportService(mDb, isDemo, this);
	}

	public void afterUpdatedDemoData() {

		// Demo results are handed to the page only while resumed; afterProcessDemo stays set for
		// other code to check.
		if (sOnResume) {
			afterProcessDemo = true;

			Fragment frag = getSupportFragmentManager().findFragmentByTag("RecordFragment2");
			if (frag != null) {
				RecordFragment aRecordFragment = (RecordFragment) frag;
				// The page receives the service's meter connection before it is told the demo data
				// changed.
				aRecordFragment.setMeterConnection(mMonitorMeterConnectionService.getMeterConnection());
				aRecordFragment.afterUpdatedDemoData();
			}
		}
	}

	public ProcessDemo getProcessDemo() {
		return processDemo;
	}
	
	/** show up dialog sentence by background loading. */
	public void showLoadingDialog() {
		// At most one loading dialog exists; dismissLoadingDialog clears the reference so a later
		// call can show a new one.
		if (mLoadingDialog == null) {
			mLoadingDialog = Loading.newInstance();
			mLoadingDialog.show(getSupportFragmentManager(), "FRAGMENT_LOADING");
		}
	}
	
	/** Closes the loading dialog if it is shown. */
	public void dismissLoadingDialog() {
		if (mLoadingDialog != null && !mLoadingDialog.isHidden()) {
			mLoadingDialog.dismiss();
			mLoadingDialog = null;
		}
	}

	/**
	 * Called from onStart and onStop so each visible period starts with the prompt allowed and no
	 * pending listen switch.
	 */
	private void initEnableBTFlags() {

		mEnabledBtRequest = true;
		sCallFromManualImportEnabledBtRequest = false;
		shownEnableBTRequest = false;
		mSwitchToListenMode = false;
		mRequestCancel = false;
	}


	
	public boolean isMeasure() {

		return (mMonitorMeterConnectionService != null) && (mMonitorMeterConnectionService.getMeterConnection() != null)
				&& (mMonitorMeterConnectionService.getMeterConnection().getCharacteristicChangedHandler() != null);
	}
	
	private void updatePreference() {
		// Settings stored in the database are copied into shared preferences before the rest of
		// onCreate reads them.
		DbHelper dbHelper = DbHelper.getDbHelper(this);
		SQLiteDatabase db = dbHelper.openDb();
		boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(this, "DEMO_MODE", new Boolean(false)).toString());
		SettingService settingService = SettingService.newInstance(db, isDemo);
		settingService.updateSettingConfigToPreference(this);
	}
	
	private void setupAndroidBluetoothConnection() {
		// Requests to the service are ignored until it is bound and its reference is set.
		if (mBound && mMonitorMeterConnectionService != null) {
			mMonitorMeterConnectionService.setupAndroidBluetoothConnection();
		}
	}
	
	private void stopEnableBluetoothThread() {
		if (mEnabledBluetoothThread != null) {
			// Only the reference is cleared; the thread itself ends at its next poll because
			// sOnResume is already false.
			mEnabledBluetoothThread = null;
		}
	}
	
	public void switchToListenMode() {
		if (mBound && mMonitorMeterConnectionService != null) {
			mMonitorMeterConnectionService.switchToListenMode();
		}
	}
	
	public void pauseListenMode() {
		if (mBound && mMonitorMeterConnectionService != null) {
			mMonitorMeterConnectionService.pauseListenMode();
		}
	}
	
	public void navigationOrRefrash() {
		boolean isBackFromImportActiviy = getIntent().getBooleanExtra("BACK_FROM_IMPORT_ACTIVITY", false);
		boolean isBackFromAlert = getIntent().getBooleanExtra("BACK_FROM_ALERT", false);
		boolean isBackFromUploadActiviy = getIntent().getBooleanExtra("BACK_FROM_UPLOAD_ACTIVITY", false);
		boolean isBackFromMeasurement = getIntent().getBooleanExtra("BACK_FROM_MEASUREMENT_ACTIVITY", false);

		// Returning from import, measurement or alert refreshes the page. Otherwise, when no
		// import is running, a return from upload refreshes the page and a pending upload opens
		// the upload screen.
		if (isBackFromImportActiviy || isBackFromMeasurement || isBackFromAlert) {
			refreshToDataPage();
		} else if (!ImportActivity.sStartImport) {
			if (isBackFromUploadActiviy) {
				refreshToDataPage();
			} else if (UploadActivity.sStartUpload) {
				goToUploadActivity();
			}
		}
	}
	
	private void changeFragment(Fragment frag, String tag, Bundle args, boolean addBackStack) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		
		// The previously shown fragment is removed by tag before the new one replaces the
		// container contents; the tag is remembered for the next change.
		if (currentFragemntTag != null) {
			Fragment prevFrag = getSupportFragmentManager().findFragmentByTag(currentFragemntTag);
			
			if (prevFrag != null) {
				ft.remove(prevFrag);
			}
		}
		ft.replace(R.id.fragment_content, frag, tag);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		
		if (addBackStack) {
			ft.addToBackStack(null);
		}
		ft.commit();
		
		currentFragemntTag = tag;
	}
	
	/**
	 * Refreshes the existing record page, or creates one under the same tag when none is attached.
	 */
	private void refreshToDataPage() {
		Fragment frag = getSupportFragmentManager().findFragmentByTag("RecordFragment2");
		if (frag != null) {
			RecordFragment aRecordFragment = (RecordFragment) frag;
			aRecordFragment.UpdatedData();
		} else {
			RecordFragment f = RecordFragment.newInstance();
			changeFragment(f, "RecordFragment2", null, false);
		}
	}
	
	private void goToUploadActivity() {
		Intent i = new Intent(this, UploadActivity.class);
	    // NEW_TASK together with BROUGHT_TO_FRONT opens the upload screen.
	    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
	    startActivity(i);
	}

	/**
	 * Cancels this app's notification with id 1387.
	 */
	private void cancelNotification() {
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1387);
	}

	private void clearKeepScreenOnFlag() {
		// Lets the screen turn off again once the activity is no longer visible.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	/** Dialog telling the user that the device does not support Bluetooth. */
	public static class AlertDialogFragment extends DialogFragment {

		static AlertDialogFragment newInstance() {
			AlertDialogFragment f = new AlertDialogFragment();
			return f;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setTitle(R.string.confirm)
					.setMessage(R.string.android_device_not_support_bluetooth)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						// The button adds no action; the dialog closes on click.
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			return builder.create();
		}

	}

	/**
	 * Handler to avoid memory leak
	 */
	private static class BluetoothEnabledHander extends Handler {

		/**
		 * The weak reference keeps queued messages from holding the activity alive; messages
		 * arriving after it is collected are ignored.
		 */
		private final WeakReference<MainActivity> mActivity;

		public BluetoothEnabledHander(MainActivity activity) {
			mActivity = new WeakReference<MainActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			MainActivity activity = mActivity.get();
			if (activity != null) {
				switch (msg.what) {
					case MESSAGE_ENABLE_BT_REQUEST:
						// The flag check and set run on the main thread, so a burst of messages
						// from the one-second poll opens the system prompt once.
						if (!activity.shownEnableBTRequest) {
							Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							activity.startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
							activity.shownEnableBTRequest = true;
						}
						break;
					case MESSAGE_ENABLE_BT_MANUAL:
						activity.switchToListenMode();
						break;
				}
			}
		}
	}
	
	/** Use thread to sense Bluetooth status as long as this activity still alive. */
	private class EnabledBluetoothThread extends Thread {

		@Override
		public void run() {
			try {
				// Polls once a second while the activity is resumed and Bluetooth is supported;
				// when either turns false, the loop exits and the thread ends.
				while (sOnResume && mSupportBT) {
					// User has disabled Bluetooth via a settings menu, we need to re-enable with user's acknowledge
					if (!mLocalBluetoothAdapter.isEnabled()) {
						// A prompt is requested only when automatic or manual-import requests are
						// allowed and no prompt is open; the listen-mode switch is armed either
						// way.
						if (  
								(mEnabledBtRequest || sCallFromManualImportEnabledBtRequest) && !shownEnableBTRequest ) {
							mBluetoothEnabledHandler.sendEmptyMessage(MESSAGE_ENABLE_BT_REQUEST);
						}
						mSwitchToListenMode = true;
					} else if (mSwitchToListenMode) {
						mBluetoothEnabledHandler.sendEmptyMessage(MESSAGE_ENABLE_BT_MANUAL);
					}
					Thread.sleep(1000);	// guard polling
				}
			} catch (InterruptedException e) {
				// An interrupt during the sleep ends the thread after logging.
				Log.d(TAG, "EnabledBluetoothThread sleep fail");
			}
		}
	}
}
