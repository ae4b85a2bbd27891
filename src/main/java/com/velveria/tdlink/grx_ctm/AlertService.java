/*
 * Runs a bound Android service that watches the latest meter reading and raises timed alerts.
 * Binding posts a message to a background handler thread, which starts one polling AlertThread.
 * That thread counts down an alert interval read from preferences and, when it lapses, sends a
 * TIMEOUT message to the main-thread AlertHandler. The handler checks the disconnect, battery and
 * placement codes first, then the reading against the stored target range; on a hit it plays a
 * looping ringtone, vibrates, shows a dialog on the attached activity and, if that activity is not
 * resumed, posts a notification. State is shared through static fields (run and pause flags,
 * interval values and per-error codes), and setContext must supply the activity before any alert
 * can fire.
 */
package com.velveria.tdlink.grx_ctm;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;

import com.velveria.tdlink.grx_ctm.constant.PreferenceDefaultValue;
import com.velveria.tdlink.grx_ctm.constant.TDLinkEnum;
import com.velveria.tdlink.grx_ctm.model.MedicalRecord;
import com.velveria.tdlink.grx_ctm.service.DataService;
import com.velveria.tdlink.grx_ctm.util.DateUtils;
import com.velveria.tdlink.grx_ctm.util.DbHelper;
import com.velveria.tdlink.grx_ctm.util.SharePreferencesUtils;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AlertService extends Service {
	/**
	 * Returned to every client; getService hands back this instance so a client can call
	 * setContext, updateLastRecord and the other public methods directly.
	 */
	private final IBinder mBinder = new AlertBinder();
	private Context mContext;
	/**
	 * True while the alert thread sits in its ring window after a TIMEOUT; cleared when that
	 * window ends, by stopAlertThread, or by a new out-of-range reading.
	 */
	public static boolean mThreadPaused;
	/**
	 * Run flag for AlertThread: its loop continues while this is true, and stopAlertThread clears
	 * it.
	 */
	public static boolean sThreadStarted;
	private AlertHandler mAlertHandler;
	private ServiceHandler mServiceHandler;
	public AlertDialog mAlertDialog;
	public AlertDialog.Builder mAlertDialogBuilder;
	private MediaPlayer mMediaPlayer;
	private AlertThread mAlertThread;
	private ServiceConnection mServiceConnection;
	/**
	 * Latest reading compared with mTargetLow and mTargetHigh; 0 means no reading and keeps the
	 * range checks off.
	 */
	private float mRecordValue;
	private float mTargetLow;
	private float mTargetHigh;
	private Bitmap mBmpNotify;
	private DataService mDataService;
	private SQLiteDatabase mDb;
	private DbHelper mDbHelper;
	private Vibrator mVibrator;
	private String mNotificationContent;
	private NotificationCompat.Builder mBuilder;
	private Looper mServiceLooper;
	/**
	 * Interval in milliseconds from the thread's startTime until the next TIMEOUT; 0 makes the
	 * next pass of the loop fire at once.
	 */
	private static long mEndTime;
	/**
	 * How long, in milliseconds, the paused thread waits before silencing the alert: 10000 after a
	 * TIMEOUT, 0 once the dialog's OK is pressed.
	 */
	private static long mRingtoneEndTime;
	private static final String TAG = "AlertService";

	public static final String ALERT_MESSAGE = "ALERT_MESSAGE";
	public static final String START_BY_ALERT_SERVICE = "START_BY_ALERT_SERVICE";
	// Handler message state
	public static final int MESSAGE_BIND_SERVICE = 0;
	public static final int MESSAGE_STATE_TIMEOUT = 1;
	public static final int MESSAGE_STATE_BATTERY_TIMEOUT = 2;
	public static final int MESSAGE_STATE_DISCONNECT = 3;
	public static final int MESSAGE_STATE_FINISH = 4;
	public static final int MESSAGE_STATE_TM_HIGH = 7;
	public static final int MESSAGE_STATE_TM_LOW = 8;
	public static final int MESSAGE_STATE_METER_PLACE_ERROR = 9;
	public static final String ALERT_RECORD = "ALERT_RECORD";
	public static final String STATE = "STATE";

	public static boolean sBound = false;
	public static int sLastState = 0;
	public static String sLastMessage = "";

	/**
	 * Per-error codes read by the alert thread: -1 idle, 0 asks for an immediate alert, 1 marks
	 * the error as pending for checkOtherError, -2 asks to dismiss a showing dialog and reset all
	 * three codes to -1.
	 */
	public static long mBatteryEndTime = -1;
	public static long mDisconnectEndTime = -1;
	public static long mPlaceEndTime = -1;
	/**
	 * Side of the target range for the last out-of-range reading; updateLastRecord(float, float)
	 * re-arms the alert only when this changes to TooLow or TooHigh, so repeated readings on the
	 * same side trigger nothing.
	 */
	public static TDLinkEnum.AlertKind mAlertStatus = TDLinkEnum.AlertKind.Immediately;

	public class AlertBinder extends Binder {
		public AlertService getService() {
			return AlertService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intene) {
		// startAlert runs on the background looper, not on the thread that binds.
		Message msg = mServiceHandler.obtainMessage();
		msg.what = MESSAGE_BIND_SERVICE;
		mServiceHandler.sendMessage(msg);
		// Decoded on every bind and recycled in onUnbind; showNotification uses it as the large
		// icon.
		mBmpNotify = BitmapFactory.decodeResource(getApplicationContext()
				.getResources(), R.drawable.ic_launcher);
		return mBinder;
	}

	@Override
	public void onCreate() {
		// Background looper that serves ServiceHandler; it lives until onDestroy quits it.
		HandlerThread thread = new HandlerThread("AlertServiceArguments",
				Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		// Opens the database and DataService before any thread can call updateLastRecord.
		setInstance();
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper, this);
		// Created on the thread running onCreate, so TIMEOUT and FINISH messages from AlertThread
		// are handled there rather than on the alert thread.
		mAlertHandler = new AlertHandler(this);
	}

	@Override
	public void onDestroy() {
		// Clearing the run flag lets the alert thread leave its loop and post FINISH, which
		// unbinds and releases the player.
		stopAlertThread();
		mServiceLooper.quit();
		writeLog("alert service done");
	}

	@Override
	public boolean onUnbind(Intent intent) {
		writeLog("unbind alert service");

		// Only silences a ringing alert; the alert thread keeps running until onDestroy.
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
			mVibrator.cancel();
		}

		if (mBmpNotify != null) {
			mBmpNotify.recycle();
			mBmpNotify = null;
		}
		return super.onUnbind(intent);
	}

	private void setInstance() {
		// DEMO_MODE is stored as a Boolean and read back through its string form, so a missing key
		// gives false.
		final boolean isDemo = Boolean.valueOf(SharePreferencesUtils
				.getValueFromSharedPreferences(getApplicationContext(),
						"DEMO_MODE",
						new Boolean(false)).toString());
		mDbHelper = DbHelper.getDbHelper(getApplicationContext());
		mDb = mDbHelper.openDb();
		mDataService = DataService.newInstance(mDb, isDemo);
	}

	private void startAlert() {
		// Only one alert thread may run. sThreadStarted is set before the thread starts, so a
		// stop during its set-up ends it too.
		if (mAlertThread == null && !sThreadStarted) {
			sThreadStarted = true;
			mAlertThread = new AlertThread();
			mAlertThread.start();
			writeLog("start import thread");
		}
	}

	/**
	 * Stop alert thread.
	 */
	private void stopAlertThread() {
		// Does nothing when no thread was started. The thread is not interrupted: it sees the
		// cleared flag within about a second, or only after the ring window ends if it is inside
		// its paused wait.
		if (mAlertThread != null && sThreadStarted) {
			sThreadStarted = false;
			mThreadPaused = false;
			mAlertThread = null;
			writeLog("stop alert thread");
		}
	}

	/**
	 * Handle meter place error.
	 */
	public void meterPlaceError() {
		mAlertHandler.sendEmptyMessage(MESSAGE_STATE_METER_PLACE_ERROR);
	}

	private class AlertThread extends Thread {
		@Override
		public void run() {
			Looper.prepare();
			long currentTime = 0;
			// Loads the player, target range, last stored reading and alert interval once per
			// thread start; startTime then anchors the first countdown.
			initRingtone();
			updateTarget();
			updateLastRecord();
			updateAlertMinute();
			mThreadPaused = false;
			long startTime = currentTime = System.currentTimeMillis();
			mRingtoneEndTime = 0;
			while (sThreadStarted) {
				try {
					// Any exception in a pass, including a failed cast, is swallowed by the catch
					// below and the loop goes on.
					MainActivity mainActivity = (MainActivity) mContext;
					// A pending disconnect code keeps the loop active even when the activity is
					// not measuring.
					if (mainActivity == null
							|| (!mainActivity.isMeasure() && mDisconnectEndTime == -1)) {
						// no activity attached, or not measuring
						if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
							mMediaPlayer.stop();
							mVibrator.cancel();
						}

						Thread.sleep(1000);
						continue;
					}

					// an alert is ringing; stop it once mRingtoneEndTime has
					// elapsed
					if (mThreadPaused) {
						long ringingTime = System.currentTimeMillis();
						while (true) {
							long currentTime1 = System.currentTimeMillis();
							// Exits within a second of the 10 s ring limit. It also exits on the
							// next pass if the dialog's OK button sets mRingtoneEndTime to 0. A
							// check that found the value in range never started the player. A
							// new reading that asked for an immediate alert meanwhile cleared
							// mThreadPaused and keeps its zero interval.
							if ((currentTime1 - ringingTime) > mRingtoneEndTime) {
								if (mMediaPlayer.isPlaying())
									mMediaPlayer.stop();
								mVibrator.cancel();
								if (mThreadPaused)
									updateAlertMinute();// start a new round of alert
								startTime = System.currentTimeMillis();// reset start time
								mThreadPaused = false;// reset status to normal
								break;
							}
							Thread.sleep(1000);
						}
					} else {
						currentTime = System.currentTimeMillis();
						// Example: with TM_ALERT_MIN at 0 the interval is 300000 ms, so TIMEOUT
						// fires on the first pass more than five minutes after startTime.
						if (currentTime - startTime > mEndTime) {
							mThreadPaused = true;// set status to standby
							mAlertHandler.sendEmptyMessage(MESSAGE_STATE_TIMEOUT);
							mRingtoneEndTime = 1000 * 10; // stop ringtone after 10
															// seconds
						} else if (mBatteryEndTime == 0) {
							mBatteryEndTime = 1;
							setAlertMinute(0);
						} else if (mDisconnectEndTime == 0) {
							mDisconnectEndTime = 1;
							setAlertMinute(0);
						} else if (mPlaceEndTime == 0) {
							mPlaceEndTime = 1;
							setAlertMinute(0);
						} else {
							// A -2 code clears the dialog and resets all codes only while a dialog
							// is showing; otherwise the codes stay as they are.
							if (mDisconnectEndTime == -2 || mBatteryEndTime == -2
									|| mPlaceEndTime == -2) {
								// dismiss dialog, and set status to normal
								if (mAlertDialog != null && mAlertDialog.isShowing()) {
									mAlertDialog.dismiss();
									mRingtoneEndTime = 0;
									mAlertDialog = null;
									mAlertDialogBuilder = null;
									mDisconnectEndTime = -1;
									mBatteryEndTime = -1;
									mPlaceEndTime = -1;
								}
							}
						}
					}
					Thread.sleep(1000);
				} catch (Exception e) {

				}
			}

			mAlertHandler.sendEmptyMessage(MESSAGE_STATE_FINISH);// send alert
																	// finish
																	// message
																	// to handler
			// Runs what is left for this thread's looper, then ends the thread.
			Looper.myLooper().quitSafely();
			Looper.loop();
		}
	}

	private static class AlertHandler extends Handler {
		/**
		 * Held weakly; messages that arrive after the service is collected are dropped.
		 */
		private final WeakReference<AlertService> mService;
		private UploadRecordService mUploadRecordService;

		public AlertHandler(AlertService service) {
			mService = new WeakReference<AlertService>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg != null && mService != null) {
				AlertService service = mService.get();
				if (service != null) {
					sendBroadcast(msg, service);
				}
			}
		}

		private void sendBroadcast(Message msg, AlertService service) {
			// The intent is sent for every message and carries mNotificationContent as it stood
			// before this message was handled.
			Intent i = new Intent();
			String message = service.mNotificationContent;

			switch (msg.what) {
			case MESSAGE_STATE_FINISH:
				unBindService(msg, service);
				break;
			case MESSAGE_STATE_TIMEOUT:
				// Device errors take priority: the reading is checked against the range only when
				// no disconnect, battery or placement alert was raised.
				if (!service.checkOtherError()) {
					service.checkRecordRange();
				}
				break;
			}

			i.putExtra(ALERT_MESSAGE, message);
			service.getApplicationContext().sendBroadcast(i);
		}

		private void unBindService(Message msg, AlertService service) {
			// sBound is static, so only the first FINISH unbinds. The player is released on
			// every FINISH, so initRingtone must run again before the next alert.
			if (msg.what == MESSAGE_STATE_FINISH && sBound
					&& service.mServiceConnection != null) {
				service.getApplicationContext().unbindService(
						service.mServiceConnection);
				sBound = false;
			}
			if (service.mMediaPlayer != null) {
				if (service.mMediaPlayer.isPlaying())
					service.mMediaPlayer.stop();
				service.mMediaPlayer.release();
				service.mMediaPlayer = null;
				service.mVibrator.cancel();
			}
		}
	}

	private static final class ServiceHandler extends Handler {
		private final WeakReference<AlertService> mService;

		public ServiceHandler(Looper looper, AlertService service) {
			super(looper);
			mService = new WeakReference<AlertService>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			AlertService service = mService.get();

			if (service != null) {
				switch (msg.what) {
				// Only bind requests are handled here; other codes are ignored.
				case MESSAGE_BIND_SERVICE:
					Log.i(TAG, "bind alert service");
					service.startAlert();
					break;
				}
			}
		}
	}

	/**
	 * Builds a looping player on the ring stream from RINGTONE_URL, or from the default
	 * notification sound when that preference is empty. The player is left unprepared;
	 * checkOtherError and checkRecordRange call prepare before start. If setDataSource throws, the
	 * trace is printed and stream type and looping stay unset.
	 */
	private void initRingtone() {
		Uri notification = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		mMediaPlayer = new MediaPlayer();
		mVibrator = (Vibrator) getApplicationContext().getSystemService(
				Context.VIBRATOR_SERVICE);

		try {
			String ringtone = SharePreferencesUtils
					.getValueFromSharedPreferences(getApplicationContext(),
							"RINGTONE_URL", "")
					.toString();
			Uri uri = Uri.parse(ringtone);

			if (TextUtils.isEmpty(ringtone)) {
				mMediaPlayer.setDataSource(this, notification);
			} else {
				mMediaPlayer.setDataSource(this, uri);
			}

			AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
			mMediaPlayer.setLooping(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same set-up as initRingtone, but it first stops and releases any current player so a changed
	 * RINGTONE_URL applies to the next alert; the vibrator set by initRingtone is reused.
	 */
	public void updateRingtone() {
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
			mVibrator.cancel();
		}

		Uri notification = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		mMediaPlayer = new MediaPlayer();

		try {
			String ringtone = SharePreferencesUtils
					.getValueFromSharedPreferences(getApplicationContext(),
							"RINGTONE_URL", "")
					.toString();
			Uri uri = Uri.parse(ringtone);

			if (TextUtils.isEmpty(ringtone)) {
				mMediaPlayer.setDataSource(this, notification);
			} else {
				mMediaPlayer.setDataSource(this, uri);
			}

			AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
			mMediaPlayer.setLooping(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set context.
	 * 
	 * @param context
	 *            the main activity
	 */
	public void setContext(Context context) {
		// The alert thread casts this to MainActivity and idles while it is null.
		this.mContext = context;
	}

	/**
	 * Set alert minutes.
	 * 
	 * @param milliSeconds
	 *            millisecond of timeout
	 */
	public void setAlertMinute(long milliSeconds) {
		// 0 makes the alert thread fire a TIMEOUT on its next pass; the interval counts from the
		// thread's current startTime.
		mEndTime = milliSeconds;
	}

	/**
	 * Update alert minutes setting from SharedPreferences.
	 */
	public void updateAlertMinute() {
		final boolean isDemo = Boolean.valueOf(SharePreferencesUtils
				.getValueFromSharedPreferences(getApplicationContext(),
						"DEMO_MODE",
						new Boolean(false)).toString());
		// TM_ALERT_MIN holds a choice index: 0, 1 and 2 map to 5, 30 and 60 minutes, and any other
		// number is taken as minutes. Example: "1" gives 30 * 60000 = 1800000 ms. A non-numeric
		// value throws NumberFormatException.
		int minute = Integer.valueOf(SharePreferencesUtils
				.getValueFromSharedPreferences(getApplicationContext(),
						"TM_ALERT_MIN", "0")
				.toString());

		switch (minute) {
		case 0:
			minute = 5;
			break;
		case 1:
			minute = 30;
			break;
		case 2:
			minute = 60;
			break;
		}

		long milliSeconds = minute * 60000L;
		mEndTime = milliSeconds;
	}

	/**
	 * Update target value from SharedPreferences.
	 */
	public void updateTarget() {
		mTargetLow = Float.valueOf(SharePreferencesUtils
				.getValueFromSharedPreferences(getApplicationContext(),
						"TM_TARGET_LOW",
						PreferenceDefaultValue.TM_TARGET_LOW).toString());
		mTargetHigh = Float.valueOf(SharePreferencesUtils
				.getValueFromSharedPreferences(getApplicationContext(),
						"TM_TARGET_HIGH",
						PreferenceDefaultValue.TM_TARGET_HIGH).toString());
	}

	/**
	 * Update last record value from database.
	 */
	private void updateLastRecord() {
		final boolean isDemo = Boolean.valueOf(SharePreferencesUtils
				.getValueFromSharedPreferences(getApplicationContext(),
						"DEMO_MODE",
						new Boolean(false)).toString());
		// Takes value1 of the first record returned; an empty list leaves mRecordValue unchanged,
		// and its initial 0 keeps the range checks off.
		List<MedicalRecord> list = mDataService.findMedicalRecord(isDemo);

		if (list.size() > 0) {
			mRecordValue = (float) list.get(0).getValue1();
		}
	}

	/**
	 * Update cached record value, and trigger an immediate alert when the
	 * value newly falls out of the target range.
	 * 
	 * @param currentTempValue
	 *            current record value
	 * @param lastTempValue
	 *            previous record value
	 */
	public void updateLastRecord(float currentTempValue, float lastTempValue) {
		mRecordValue = currentTempValue;

		// Low is tested first, and a reading of exactly 4369 after scaling by 100 counts as low
		// whatever the targets are. Example: targets 36.0 and 37.5 with status Normally, a reading
		// of 35.2 sets TooLow and interval 0; a following 35.0 does nothing because the status is
		// already TooLow.
		if (mRecordValue != 0
				&& (mRecordValue * 1000 / 10 == 4369 || mRecordValue < mTargetLow)) {
			if (mAlertStatus == TDLinkEnum.AlertKind.Immediately
					|| mAlertStatus == TDLinkEnum.AlertKind.TooHigh
					|| mAlertStatus == TDLinkEnum.AlertKind.Normally) {
				mAlertStatus = TDLinkEnum.AlertKind.TooLow;
				mThreadPaused = false;
				setAlertMinute(0);
			}
		} else if (mRecordValue != 0
				&& (mRecordValue * 1000 / 10 == 61166 || mRecordValue > mTargetHigh)) {
			if (mAlertStatus == TDLinkEnum.AlertKind.Immediately
					|| mAlertStatus == TDLinkEnum.AlertKind.TooLow
					|| mAlertStatus == TDLinkEnum.AlertKind.Normally) {
				mAlertStatus = TDLinkEnum.AlertKind.TooHigh;
				mThreadPaused = false;
				setAlertMinute(0);
			}
		}
	}

	/**
	 * Check other errors.
	 * 
	 * @return false if no error
	 */
	public boolean checkOtherError() {
		// Disconnect wins over low battery, which wins over placement, so one code is reported per
		// call. prepare relies on the data source set by initRingtone. Any exception, such as one
		// from a null mContext, is printed and the method returns false.
		try {
			int resId = -1, message = -1;

			if (mDisconnectEndTime == 1) {
				resId = R.string.meter_disconnect;
				message = MESSAGE_STATE_DISCONNECT;
			} else if (mBatteryEndTime == 1) {
				resId = R.string.meter_battery_low_error;
				message = MESSAGE_STATE_BATTERY_TIMEOUT;
			} else if (mPlaceEndTime == 1) {
				resId = R.string.meter_place_error;
				message = MESSAGE_STATE_METER_PLACE_ERROR;
			}

			if (resId != -1) {
				mMediaPlayer.prepare();
				mMediaPlayer.start();
				// Vibration pattern: 0 ms wait, 100 ms on, 1000 ms off; repeat index 0 loops it
				// until mVibrator.cancel.
				long[] pattern = { 0, 100, 1000 };
				mVibrator.vibrate(pattern, 0);

				Locale locale = mContext.getResources().getConfiguration().locale;
				showAlertDialog(String.format("%s\n%s", DateUtils
						.getDateString(mContext, locale,
								new Date(System.currentTimeMillis()), true,
								true), mContext.getResources().getString(
						resId)));

				// The dialog is built either way; the notification is added only while
				// MainActivity is not resumed.
				if (!MainActivity.sOnResume) {
					Message msg = mAlertHandler.obtainMessage(message);
					showNotification(msg, this);
				}

				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Compare last record value and target value, then show notification and
	 * ring the device if the record value is out of range.
	 */
	public void checkRecordRange() {
		MainActivity activity = (MainActivity) mContext;

		// Alerts only for a nonzero reading while the activity is measuring; in every case the
		// interval is reloaded from preferences at the end for the next countdown.
		if (mRecordValue != 0 && activity.isMeasure()) {
			try {
				int resId = -1;
				int message = -1;

				boolean isErrorLow = mRecordValue * 1000 / 10 == 4369;
				boolean isErrorHigh = mRecordValue * 1000 / 10 == 61166;

				if ((isErrorLow || isErrorHigh || mRecordValue < mTargetLow || mRecordValue > mTargetHigh)) {
					// A value below mTargetLow, or the low error value, reports low; every other
					// out-of-range case reports high. Example: targets 36.0 and 37.5 with a
					// reading of 38.1 give alert_tm_high.
					if (isErrorLow || mRecordValue < mTargetLow) {
						resId = R.string.alert_tm_low;
						message = MESSAGE_STATE_TM_LOW;
					} else {
						resId = R.string.alert_tm_high;
						message = MESSAGE_STATE_TM_HIGH;
					}
				}

				if (resId != -1) {
					mMediaPlayer.prepare();
					mMediaPlayer.start();
					long[] pattern = { 0, 100, 1000 };
					mVibrator.vibrate(pattern, 0);

					Locale locale = mContext.getResources()
							.getConfiguration().locale;
					showAlertDialog(String.format("%s\n%s", DateUtils
							.getDateString(mContext, locale,
									new Date(System.currentTimeMillis()), true,
									true), mContext.getResources().getString(
							resId)));

					if (!MainActivity.sOnResume) {
						Message msg = mAlertHandler.obtainMessage(message);
						Bundle bundle = new Bundle();
						bundle.putDouble(ALERT_RECORD, mRecordValue);
						msg.setData(bundle);
						showNotification(msg, this);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		updateAlertMinute();
	}

	private void showNotification(String title, String content, Message msg) {
		// initialize notification building
		int id = 1388;
		mBuilder = new NotificationCompat.Builder(this);
		mBuilder.setSmallIcon(R.drawable.ic_notification_launcher);
		mBuilder.setLargeIcon(mBmpNotify);
		mBuilder.setAutoCancel(true);

		// this intent helps Android to start correct parent activity and
		// recreate import activity
		Intent resultIntent = new Intent(this, ImportActivity.class);
		resultIntent.putExtra(START_BY_ALERT_SERVICE, true);
		resultIntent.putExtra(STATE, msg.what);
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

		// prepare action for clicking on notification
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addParentStack(ImportActivity.class);
		stackBuilder.addNextIntent(resultIntent);

		// setup pending intent for activity replacement of clicking on
		// notification
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);

		// setup notification
		mBuilder.setContentTitle(title);
		mBuilder.setContentText(content);

		// show notification
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.notify(id, mBuilder.build());

	}

	private void showNotification(Message msg, AlertService service) {
		String title = service.getString(R.string.alert_notify);
		String content = "";

		// Codes without a case here, such as TIMEOUT, leave the content empty.
		switch (msg.what) {
		case MESSAGE_STATE_TM_LOW:
			content = service.getString(R.string.alert_tm_low);
			break;
		case MESSAGE_STATE_TM_HIGH:
			content = service.getString(R.string.alert_tm_high);
			break;
		case MESSAGE_STATE_BATTERY_TIMEOUT:
			content = service.getString(R.string.meter_battery_low_error);
			break;
		case MESSAGE_STATE_DISCONNECT:
			content = service.getString(R.string.meter_disconnect);
			break;
		case MESSAGE_STATE_METER_PLACE_ERROR:
			content = service.getString(R.string.meter_place_error);
			break;
		}

		if (!MainActivity.sOnResume) {
			service.showNotification(title, content, msg);

			// While the activity is in the background an existing dialog is hidden and given the
			// same text as the notification.
			if (mAlertDialog != null) {
				mAlertDialogBuilder.setMessage(content);
				mAlertDialog.setMessage(content);
				mAlertDialog.hide();
			}
		}

		// Kept for the broadcast that AlertHandler sends with its later messages.
		service.mNotificationContent = content;
	}

	private void showAlertDialog(String message) {
		// The builder is made once and cleared only by OK; until then later calls just replace the
		// message text.
		if (mAlertDialogBuilder == null) {
			mAlertDialogBuilder = new AlertDialog.Builder(mContext);
			mAlertDialogBuilder
					.setTitle(R.string.setting_title)
					.setMessage(message)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Zero lets the paused alert thread stop the sound on its next
									// check, and resetting the codes to -1 keeps the next TIMEOUT
									// from reporting the same device error again.
									mRingtoneEndTime = 0;
									mAlertDialog = null;
									mAlertDialogBuilder = null;

									if (mDisconnectEndTime != -1) {
										mDisconnectEndTime = -1;
									}

									if (mBatteryEndTime != -1) {
										mBatteryEndTime = -1;
									}

									if (mPlaceEndTime != -1) {
										mPlaceEndTime = -1;
									}
								}
							});
			// Not cancelable, so only the OK button dismisses it.
			mAlertDialogBuilder.setCancelable(false);

			try {
				// The dialog is shown only when MainActivity is resumed; otherwise only the
				// builder exists and mAlertDialog stays null. An exception from show is swallowed.
				if (MainActivity.sOnResume) {
					mAlertDialog = mAlertDialogBuilder.show();
				}
			} catch (Exception e) {
			}
		} else {
			mAlertDialogBuilder.setMessage(message);
			// the dialog is only created when the activity was resumed
			if (mAlertDialog != null) {
				mAlertDialog.setMessage(message);
			}
		}
	}

	private void writeLog(String message) {
	}
}
