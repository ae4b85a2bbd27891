/*
 * Imports stored readings from a Bluetooth meter into the local database and reports each step to
 * the rest of the app. A caller binds to the service, passes in the connection, MAC address and
 * mode flags through the setters, and then calls startImport. ImportThread connects over classic
 * Bluetooth or BLE, detects the meter, sets its clock and reads its records. It keeps the records
 * newer than the stored last-import marker, keeps at most one per minute, and saves them through
 * ImportService. Every step posts a state code to ImportHandler, which updates the status text,
 * broadcasts a matching action and can start an upload.
 */
package com.velveria.tdlink.grx_ctm;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;

import com.velveria.pclinklibrary.android.bluetooth.util.BluetoothUtil;
import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.exceptions.AndroidDeviceBluetoothUtilException;
import com.velveria.pclinklibrary.exceptions.CommunicationTimeoutException;
import com.velveria.pclinklibrary.exceptions.ExceedRetryTimesException;
import com.velveria.pclinklibrary.exceptions.MeterCmdWrongException;
import com.velveria.pclinklibrary.exceptions.NotSupportBluetoothException;
import com.velveria.pclinklibrary.exceptions.NotSupportMeterException;
import com.velveria.pclinklibrary.interfaces.CharacteristicChangedInterface;
import com.velveria.pclinklibrary.meter.AbstractMeter;
import com.velveria.pclinklibrary.meter.TD1035;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.TemperatureRecord;
import com.velveria.pclinklibrary.meter.util.MeterManager;
import com.velveria.tdlink.grx_ctm.constant.TDLinkEnum;
import com.velveria.tdlink.grx_ctm.exception.BluetoothNotEnabledException;
import com.velveria.tdlink.grx_ctm.exception.ConnectedDeviceNotCorrectException;
import com.velveria.tdlink.grx_ctm.exception.NeedSelectMeterException;
import com.velveria.tdlink.grx_ctm.exception.NoPairMeterException;
import com.velveria.tdlink.grx_ctm.fragment.RecordFragment;
import com.velveria.tdlink.grx_ctm.model.MedicalRecord;
import com.velveria.tdlink.grx_ctm.model.MeterProfile;
import com.velveria.tdlink.grx_ctm.service.AnalysisService;
import com.velveria.tdlink.grx_ctm.service.ImportService;
import com.velveria.tdlink.grx_ctm.util.DateUtils;
import com.velveria.tdlink.grx_ctm.util.DbHelper;
import com.velveria.tdlink.grx_ctm.util.MathUtils;
import com.velveria.tdlink.grx_ctm.util.SharePreferencesUtils;
import com.velveria.tdlink.grx_ctm.util.ShareUtils;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Bound service that runs one import at a time. The static fields below are shared with other
 * components and survive between service instances.
 */
