/*
 * Runs the upload on a background thread started through the bound service. Every outcome goes
 * through a handler on the main looper, which stores the latest state and text in static fields,
 * broadcasts it as an intent and, for automatic uploads, mirrors it in a notification. The thread
 * checks connectivity and the URL, picks an encryption key, then posts each pending record of the
 * Ear measurement type. For each accepted record it stores the returned system id and, if set,
 * deletes the record. Each run ends with a FINISH_UPLOAD message sent after its outcome message.
 */
package com.velveria.tdlink.grx_ctm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.tdlink.grx_ctm.constant.TDLinkConst;
import com.velveria.tdlink.grx_ctm.constant.TDLinkEnum;
import com.velveria.tdlink.grx_ctm.dao.MedicalRecordDao;
import com.velveria.tdlink.grx_ctm.exception.NoInternetException;
import com.velveria.tdlink.grx_ctm.exception.UploadException;
import com.velveria.tdlink.grx_ctm.exception.UploadParamsException;
import com.velveria.tdlink.grx_ctm.fragment.UploadFragment;
import com.velveria.tdlink.grx_ctm.model.TeleHealthSystemUrl;
import com.velveria.tdlink.grx_ctm.service.SettingService;
import com.velveria.tdlink.grx_ctm.util.AES128Utils;
import com.velveria.tdlink.grx_ctm.util.DbHelper;
import com.velveria.tdlink.grx_ctm.util.InternetUtils;
import com.velveria.tdlink.grx_ctm.util.SharePreferencesUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Sends the records not yet uploaded to the tele-health URL set in Settings, one POST per record,
 * and marks each record the gateway accepts. Its states are broadcast to UploadFragment; every
 * broadcast carries UPLOAD_MESSAGE. The request and answer formats are described in the README.
 */
public class UploadRecordService extends Service {

	/**
	 * State codes carried in Message.what from the upload thread to UploadHandler; getAction maps
	 * each one except MESSAGE_BIND_SERVICE to an UploadFragment intent action.
	 */
	public static final int MESSAGE_BIND_SERVICE = 0;
	public static final int MESSAGE_STATE_UPLOADING = 1;
	public static final int MESSAGE_STATE_ONE_RECORD_UPLOAD_DONE = 2;
	public static final int MESSAGE_STATE_UPLOAD_DONE = 3;
	public static final int MESSAGE_STATE_UPLOAD_FAIL = 4;
	public static final int MESSAGE_STATE_NO_RECORD_TO_UPLOAD = 5;
	public static final int MESSAGE_STATE_NO_INTERNET = 6;
	public static final int MESSAGE_STATE_UPLOAD_PARAMS_ERROR = 7;
	public static final int MESSAGE_STATE_UPLOAD_EXCEPTION = 8;
	public static final int MESSAGE_STATE_KEEP_SCREEN_ON = 9;
	public static final int MESSAGE_STATE_FINISH_UPLOAD = 10;
	public static final int MESSAGE_STATE_CONNECT_FAIL = 11;

	public static final String UPLOAD_MESSAGE = "UPLOAD_MESSAGE";
	private static final String UPLOAD_PARAM_ERROR = "UPLOAD_PARAM_ERROR";
	private static final int UPLOAD_NOTIFICATION_ID = 1389;

	/**
	 * Written only by UploadHandler on the main thread: the what and the text of the last handled
	 * message, so a screen opened later can show where the upload stands.
	 */
	public static int sLastState = 0;
	public static String sLastMessage = "";
	public static boolean sBound = false;
	/**
	 * When true, each handled state except FINISH_UPLOAD is also shown as a notification.
	 */
	public static boolean sAutoUpload = false;
	/**
	 * Static, so it guards across service instances; it is set in startUpload and cleared in the
	 * run's finally block.
	 */
	public static boolean sUploadThreadStarted = false;

	private final IBinder mBinder = new UploadBinder();
	private ServiceConnection mUploadRecordServiceConnection;
	private UploadHandler mHandler;
	private Thread mUploadThread;

	public class UploadBinder extends Binder {
		public UploadRecordService getService() {
			return UploadRecordService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The handler posts onto the main looper and holds this service only through a weak
		// reference.
		mHandler = new UploadHandler(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Only the reference is dropped; a thread that is already running carries on and still
		// reports through mHandler.
		mUploadThread = null;
		return super.onUnbind(intent);
	}

	public void setUploadRecordServiceConnection(ServiceConnection connection) {
		mUploadRecordServiceConnection = connection;
	}

	/**
	 * Starts the upload unless one is running.
	 */
	public synchronized void startUpload() {
		// A call made while a run is in progress does nothing, since the flag stays set until the
		// run's finally block clears it.
		if (!sUploadThreadStarted) {
			sUploadThreadStarted = true;
			mUploadThread = new Thread(new UploadRunnable(getApplicationContext()));
			mUploadThread.start();
		}
	}

	private class UploadRunnable implements Runnable {
		private final Context mContext;

		UploadRunnable(Context context) {
			mContext = context;
		}

		@Override
		public void run() {
			// Each failure becomes one state message. The module's own exception types are caught
			// first so each keeps its own state; any other IOException is reported as a connection
			// failure and anything else as a general exception.
			try {
				upload();
			} catch (NoInternetException e) {
				mHandler.sendEmptyMessage(MESSAGE_STATE_NO_INTERNET);
			} catch (UploadParamsException e) {
				Message msg = mHandler.obtainMessage(MESSAGE_STATE_UPLOAD_PARAMS_ERROR);
				msg.getData().putSerializable(UPLOAD_PARAM_ERROR, e.getErrorCode());
				mHandler.sendMessage(msg);
			} catch (UploadException e) {
				Message msg = mHandler.obtainMessage(MESSAGE_STATE_UPLOAD_FAIL);
				msg.getData().putString(UPLOAD_MESSAGE, e.getResponseResultCode());
				mHandler.sendMessage(msg);
			} catch (IOException e) {
				mHandler.sendEmptyMessage(MESSAGE_STATE_CONNECT_FAIL);
			} catch (Exception e) {
				mHandler.sendEmptyMessage(MESSAGE_STATE_UPLOAD_EXCEPTION);
			} finally {
				// Runs whatever the outcome, so a new upload can be started afterwards. Both
				// messages go through the same main-looper queue, so FINISH_UPLOAD is always
				// handled after the outcome message.
				sUploadThreadStarted = false;
				mHandler.sendEmptyMessage(MESSAGE_STATE_FINISH_UPLOAD);
			}
		}

		private void upload() throws IOException {
			// The checks run before anything is read or sent: connectivity first, then the URL,
			// then the pending records. The first check that fails ends the run with its
			// exception.
			if (!InternetUtils.isOnLine(mContext)) {
				throw new NoInternetException();
			}

			// The saved URL is trimmed, so surrounding spaces affect neither the empty check nor
			// the pattern match.
			String url = SharePreferencesUtils.getValueFromSharedPreferences(mContext, "TELEHEALTH_URL", "").toString().trim();
			if (TextUtils.isEmpty(url)) {
				throw new UploadParamsException(TDLinkEnum.UploadParamErrorCode.UnknownURL);
			} else if (!Patterns.WEB_URL.matcher(url).matches()) {
				throw new UploadParamsException(TDLinkEnum.UploadParamErrorCode.InvalidURL);
			}

			boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(mContext, "DEMO_MODE", false).toString());
			SQLiteDatabase db = DbHelper.getDbHelper(mContext).openDb();

			// A site of the list that requires it gets the records encrypted with its key.
			byte[] key = null;
			// The loop does not stop at the first match. If several entries match the URL
			// case-insensitively and require encryption, the key of the last one is used; with no
			// match the key stays null and the body is sent as a plain form.
			for (TeleHealthSystemUrl site : SettingService.newInstance(db, isDemo).findForaCareTeleHealthServiceList(mContext)) {
				if (site.getUrl().equalsIgnoreCase(url) && site.isEncryption()) {
					key = site.getEncryptionKey();
				}
			}

			MedicalRecordDao dao = new MedicalRecordDao(db);
			List<Object[]> records = dao.findNotUploadedMedicalRecord(
					String.valueOf(PCLinkLibraryEnum.MeasurementType.Ear.getValue()), isDemo);
			// An empty list is reported through the parameter-error state with the code
			// NoUploadRecord, which getMessage turns into the no-record text.
			if (records.isEmpty()) {
				throw new UploadParamsException(TDLinkEnum.UploadParamErrorCode.NoUploadRecord);
			}

			// Sent only after the checks pass and records exist, so UPLOADING never appears for a
			// run that failed its checks.
			mHandler.sendEmptyMessage(MESSAGE_STATE_UPLOADING);

			boolean autoDelete = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(mContext, "AUTO_DELETE", false).toString());
			int count = 0;
			// Records are sent one after another. If the third post throws, the first two are
			// already marked (and deleted when AUTO_DELETE is on), the rest stay pending and
			// LAST_UPLOAD_TIME is not written.
			for (Object[] record : records) {
				String sysId = post(url, toRequest(record), key);
				// Stores the system id returned by the gateway; it is an empty string when the
				// answer carried only a result code.
				dao.updateMedicalRecordRecStatus((Integer) record[0], sysId);
				// The delete runs after the status update, so with AUTO_DELETE on, an accepted
				// record is removed instead of kept.
				if (autoDelete) {
					dao.deleteMedicalRecord((Integer) record[0]);
				}

				count++;
				// Carries the running count, for example 3 after the third record, which
				// getMessage turns into the plural progress text.
				Message msg = mHandler.obtainMessage(MESSAGE_STATE_ONE_RECORD_UPLOAD_DONE);
				msg.getData().putInt(TDLinkConst.UPLOAD_RECORD_SIZE, count);
				mHandler.sendMessage(msg);
			}

			// Written only after every record was accepted, as milliseconds since the epoch.
			SharePreferencesUtils.setValueToSharedPreferences(mContext, "LAST_UPLOAD_TIME", System.currentTimeMillis());
			mHandler.sendEmptyMessage(MESSAGE_STATE_UPLOAD_DONE);
		}
	}