public class ImportMeterRecordService extends Service implements
		CharacteristicChangedInterface {

	private final static String TAG = "ImportMeterRecordService";

	public static final int MESSAGE_BIND_SERVICE = 0;
	public static final int MESSAGE_STATE_READY_START_IMPORT = 1;
	public static final int MESSAGE_STATE_NEED_TO_PAIR_DEVICE = 2;
	public static final int MESSAGE_STATE_UNKNOWN_EXCEPTION = 3;
	public static final int MESSAGE_STATE_NEED_TO_SELECT_ONE_METER_TO_IMPORT = 4;
	public static final int MESSAGE_STATE_CONNECTED_METER_NOT_CORRECT = 5;
	public static final int MESSAGE_STATE_CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE = 6;
	public static final int MESSAGE_STATE_EXCEED_RETRY_TIMES = 7;
	public static final int MESSAGE_STATE_NOT_SUPPORT_METER = 8;
	public static final int MESSAGE_STATE_CONNECTING_METER = 9;
	public static final int MESSAGE_STATE_CONNECT_METER_SUCCESS = 10;
	public static final int MESSAGE_STATE_IMPORTING = 11;
	public static final int MESSAGE_STATE_IMPORT_SUCCESSFUL = 12;
	public static final int MESSAGE_STATE_NO_RECORD_TO_IMPORT = 13;
	public static final int MESSAGE_STATE_COMMUICATION_TIMEOUT = 14;
	public static final int MESSAGE_STATE_NOT_SUPPORT_BLUETOOTH = 15;
	public static final int MESSAGE_STATE_FINISH_IMPORT = 16;
	public static final int MESSAGE_STATE_BT_NOT_ENABLED_EXCEPTION = 17;
	public static final int MESSAGE_STATE_TURN_OFF_METER = 18;
	public static final String IMPORT_MESSAGE = "IMPORT_MESSAGE";
	public static final String IMPORT_RECORDS = "IMPORT_RECORDS";

	/**
	 * What code the last message handled by ImportHandler had and what text it showed. The end of
	 * ImportThread reads sLastState to decide whether FINISH_IMPORT is sent.
	 */
	public static int sLastState = 0;
	public static String sLastMessage = "";
	public static boolean sBound = false;
	/**
	 * Set true when ImportThread begins its run and set false at the end of its finally block.
	 * startImport checks it so that a second thread cannot start while one is still running.
	 */
	public static boolean sImportThreadStarted = false;

	public static final String STATE = "STATE";
	public static final String START_BY_IMPORT_SERVICE = "START_BY_IMPORT_SERVICE";

	/**
	 * Reset to false whenever an ImportHandler is built. It is set true when a state arrives while
	 * ImportActivity is not resumed, and cleared again on FINISH_IMPORT.
	 */
	public static boolean isShowNotify = false;

	private ServiceHandler mServiceHandler;
	private BluetoothAdapter mLocalBluetoothAdapter;
	private AndroidBluetoothConnection mMeterConnection;

	private AbstractMeter mMeter;
	/**
	 * Both fields come from today's Ear records, which are loaded once in setInstance during
	 * onCreate and not reloaded for each import. mLastRecord is element 0 of that list and
	 * mFirstRecord is its last element.
	 */
	private MedicalRecord mFirstRecord;
	private MedicalRecord mLastRecord;
	private String mMeterMACAddress;
	private boolean mStartByListenMode;

	private boolean mBLEMode;
	private boolean mIsKNV;

	// only KNV usage
	private List<Byte> mKNVData;

	/**
	 * Text of the latest state, written by ImportHandler.showNotification. sendBroadcast then
	 * reads it and sends it as the IMPORT_MESSAGE extra.
	 */
	private String mNotificationContent;

	/**
	 * Checked after each imported record. When it is false, the record scan stops at that point.
	 */
	private boolean mNeedImport = true;

	private Looper mServiceLooper;

	private ImportHandler mImportHandler;
	private final IBinder mBinder = new ImportBinder();
	private ImportThread mImportThread;

	/**
	 * Shared list of the records chosen for import. It is cleared and refilled on each run and set
	 * to null when the run ends with MESSAGE_STATE_TURN_OFF_METER.
	 */
	public static List<AbstractRecord> medicalRecords;

	private ServiceConnection mImportMeterRecordServiceConnection;

	/** Notification **/
	private NotificationCompat.Builder mBuilder;

	private AnalysisService mAnalysisService;
	private ImportService mImportService;
	private DbHelper mDbHelper;
	private SQLiteDatabase mDb;

	/**
	 * Hands the bound client this service instance, so the client can call the setters and
	 * startImport directly.
	 */
	public class ImportBinder extends Binder {
		public ImportMeterRecordService getService() {
			return ImportMeterRecordService.this;
		}
	}

	/**
	 * Queues a MESSAGE_BIND_SERVICE on the background ServiceHandler, which only logs it, and
	 * returns the local binder.
	 */
	@Override
	public IBinder onBind(Intent intent) {

		Message msg = mServiceHandler.obtainMessage();
		msg.what = MESSAGE_BIND_SERVICE;

		mServiceHandler.sendMessage(msg);

		return mBinder;
	}

	/**
	 * ServiceHandler runs on a new background HandlerThread. ImportHandler is built with the
	 * no-argument Handler constructor, so it uses the looper of the thread running onCreate, which
	 * for a Service is the main thread. As a result, every state message from the import thread is
	 * handled on the main thread.
	 */
	@Override
	public void onCreate() {
		HandlerThread thread = new HandlerThread(
				"ImportMeterRecordServiceArguments",
				Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		setInstance();

		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper, this);
		mLocalBluetoothAdapter = BluetoothUtil.getBluetoothAdapter();

		mImportHandler = new ImportHandler(this);
	}

	/**
	 * Stops only the ServiceHandler's background looper. An import thread that is still running is
	 * not affected.
	 */
	@Override
	public void onDestroy() {
		mServiceLooper.quit();
	}

	/**
	 * super.onUnbind returns false, so onRebind is not called on later binds.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		writeLog("unbind import service");

		stopImportThread();
		writeLog("import service done");

		return super.onUnbind(intent);
	}

	/**
	 * Only drops the reference. A thread that is already running keeps going until its run method
	 * returns, and until then sImportThreadStarted still blocks startImport.
	 */
	private void stopImportThread() {
		if (mImportThread != null) {
			mImportThread = null;
			writeLog("stop import thread");
		}
	}

	public void setImportMeterRecordServiceConnection(
			ServiceConnection connection) {
		mImportMeterRecordServiceConnection = connection;
	}

	public void setMeterConnection(AndroidBluetoothConnection meterConnection) {
		mMeterConnection = meterConnection;
	}

	public void setMeterMACAddress(String meterMACAddress) {
		mMeterMACAddress = meterMACAddress;
	}

	public void setStartByListenMode(boolean isStartByListenMode) {
		mStartByListenMode = isStartByListenMode;
	}

	public void setBLEMode(boolean isBLEMode) {
		mBLEMode = isBLEMode;
	}

	/**
	 * Call this after setMeterConnection and setBLEMode, because it reads mBLEMode and
	 * dereferences mMeterConnection. Only a BLE meter with this flag registers this service for
	 * characteristic changes and gets a fresh byte buffer.
	 */
	public void setIsKNV(boolean isKNV) {
		mIsKNV = isKNV;

		if (mBLEMode && mIsKNV) {
			mMeterConnection.setCharacteristicChangedHandler(this);
			mKNVData = new ArrayList<Byte>();
		}
	}

	/**
	 * Appends every byte of a changed characteristic value to mKNVData. A null value is skipped,
	 * and nothing is stored unless the KNV flag is set.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic) {

		final byte[] bytes = characteristic.getValue();
		if (bytes != null && mIsKNV) {
			for (byte b : bytes) {
				mKNVData.add(b);
			}
		}
	}

	/**
	 * Starts a thread only when none is referenced and none is flagged as running. Otherwise the
	 * call does nothing, so repeated calls during an import are ignored.
	 */
	public void startImport() {
		if (mImportThread == null && !sImportThreadStarted) {
			mImportThread = new ImportThread();
			mImportThread.start();
			writeLog("start import thread");
		}
	}

	/**
	 * The DEMO_MODE preference is stored as an object and turned into a boolean through its string
	 * form. The preference, the open database and both services are created once here, and the
	 * import thread later reuses them.
	 */
	private void setInstance() {

		boolean isDemo = Boolean.valueOf(SharePreferencesUtils
				.getValueFromSharedPreferences(getApplicationContext(),
						"DEMO_MODE", false).toString());

		mDbHelper = DbHelper.getDbHelper(getApplicationContext());
		mDb = mDbHelper.openDb();

		mImportService = new ImportService(mDb, isDemo,
				getApplicationContext());
		mAnalysisService = AnalysisService.newInstance(mDb, isDemo);

		List<MedicalRecord> tmRecords = mAnalysisService
				.findTodayMedicalRecordByMeasureType(PCLinkLibraryEnum.MeasurementType.Ear,
						isDemo);
		// If today has no Ear records, both record fields stay null, and ImportThread then skips
		// setting the RecordFragment start dates.
		if (tmRecords.size() > 0) {
			mLastRecord = tmRecords.get(0);
			mFirstRecord = tmRecords.get(tmRecords.size() - 1);
		}
	}

	/**
	 * Builds the import notification. Because the id is fixed, each call replaces the notification
	 * already shown.
	 */
	private void showNotification(String contentTitle, String contentText,
			Message msg) {
		int id = 1387;
		mBuilder = new NotificationCompat.Builder(this);
		mBuilder.setSmallIcon(R.drawable.ic_notification_launcher);
		mBuilder.setAutoCancel(true);

		Intent resultIntent = new Intent(this, ImportActivity.class);
		resultIntent.putExtra(START_BY_IMPORT_SERVICE, true);
		resultIntent.putExtra(STATE, msg.what);
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

		// The back stack is built from ImportActivity's parent, so navigating back from the opened
		// activity follows the app hierarchy. FLAG_UPDATE_CURRENT replaces the extras of an
		// existing PendingIntent with this state.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addParentStack(ImportActivity.class);
		stackBuilder.addNextIntent(resultIntent);
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);
		mBuilder.setContentTitle(contentTitle);
		mBuilder.setContentText(contentText);

		// show an indeterminate progress bar until the import is finished
		if (msg.what != MESSAGE_STATE_FINISH_IMPORT) {
			mBuilder.setProgress(0, 0, true);
		}

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(id, mBuilder.build());
	}

	/**
	 * Runs on the background HandlerThread and holds the service only weakly. The only message it
	 * handles is MESSAGE_BIND_SERVICE, which it logs.
	 */
	private static final class ServiceHandler extends Handler {

		private final WeakReference<ImportMeterRecordService> mService;

		public ServiceHandler(Looper looper, ImportMeterRecordService service) {
			super(looper);
			mService = new WeakReference<ImportMeterRecordService>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			ImportMeterRecordService service = mService.get();

			if (service != null) {
				switch (msg.what) {
				case MESSAGE_BIND_SERVICE:
					Log.i(TAG, "bind import service");

					break;

				}
			}

		}
	}

	/**
	 * Performs one complete import. Every outcome, including a failure, is reported as a state
	 * message to ImportHandler, and the finally block always disconnects and clears the running
	 * flag.
	 */
	private class ImportThread extends Thread {

		private int turnOffFlag = 0; // 2: the connection failed after retries or a timeout
		private String mProjCode;

		public void run() {

			// The thread prepares its own Looper and runs what it holds after the import, then
			// returns.
			Looper.prepare();
			// Demo mode is read again here rather than taken from setInstance. It is passed to
			// importMedicalRecords and stored in the meter profile.
			boolean isDemo = Boolean.valueOf(SharePreferencesUtils
					.getValueFromSharedPreferences(getApplicationContext(),
							"DEMO_MODE", false).toString());
			// Starts empty, so if the run fails before the meter is detected, the finally block
			// takes the path for project codes other than "1035".
			mProjCode = "";

			sImportThreadStarted = true;

			if (mMeterConnection != null) {
				try {

					// A missing adapter does not throw here. Only an adapter that exists but is
					// disabled raises BluetoothNotEnabledException.
					if (mLocalBluetoothAdapter != null
							&& !mLocalBluetoothAdapter.isEnabled()) {
						throw new BluetoothNotEnabledException();
					}

					mImportHandler
							.sendEmptyMessage(MESSAGE_STATE_READY_START_IMPORT);

					mImportHandler
							.sendEmptyMessage(MESSAGE_STATE_CONNECTING_METER);

					// connection state 3 means connected
					if ((!mStartByListenMode || mBLEMode)
							&& mMeterConnection.getState() != 4
							&& mMeterConnection.getState() != 3) {

						// A connection is attempted only when it is not already in state 3 or 4,
						// and only when the run was not started by listen mode or BLE mode is on.
						// In that case a MAC address is required.
						if (TextUtils.isEmpty(mMeterMACAddress)) {
							throw new NeedSelectMeterException();
						}

						BluetoothDevice device = BluetoothUtil
								.getPairedDevice(mMeterMACAddress);
						if (mBLEMode) {
							mMeterConnection.LeConnect(getApplicationContext(),
									device);

						} else {
							mMeterConnection.connect(device);
						}

						// Polls the connection state until it reaches 3. After 10 000 ms it throws
						// CommunicationTimeoutException, which sets turnOffFlag to 2, so the run
						// ends with MESSAGE_STATE_TURN_OFF_METER.
						long startConnectTime = System.currentTimeMillis();

						while (true) {
							if (mMeterConnection.getState() == 3) {
								if (mBLEMode) {
									mMeterConnection.LeConnected(device);
								}
								break;
							}

							long connectTime = System.currentTimeMillis();

							if (connectTime - startConnectTime > 10 * 1000) {
								throw new CommunicationTimeoutException();
							}
						}

					}

					// A null result means the library did not recognise the device, and it is
					// reported as MESSAGE_STATE_NOT_SUPPORT_METER.
					mMeter = MeterManager
							.detectConnectedMeterSkipCmd22(mMeterConnection);

					if (mMeter == null) {
						throw new NotSupportMeterException();
					}

					mImportHandler.sendEmptyMessage(MESSAGE_STATE_CONNECT_METER_SUCCESS);

					mProjCode = mMeter.getDeviceModel().getProjectCode();
					mMeter.setSystemClock(new Date());
					// The unit preference is stored counting from 0 and is sent to the meter
					// counting from 1, so the default "0" becomes unit 1. If the meter is not a
					// TD1035, the cast throws and the generic catch reports
					// MESSAGE_STATE_UNKNOWN_EXCEPTION.
					int unit = Integer.valueOf(SharePreferencesUtils
							.getValueFromSharedPreferences(
									getApplicationContext(),
									"PRESSURE_UNIT", "0")
							.toString());
					((TD1035) mMeter).setMeterUnit(unit + 1);

					int totalRecord = mMeter.getStorageNumberAndNewestIndex(
							PCLinkLibraryEnum.User.CurrentUser).getStorageNumber();

					if (medicalRecords == null) {
						medicalRecords = new ArrayList<AbstractRecord>();
					} else {
						medicalRecords.clear();
					}

					AbstractRecord record;
					boolean isFirstTimeImport = false;
					String deviceType = mProjCode;
					String deviceId = mMeter.getSerialNumberRecord()
							.getSerialNumber();

					// When no profile exists for this MAC address, one is created and every record
					// is imported, with no marker comparison.
					int meterProfileCount = mImportService
							.findMeterProfileCount(mMeterMACAddress);
					if (meterProfileCount == 0) {
						isFirstTimeImport = true;
						mImportService.insertMeterProfile(mMeterMACAddress,
								deviceType, deviceId);
					}

					// Both static dates are cleared first, so a day with no stored records starts
					// without a previous-minute reference. When today has records, the start date
					// comes from the record's start time and the previous date comes from its
					// measure time.
					RecordFragment.mPrevMeasureDate = null;
					RecordFragment.mMeasureStartDate = null;
					if (mFirstRecord != null) {
						Calendar startCal = Calendar.getInstance();
						startCal.setTimeInMillis(mLastRecord.getStartDateTime());
						RecordFragment.mMeasureStartDate = startCal.getTime();

						Calendar prevMeasureCal = Calendar.getInstance();
						prevMeasureCal.setTimeInMillis(mLastRecord
								.getMeasureDateTime());
						RecordFragment.mPrevMeasureDate = prevMeasureCal.getTime();
					}

					ShareUtils.addLog(getApplicationContext(),
							String.format("%s-%s%d", TAG, "totalRecord=",
									totalRecord));

					if (totalRecord > 0) {

						MeterProfile meterProfile = null;
						String lastImportRawDataFromMeter_str = null;

						// Loaded once before the loop. It holds the lastImport marker, which is
						// raw record bytes decoded by bytesToLong.
						meterProfile = mImportService
								.findImportMeterProfile(mMeterMACAddress);

						for (int i = 0; i < totalRecord; i++) {

							record = mMeter.getStorageDataRecord(i);

							// The raw data of record 0 is kept as the new marker. It is written to
							// the profile only if importMedicalRecords returns ImportSuccess, so a
							// failed save leaves the old marker in place.
							if (i == 0) {
								lastImportRawDataFromMeter_str = record
										.trimVelveriaBusHeaderAndTailFromrawRxCmdListAndConvertToStringFor1035();
							}

							boolean isNeedToImport = false;

							if (!isFirstTimeImport) {
								if (meterProfile != null
										&& meterProfile.getLastImport() == null) {
									isNeedToImport = true;

								} else {

									// The marker and the record's raw data are both read as
									// big-endian longs from their first 8 bytes, and those values
									// are used as epoch milliseconds.
									long lastImportRawDate = bytesToLong(meterProfile
											.getLastImport());
									byte[] tmp = MathUtils
											.convertStrToBytes(record
													.trimVelveriaBusHeaderAndTailFromrawRxCmdListAndConvertToStringFor1035());
									long date = bytesToLong(tmp);

									Calendar lastImportCal = Calendar
											.getInstance();
									Calendar recordCal = Calendar.getInstance();
									lastImportCal
											.setTimeInMillis(lastImportRawDate);
									recordCal.setTimeInMillis(date);

									// Seconds are forced to 0 and 1 so the two times never share a
									// second. The scan stops at the marker's minute or at any
									// older record.
									lastImportCal.set(Calendar.SECOND, 0);
									recordCal.set(Calendar.SECOND, 1);
									int diffDate = (int) DateUtils
											.calculateDefferenceInMinutes2(
													lastImportCal
															.getTimeInMillis(),
													recordCal.getTimeInMillis());
									if (diffDate <= 0) {
										isNeedToImport = false;
										break;
									}
									isNeedToImport = true;
								}
							} else {
								isNeedToImport = true;
							}

							if (isNeedToImport) {

								if (record instanceof TemperatureRecord) {

									Date measureDate = ((TemperatureRecord) record)
											.getMeasureTime();

									// A record dated before 2010 does not just get skipped: the
									// break stops the whole scan, so records at higher indices are
									// not read.
									if ((measureDate.getYear() + 1900) < 2010) {
										isNeedToImport = false;
										break;
									}

									// Keeps at most one record per minute of time. A record in the
									// same minute as the previously kept record is skipped, and
									// mPrevMeasureDate advances only when a record is added.
									if (RecordFragment.mPrevMeasureDate != null) {

										Calendar lastMeasureTimeCal = Calendar
												.getInstance();
										Calendar measureCal = Calendar
												.getInstance();
										lastMeasureTimeCal
												.setTimeInMillis(RecordFragment.mPrevMeasureDate
														.getTime());
										measureCal.setTimeInMillis(measureDate
												.getTime());

										lastMeasureTimeCal.set(
												Calendar.SECOND, 0);
										measureCal.set(Calendar.SECOND, 1);

										int diffDate = (int) Math
												.abs(DateUtils
														.calculateDefferenceInMinutes(
																lastMeasureTimeCal
																		.getTimeInMillis(),
																measureCal
																		.getTimeInMillis()));

										// Math.abs makes diffDate non-negative, so the test that
										// decides is the comparison of whole-minute buckets. For
										// example, with the previous record at 10:05:20, a record
										// at 10:05:50 falls in the same bucket and is dropped,
										// while one at 10:06:05 is added and becomes the new
										// previous date.
										if (diffDate >= 0
												&& lastMeasureTimeCal.getTimeInMillis()
														/ DateUtils.MINUTE_IN_MILLIS != measureCal
														.getTimeInMillis() / DateUtils.MINUTE_IN_MILLIS) {
											medicalRecords.add(record);
											RecordFragment.mPrevMeasureDate = ((TemperatureRecord) record)
													.getMeasureTime();
										} else {
											isNeedToImport = false;
										}

									} else {
										medicalRecords.add(record);
										if (RecordFragment.mPrevMeasureDate == null) {
											RecordFragment.mPrevMeasureDate = ((TemperatureRecord) record)
													.getMeasureTime();
										}
									}
								}

								// The progress message carries how many records have been kept so
								// far. It is sent for each record that passed the marker check,
								// even when the per-minute rule dropped that record.
								Message msg = mImportHandler
										.obtainMessage(MESSAGE_STATE_IMPORTING);
								Bundle bundle = new Bundle();
								bundle.putInt(IMPORT_RECORDS,
										medicalRecords.size());
								msg.setData(bundle);

								mImportHandler.sendMessage(msg);

								if (!mNeedImport) {
									isNeedToImport = false;
									break;
								}

							}
						}

						// The profile is loaded here if the loop did not leave one, for example
						// when the first record reached the loop.
						if (medicalRecords != null && medicalRecords.size() > 0) {

							if (meterProfile == null) {
								meterProfile = mImportService
										.findImportMeterProfile(mMeterMACAddress);
							}

							Date measureStartDate = null;
							if (mLastRecord != null) {
								Calendar startCal = Calendar.getInstance();
								startCal.setTimeInMillis(mLastRecord
										.getMeasureDateTime());
								measureStartDate = startCal.getTime();
							}

							// The list is used as an in-and-out argument. It goes in holding the
							// fragment's start date and the last record's measure time, and the
							// two dates that importMedicalRecords leaves at index 0 and 1 are
							// copied back into RecordFragment.
							List<Date> list = new ArrayList<Date>();
							list.add(RecordFragment.mMeasureStartDate);
							list.add(measureStartDate);

							TDLinkEnum.ImportStatus importStatus = mImportService
									.importMedicalRecords(medicalRecords,
											meterProfile, isDemo, list);

							RecordFragment.mMeasureStartDate = list.get(0);
							RecordFragment.mPrevMeasureDate = list.get(1);

							if (importStatus.equals(TDLinkEnum.ImportStatus.ImportSuccess)) {

								meterProfile
										.setLastImport(MathUtils
												.convertStrToBytes(lastImportRawDataFromMeter_str));
								meterProfile.setIsDemo(isDemo == true ? 1 : 0);

								mImportService
										.updateMeterProfile(meterProfile);
							}
						}
					}

					// The result depends only on whether any record was kept. An import run whose
					// records were all filtered out reports MESSAGE_STATE_NO_RECORD_TO_IMPORT.
					if (medicalRecords != null && medicalRecords.size() > 0) {
						mImportHandler
								.sendEmptyMessage(MESSAGE_STATE_IMPORT_SUCCESSFUL);
					} else {
						mImportHandler
								.sendEmptyMessage(MESSAGE_STATE_NO_RECORD_TO_IMPORT);
					}

				} catch (NoPairMeterException e) {
					// Each catch logs the failure and maps it to one state code. Only the
					// retry-limit and timeout cases set turnOffFlag, and that flag changes how the
					// finally block disconnects and which final message is sent.
					ShareUtils.addLog(getApplicationContext(),
							String.format("%s-%s", TAG, "NoPairMeterException"));
					Log.e(TAG, "NoPairMeterException", e);
					mImportHandler
							.sendEmptyMessage(MESSAGE_STATE_NEED_TO_PAIR_DEVICE);
				} catch (NeedSelectMeterException e) {
					ShareUtils
							.addLog(getApplicationContext(), String.format(
									"%s-%s", TAG, "NeedSelectMeterException"));
					Log.e(TAG, "NeedSelectMeterException", e);
					mImportHandler
							.sendEmptyMessage(MESSAGE_STATE_NEED_TO_SELECT_ONE_METER_TO_IMPORT);
				} catch (ConnectedDeviceNotCorrectException e) {
					ShareUtils.addLog(getApplicationContext(),
							String.format("%s-%s", TAG,
									"ConnectedDeviceNotCorrectException"));
					Log.e(TAG, "ConnectedDeviceNotCorrectException", e);
					mImportHandler
							.sendEmptyMessage(MESSAGE_STATE_CONNECTED_METER_NOT_CORRECT);
				} catch (AndroidDeviceBluetoothUtilException e) {
					ShareUtils.addLog(
							getApplicationContext(),
							String.format("%s-%s", TAG,
									"AndroidDeviceBluetoothUtilException"));
					Log.e(TAG, "AndroidDeviceBluetoothUtilException", e);
					mImportHandler
							.sendEmptyMessage(MESSAGE_STATE_CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE);
				} catch (ExceedRetryTimesException e) {
					ShareUtils.addLog(getApplicationContext(),
							String.format("%s-%s", TAG,
									"ExceedRetryTimesException"));
					Log.e(TAG, "ExceedRetryTimesException", e);
					turnOffFlag = 2;
					mImportHandler
							.sendEmptyMessage(MESSAGE_STATE_EXCEED_RETRY_TIMES);
				} catch (NotSupportMeterException e) {
					ShareUtils.addLog(getApplicationContext(),
							String.format("%s-%s", TAG,
									"NotSupportMeterException"));
					Log.e(TAG, "NotSupportMeterException", e);
					mImportHandler
							.sendEmptyMessage(MESSAGE_STATE_NOT_SUPPORT_METER);
				} catch (CommunicationTimeoutException e) {
					ShareUtils.addLog(getApplicationContext(),
							String.format("%s-%s", TAG,
									"CommunicationTimeoutException"));
					Log.e(TAG, "CommunicationTimeoutException", e);
					// Only the value 2 is ever assigned to turnOffFlag, so after a timeout it is 2
					// whatever value it held before.
					if (turnOffFlag == 0) {
						turnOffFlag = 2;
					}
					mImportHandler
							.sendEmptyMessage(MESSAGE_STATE_COMMUICATION_TIMEOUT);
				} catch (NotSupportBluetoothException e) {
					ShareUtils.addLog(getApplicationContext(),
							String.format("%s-%s", TAG,
									"NotSupportBluetoothException"));
					Log.e(TAG, "NotSupportBluetoothException", e);
					mImportHandler
							.sendEmptyMessage(MESSAGE_STATE_NOT_SUPPORT_BLUETOOTH);
				} catch (MeterCmdWrongException e) {
					ShareUtils.addLog(getApplicationContext(),
							String.format("%s-%s", TAG,
									"MeterCmdWrongException"));
					Log.e(TAG, "MeterCmdWrongException", e);

					mImportHandler
							.sendEmptyMessage(MESSAGE_STATE_UNKNOWN_EXCEPTION);
				} catch (BluetoothNotEnabledException e) {
					ShareUtils.addLog(getApplicationContext(),
							String.format("%s-%s", TAG,
									"BluetoothNotEnabledException"));
					Log.e(TAG, "BluetoothNotEnabledException", e);
					mImportHandler
							.sendEmptyMessage(MESSAGE_STATE_BT_NOT_ENABLED_EXCEPTION);
				} catch (Exception e) {
					ShareUtils
							.addLog(getApplicationContext(),
									String.format("%s-%s", TAG, "Exception"));
					Log.e(TAG, "unknown exception", e);

					mImportHandler
							.sendEmptyMessage(MESSAGE_STATE_UNKNOWN_EXCEPTION);
				} finally {

					// Meters whose project code is not "1035", and whose connection is in state 3
					// or 4, are told to turn off. Meters with code "1035" are never told to turn
					// off.
					if (!mProjCode.equals("1035")) {
						if (mMeterConnection != null
								&& mMeter != null
								&& (mMeterConnection.getState() == 3 || mMeterConnection
										.getState() == 4)) {

							mMeter.turnOffMeterOrBluetooth(0);
						}
					}
					if (mMeterConnection != null
							&& mLocalBluetoothAdapter != null
							&& mLocalBluetoothAdapter.isEnabled()) {

						if (mBLEMode) {

							// Exceptions from the BLE disconnect are swallowed, so the listen
							// restart, the final message and the reset of sImportThreadStarted
							// still run. On BLE, a "1035" meter is disconnected only when
							// turnOffFlag is 2.
							try {
								if (!mProjCode.equals("1035")) {
									mMeterConnection.LeDisconnect();
								} else {
									if (turnOffFlag == 2) {
										mMeterConnection.LeDisconnect();
									}
								}
							} catch (Exception e) {

							}

						} else {
							mMeterConnection.disconnect();
							if (getPackageManager().hasSystemFeature(
									PackageManager.FEATURE_BLUETOOTH_LE)) {
								mMeterConnection.LeDisconnect();
							}
						}

						// Listening resumes only when the connection reports state 0 after the
						// disconnect. A classic connection on a phone that supports BLE also
						// restarts LE listening.
						if (mMeterConnection.getState() == 0) {
							// Start the bluetooth listen service
							if (mBLEMode) {
								if (!mProjCode.equals("1035")) {
									mMeterConnection.LeListen();
								} else {
									if (turnOffFlag == 2) {
										mMeterConnection.LeDisconnect();
									}
								}

							} else {
								mMeterConnection.listen();
								if (getPackageManager().hasSystemFeature(
										PackageManager.FEATURE_BLUETOOTH_LE)) {
									mMeterConnection.LeListen();
								}
							}

						}

					}

					// Clearing the meter here keeps the next run from seeing this run's meter in
					// its own finally check.
					mMeter = null;

					try {
						// Waits 200 ms before the final message is queued. An interruption during
						// the wait is ignored.
						Thread.sleep(200);
					} catch (Exception e) {

					}

					// A nonzero turnOffFlag ends the run with MESSAGE_STATE_TURN_OFF_METER instead
					// of FINISH_IMPORT. FINISH_IMPORT is sent only when the state last handled by
					// ImportHandler was a success or no-record result. The check runs on the
					// handler's thread after the messages sent before it, so it sees that state
					// however busy the main thread is.
					if (turnOffFlag != 0) {
						medicalRecords = null;
						mImportHandler
								.sendEmptyMessage(MESSAGE_STATE_TURN_OFF_METER);
					} else {
						mImportHandler.post(new Runnable() {
							@Override
							public void run() {
								if (sLastState == MESSAGE_STATE_IMPORT_SUCCESSFUL
										|| sLastState == MESSAGE_STATE_NO_RECORD_TO_IMPORT) {
									mImportHandler
											.sendEmptyMessage(MESSAGE_STATE_FINISH_IMPORT);
								}
							}
						});
					}
					// Resets the two AlertService end times to -1 after every import, whether it
					// succeeded or failed.
					if (AlertService.mBatteryEndTime != -1) {
						AlertService.mBatteryEndTime = -1;
					}

					if (AlertService.mPlaceEndTime != -1) {
						AlertService.mPlaceEndTime = -1;
					}

					ShareUtils.addLog(getApplicationContext(),
							String.format("%s-%s", TAG, "finally"));

					// The flag is cleared only after all final messages are queued, so startImport
					// cannot start a new thread before this run has finished cleaning up.
					sImportThreadStarted = false;

				}
			}

			// Runs the messages left for this thread after the import has finished, then ends.
			Looper.myLooper().quitSafely();
			Looper.loop();
		}

		/**
		 * Reads the first 8 bytes in big-endian order. For example, {0,0,0,0,0,0,1,0} gives 256.
		 * Long.SIZE is 64, so the buffer holds 64 bytes: input shorter than 8 bytes makes getLong
		 * throw, and input longer than 64 bytes makes put throw.
		 */
		public long bytesToLong(byte[] bytes) {
			ByteBuffer buff = ByteBuffer.allocate(Long.SIZE);
			buff.put(bytes);
			buff.flip();// need flip
			return buff.getLong();
		}
	}

	/**
	 * Handles the state codes on the looper that was current when it was built, which is the main
	 * thread when it is created in onCreate. It holds the service only weakly, so messages that
	 * arrive after the service is collected are dropped.
	 */
	static class ImportHandler extends Handler {

		private final WeakReference<ImportMeterRecordService> mService;
		UploadRecordService mUploadRecordService;

		public ImportHandler(ImportMeterRecordService service) {
			super();
			mService = new WeakReference<ImportMeterRecordService>(service);

			isShowNotify = false;

		}

		@Override
		public void handleMessage(Message msg) {

			if (msg != null && mService != null) {

				ImportMeterRecordService service = mService.get();

				if (service != null) {

					// The order matters. showNotification stores the new text and state first,
					// then sendBroadcast reads that stored text, and unBindService runs last.
					showNotification(msg, service);

					sendBroadcast(msg, service);

					unBindService(msg, service);
				}
			}

		}

		/**
		 * On FINISH_IMPORT it only clears isShowNotify, and only when sBound is set and a
		 * connection was supplied. It does not unbind anything itself.
		 */
		private void unBindService(Message msg, ImportMeterRecordService service) {
			if (msg.what == MESSAGE_STATE_FINISH_IMPORT) {
				if (sBound && service.mImportMeterRecordServiceConnection != null) {
					isShowNotify = false;
				}
			}
		}

		/**
		 * Works out the status text for each state code and records it as the current content and
		 * as the last state and message. A code not listed, such as
		 * MESSAGE_STATE_CONNECT_METER_SUCCESS, leaves the text empty but still updates sLastState.
		 */
		private void showNotification(Message msg, ImportMeterRecordService service) {
			String title = service.getString(R.string.title_import);

			String importMessage = "";

			// set default
			if (msg.what == MESSAGE_STATE_TURN_OFF_METER) {
				// Turning off the meter shows no text of its own and repeats the message of the
				// state before it.
				importMessage = sLastMessage;
			}

			switch (msg.what) {

			case MESSAGE_STATE_READY_START_IMPORT:
				importMessage = service
						.getString(R.string.import_process_ready_to_import);
				break;
			case MESSAGE_STATE_NEED_TO_PAIR_DEVICE:
			case MESSAGE_STATE_NEED_TO_SELECT_ONE_METER_TO_IMPORT:
			case MESSAGE_STATE_CONNECTED_METER_NOT_CORRECT:
			case MESSAGE_STATE_CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE:

				importMessage = service
						.getString(R.string.confirm_pairing_and_selected_list);

				break;
			case MESSAGE_STATE_UNKNOWN_EXCEPTION:
			case MESSAGE_STATE_EXCEED_RETRY_TIMES:
			case MESSAGE_STATE_COMMUICATION_TIMEOUT:
			case MESSAGE_STATE_BT_NOT_ENABLED_EXCEPTION:
				importMessage = service
						.getString(R.string.import_failed_confirm_bluetooth_turned_on);

				break;

			case MESSAGE_STATE_NOT_SUPPORT_METER:
				importMessage = service
						.getString(R.string.import_failed_the_meter_is_not_support_in_tdlink_library);

				break;

			case MESSAGE_STATE_CONNECTING_METER:
				importMessage = service
						.getString(R.string.import_process_connecting_meter);
				break;

			// The plural string is chosen by the number of records kept so far, and that number is
			// also passed as the format argument.
			case MESSAGE_STATE_IMPORTING:
				Bundle bundle = msg.getData();
				int recordCount = bundle.getInt(IMPORT_RECORDS);
				importMessage = service.getResources().getQuantityString(
						R.plurals.importing, recordCount, recordCount);
				break;

			// The auto-upload preference is checked on every successful import. An upload is
			// started only when it is on.
			case MESSAGE_STATE_IMPORT_SUCCESSFUL:
				importMessage = service.getString(R.string.import_successful);

				if (getAutoUploadSW(service)) {
					startUpload();
				}

				break;
			case MESSAGE_STATE_NO_RECORD_TO_IMPORT:
				importMessage = service
						.getString(R.string.import_successful_no_record_to_import);
				break;
			case MESSAGE_STATE_NOT_SUPPORT_BLUETOOTH:
				importMessage = service
						.getString(R.string.android_device_not_support_bluetooth);
				break;
			case MESSAGE_STATE_FINISH_IMPORT:
				// Keeps the text of the state before it, so the finish message repeats the success
				// or no-record text.
				importMessage = service.mNotificationContent;
				break;
			case MESSAGE_STATE_TURN_OFF_METER:
				// set at default
				break;
			}

			// isShowNotify records that a state arrived while ImportActivity was not in the
			// resumed state.
			if (!ImportActivity.sOnResume) {
				if (!isShowNotify) {
					isShowNotify = true;

				}
			}

			service.mNotificationContent = importMessage;

			sLastState = msg.what;

			sLastMessage = importMessage;

		}

		/**
		 * The action name comes from the state code, and the extra is the text just stored by
		 * showNotification. For MESSAGE_STATE_TURN_OFF_METER no action is set, so that intent
		 * carries only the extra.
		 */
		private void sendBroadcast(Message msg, ImportMeterRecordService service) {
			Intent i = new Intent();
			String importMessage = service.mNotificationContent;

			switch (msg.what) {

			case MESSAGE_STATE_READY_START_IMPORT:
				i.setAction("com.velveria.tdlink.grx_ctm.READY_START_IMPORT");
				break;
			case MESSAGE_STATE_NEED_TO_PAIR_DEVICE:
				i.setAction("com.velveria.tdlink.grx_ctm.NEED_TO_PAIR_DEVICE");
				break;
			case MESSAGE_STATE_UNKNOWN_EXCEPTION:
				i.setAction("com.velveria.tdlink.grx_ctm.UNKNOWN_EXCEPTION");
				break;

			case MESSAGE_STATE_NEED_TO_SELECT_ONE_METER_TO_IMPORT:
				i.setAction("com.velveria.tdlink.grx_ctm.NEED_TO_SELECT_ONE_METER_TO_IMPORT");

				break;
			case MESSAGE_STATE_CONNECTED_METER_NOT_CORRECT:
				i.setAction("com.velveria.tdlink.grx_ctm.CONNECTED_METER_NOT_CORRECT");

				break;
			case MESSAGE_STATE_CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE:
				i.setAction("com.velveria.tdlink.grx_ctm.CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE");

				break;

			case MESSAGE_STATE_EXCEED_RETRY_TIMES:
				i.setAction("com.velveria.tdlink.grx_ctm.EXCEED_RETRY_TIMES");

				break;

			case MESSAGE_STATE_BT_NOT_ENABLED_EXCEPTION:
				i.setAction("com.velveria.tdlink.grx_ctm.BT_NOT_ENABLED_EXCEPTION");

				break;

			case MESSAGE_STATE_NOT_SUPPORT_METER:
				i.setAction("com.velveria.tdlink.grx_ctm.NOT_SUPPORT_METER");
				break;

			case MESSAGE_STATE_CONNECTING_METER:
				i.setAction("com.velveria.tdlink.grx_ctm.CONNECTING_METER");
				break;

			case MESSAGE_STATE_CONNECT_METER_SUCCESS:
				i.setAction("com.velveria.tdlink.grx_ctm.CONNECT_METER_SUCCESS");

				break;

			case MESSAGE_STATE_IMPORTING:
				i.setAction("com.velveria.tdlink.grx_ctm.IMPORTING");
				break;

			case MESSAGE_STATE_IMPORT_SUCCESSFUL:
				i.setAction("com.velveria.tdlink.grx_ctm.IMPORT_SUCCESSFUL");
				break;
			case MESSAGE_STATE_NO_RECORD_TO_IMPORT:
				i.setAction("com.velveria.tdlink.grx_ctm.NO_RECORD_TO_IMPORT");
				break;
			case MESSAGE_STATE_COMMUICATION_TIMEOUT:

				i.setAction("com.velveria.tdlink.grx_ctm.COMMUICATION_TIMEOUT");
				break;

			case MESSAGE_STATE_NOT_SUPPORT_BLUETOOTH:
				i.setAction("com.velveria.tdlink.grx_ctm.NOT_SUPPORT_BLUETOOTH");
				break;
			case MESSAGE_STATE_FINISH_IMPORT:
				i.setAction("com.velveria.tdlink.grx_ctm.FINISH_IMPORT");
				break;

			case MESSAGE_STATE_TURN_OFF_METER:
				break;
			}
			i.putExtra(IMPORT_MESSAGE, importMessage);
			service.getApplicationContext().sendBroadcast(i);
		}

		/**
		 * When UploadRecordService's last state is 10, its static state and message are reset and
		 * the current binding is released before binding again.
		 */
		private void startUpload() {

			if (UploadRecordService.sLastState == 10) {

				UploadRecordService.sLastState = 0;
				UploadRecordService.sLastMessage = "";

				unbindUploadService();
			}

			bindUploadService();

		}

		/**
		 * Binds through the application context only when the upload service is not marked as
		 * bound. The upload itself starts in onServiceConnected.
		 */
		private void bindUploadService() {
			if (!UploadRecordService.sBound) {
				ImportMeterRecordService service = mService.get();

				Intent intent = new Intent(service,
						UploadRecordService.class);

				service.getApplicationContext().bindService(intent,
						mUploadRecordServiceConnection,
						Context.BIND_AUTO_CREATE);
			}

		}

		/**
		 * Unbinds only when the bound flag is set and an instance is held, then clears both of the
		 * upload service's flags.
		 */
		private void unbindUploadService() {
			if (UploadRecordService.sBound && mUploadRecordService != null) {

				mUploadRecordService.getApplicationContext()
						.unbindService(mUploadRecordServiceConnection);
				UploadRecordService.sBound = false;
				UploadRecordService.sAutoUpload = false;
			}
		}

		/**
		 * On connect, it marks the upload service as bound and as an automatic upload, gives it
		 * this connection so it can unbind itself, and starts the upload. On disconnect, it clears
		 * those flags and UploadActivity.sStartUpload.
		 */
		private ServiceConnection mUploadRecordServiceConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName className,
					IBinder service) {
				UploadRecordService.UploadBinder binder = (UploadRecordService.UploadBinder) service;
				mUploadRecordService = binder.getService();

				UploadRecordService.sBound = true;
				UploadRecordService.sAutoUpload = true;

				if (UploadRecordService.sBound) {
					mUploadRecordService
							.setUploadRecordServiceConnection(mUploadRecordServiceConnection);
					mUploadRecordService
							.startUpload();
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				UploadRecordService.sBound = false;
				UploadActivity.sStartUpload = false;
				UploadRecordService.sAutoUpload = false;

			}
		};

		/**
		 * The AUTO_UPLOAD preference defaults to false. Its string form is parsed by
		 * Boolean.valueOf, so only "true" in any letter case turns the upload on.
		 */
		private Boolean getAutoUploadSW(ImportMeterRecordService service) {
			return Boolean
					.valueOf(SharePreferencesUtils
							.getValueFromSharedPreferences(service
									.getApplicationContext(),
									"AUTO_UPLOAD", false)
							.toString());
		}

	}

	private void writeLog(String msg) {
	}
}