	/**
	 * One record as form fields: the gateway, the meter and the reading (°C).
	 */
	private static String toRequest(Object[] record) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append(TDLinkConst.GATEWAY_ID).append('=').append(TDLinkConst.GATEWAY_ID_VALUE);
		sb.append('&').append(TDLinkConst.GATEWAY_TYPE).append('=').append(TDLinkConst.GATEWAY_TYPE_VALUE);
		// Only the two meter values are URL-encoded; the record id, type, time and reading from
		// positions 0, 1, 2 and 4 are appended in their plain string form.
		sb.append('&').append("DEVICE_TYPE").append('=').append(URLEncoder.encode(String.valueOf(record[10]), "UTF-8"));
		sb.append('&').append("DEVICE_ID").append('=').append(URLEncoder.encode(String.valueOf(record[11]), "UTF-8"));
		sb.append('&').append(TDLinkConst.MEDICAL_RECORD_ID).append('=').append(record[0]);
		sb.append('&').append("M_TYPE").append('=').append(record[1]);
		sb.append('&').append("M_DATETIME").append('=').append(record[2]);
		sb.append('&').append("VALUE_1").append('=').append(record[4]);
		return sb.toString();
	}

	/**
	 * Posts one request and returns the system id the gateway gives the record. The answer is
	 * "resultCode,systemId"; codes other than 200, 2000 and 2003 throw an UploadException.
	 */
	private static String post(String url, String body, byte[] key) throws IOException {
		String contentType = "application/x-www-form-urlencoded";
		// With a key, the whole form string is encrypted through AES128Utils, Base64-encoded
		// without line breaks and sent as text/plain instead of as a form.
		if (key != null) {
			body = Base64.encodeToString(AES128Utils.doEncrypt(key, body), Base64.NO_WRAP);
			contentType = "text/plain";
		}

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Both timeouts are 10 seconds; a timeout surfaces as an IOException, which the run
			// reports as a connection failure.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", contentType + "; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();

			int status = connection.getResponseCode();
			// A status of 400 or above reads the error stream, which may be null; in that case the
			// answer stays empty and the code check below fails.
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			String answer = "";
			if (in != null) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				// Only the first line of the body is used; readLine returns null for an empty
				// body, which the next step handles.
				answer = reader.readLine();
				reader.close();
			}
			// The split keeps everything after the first comma: "2000,AB,CD" gives the code "2000"
			// and the system id "AB,CD", while "2003" alone gives an empty id.
			String[] parts = (answer == null ? "" : answer.trim()).split(",", 2);
			String resultCode = parts[0];

			// Acceptance depends only on the code in the body, not on the HTTP status, so an
			// error-stream answer that starts with an accepted code still counts as accepted.
			if (resultCode.equals(TDLinkEnum.UploadStatusEnum.Successful.getValue())
					|| resultCode.equals(TDLinkEnum.UploadStatusEnum.DiarySuccessful.getValue())
					|| resultCode.equals(TDLinkEnum.UploadStatusEnum.AlreadyExistRecord.getValue())) {
				return parts.length > 1 ? parts[1] : "";
			}
			// The result code is kept so the run can pass it on in UPLOAD_MESSAGE, where
			// getMessage checks it against NoMappingAccount.
			throw new UploadException(answer, status, resultCode);
		} finally {
			// Runs on success and on every throw, so the connection is released each time.
			connection.disconnect();
		}
	}

	/**
	 * A static nested class holding the service weakly, so queued messages do not keep a destroyed
	 * service alive.
	 */
	static class UploadHandler extends Handler {
		private final WeakReference<UploadRecordService> mService;

		UploadHandler(UploadRecordService service) {
			super(Looper.getMainLooper());
			mService = new WeakReference<UploadRecordService>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			// Once the service has been collected, messages are dropped and the static last state
			// is left unchanged.
			UploadRecordService service = mService.get();
			if (service == null) {
				return;
			}

			// The text is worked out before sLastState and sLastMessage change, so the default
			// case still reads the message of the previous state.
			String message = getMessage(msg, service);
			sLastState = msg.what;
			sLastMessage = message;

			// A null action, as for MESSAGE_BIND_SERVICE, skips the broadcast.
			String action = getAction(msg.what);
			if (action != null) {
				Intent intent = new Intent(action);
				intent.putExtra(UPLOAD_MESSAGE, message);
				service.getApplicationContext().sendBroadcast(intent);
			}

			// FINISH_UPLOAD is left out because its text only repeats the notification just shown.
			if (sAutoUpload && msg.what != MESSAGE_STATE_FINISH_UPLOAD) {
				showNotification(service, message);
			}
		}

		private String getMessage(Message msg, UploadRecordService service) {
			Bundle data = msg.getData();
			switch (msg.what) {
				case MESSAGE_STATE_UPLOADING:
					return service.getString(R.string.upload_message_uploading);
				case MESSAGE_STATE_ONE_RECORD_UPLOAD_DONE:
					// For example, a count of 1 selects the singular form and a count of 3 the
					// plural form, each filled in with the number.
					int count = data.getInt(TDLinkConst.UPLOAD_RECORD_SIZE);
					return service.getResources().getQuantityString(R.plurals.upload_message_upload_records, count, count);
				case MESSAGE_STATE_UPLOAD_DONE:
					return service.getString(R.string.upload_message_upload_successful);
				case MESSAGE_STATE_UPLOAD_FAIL:
					// The gateway's result code selects the no-mapping text; any other code gives
					// the general failure text.
					if (TDLinkEnum.UploadStatusEnum.NoMappingAccount.getValue().equals(data.getString(UPLOAD_MESSAGE))) {
						return service.getString(R.string.upload_message_no_mapping_result);
					}
					return service.getString(R.string.upload_message_upload_fail);
				case MESSAGE_STATE_NO_RECORD_TO_UPLOAD:
					return service.getString(R.string.upload_message_no_record_to_upload);
				case MESSAGE_STATE_NO_INTERNET:
					return service.getString(R.string.connet_to_internet);
				case MESSAGE_STATE_UPLOAD_PARAMS_ERROR:
					// The run stored the error code as a Serializable; NoUploadRecord, like any
					// code not listed here, falls to the default no-record text.
					switch ((TDLinkEnum.UploadParamErrorCode) data.getSerializable(UPLOAD_PARAM_ERROR)) {
						case UnknownURL:
							return service.getString(R.string.upload_message_url_is_empty);
						case InvalidURL:
							return service.getString(R.string.upload_message_url_error);
						case NoInternet:
							return service.getString(R.string.connet_to_internet);
						default:
							return service.getString(R.string.upload_message_no_record_to_upload);
					}
				case MESSAGE_STATE_UPLOAD_EXCEPTION:
					return service.getString(R.string.upload_message_upload_fail);
				case MESSAGE_STATE_CONNECT_FAIL:
					return service.getString(R.string.upload_message_connection_fail);
				default:
					// FINISH_UPLOAD repeats the previous message.
					return sLastMessage;
			}
		}

		private String getAction(int state) {
			switch (state) {
				case MESSAGE_STATE_UPLOADING: return UploadFragment.INTENT_UPLOADING;
				case MESSAGE_STATE_ONE_RECORD_UPLOAD_DONE: return UploadFragment.INTENT_ONE_RECORD_UPLOAD_DONE;
				case MESSAGE_STATE_UPLOAD_DONE: return UploadFragment.INTENT_UPLOAD_DONE;
				case MESSAGE_STATE_UPLOAD_FAIL: return UploadFragment.INTENT_UPLOAD_FAIL;
				case MESSAGE_STATE_NO_RECORD_TO_UPLOAD: return UploadFragment.INTENT_NO_RECORD_TO_UPLOAD;
				case MESSAGE_STATE_NO_INTERNET: return UploadFragment.INTENT_NO_INTERNET;
				case MESSAGE_STATE_UPLOAD_PARAMS_ERROR: return UploadFragment.INTENT_UPLOAD_PARAMS_ERROR;
				case MESSAGE_STATE_UPLOAD_EXCEPTION: return UploadFragment.INTENT_UPLOAD_EXCEPTION;
				case MESSAGE_STATE_KEEP_SCREEN_ON: return UploadFragment.INTENT_KEEP_SCREEN_ON;
				case MESSAGE_STATE_FINISH_UPLOAD: return UploadFragment.INTENT_FINISH_UPLOAD;
				case MESSAGE_STATE_CONNECT_FAIL: return UploadFragment.INTENT_CONNECT_FAIL;
				default: return null;
			}
		}

		/**
		 * An upload started by the import has no screen: it reports in a notification.
		 */
		private void showNotification(UploadRecordService service, String message) {
			// Tapping the notification opens UploadActivity in a new task, or brings an existing
			// one to the front.
			Intent intent = new Intent(service, UploadActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			PendingIntent pendingIntent = PendingIntent.getActivity(service, 0, intent, PendingIntent.FLAG_IMMUTABLE);

			Notification notification = new Notification.Builder(service)
					.setSmallIcon(R.drawable.ic_notification_launcher)
					.setContentTitle(service.getString(R.string.auto_upload))
					.setContentText(message)
					.setContentIntent(pendingIntent)
					.setAutoCancel(true)
					.build();
			NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
			// Posting under the fixed id replaces the earlier notification, so only the latest
			// state is shown.
			manager.notify(UPLOAD_NOTIFICATION_ID, notification);
		}
	}
}
