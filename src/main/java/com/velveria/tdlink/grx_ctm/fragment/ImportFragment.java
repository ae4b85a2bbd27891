/*
 * Runs a meter record import through a bound ImportMeterRecordService and shows its progress in a
 * full-screen dialog that the user cannot cancel. The host activity must implement
 * OnImportListener. onStart reads the arguments built by newInstance and registers ImportReceiver.
 * The host then calls startImport, which binds the service. When the binding completes, the
 * connection hands the meter connection and flags to the service and starts the import. Broadcasts
 * with the actions below reach ImportReceiver, which shows or hides the progress bar and text,
 * opens AlertDialogFragment, or unbinds and reports completion. Binding state is shared through
 * static fields on ImportMeterRecordService and ImportActivity.
 */
package com.velveria.tdlink.grx_ctm.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velveria.interfaces.OnImportListener;
import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.tdlink.grx_ctm.ImportActivity;
import com.velveria.tdlink.grx_ctm.ImportMeterRecordService;
import com.velveria.tdlink.grx_ctm.R;
import com.velveria.tdlink.grx_ctm.util.GuiUtils;

public class ImportFragment extends FullScreenDialogFragmentBase {

	/**
	 * Actions that ImportReceiver listens for; each broadcast is expected to carry its text in the
	 * "IMPORT_MESSAGE" extra.
	 */
	public static final String INTENT_READY_START_IMPORT = "com.velveria.tdlink.grx_ctm.READY_START_IMPORT";
	public static final String INTENT_NEED_TO_PAIR_DEVICE = "com.velveria.tdlink.grx_ctm.NEED_TO_PAIR_DEVICE";
	public static final String INTENT_UNKNOWN_EXCEPTION = "com.velveria.tdlink.grx_ctm.UNKNOWN_EXCEPTION";
	public static final String INTENT_NEED_TO_SELECT_ONE_METER_TO_IMPORT = "com.velveria.tdlink.grx_ctm.NEED_TO_SELECT_ONE_METER_TO_IMPORT";
	public static final String INTENT_CONNECTED_METER_NOT_CORRECT = "com.velveria.tdlink.grx_ctm.CONNECTED_METER_NOT_CORRECT";
	public static final String INTENT_CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE = "com.velveria.tdlink.grx_ctm.CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE";
	public static final String INTENT_EXCEED_RETRY_TIMES = "com.velveria.tdlink.grx_ctm.EXCEED_RETRY_TIMES";
	public static final String INTENT_NOT_SUPPORT_METER = "com.velveria.tdlink.grx_ctm.NOT_SUPPORT_METER";
	public static final String INTENT_BT_NOT_ENABLED_EXCEPTION = "com.velveria.tdlink.grx_ctm.BT_NOT_ENABLED_EXCEPTION";
	public static final String INTENT_CONNECTING_METER = "com.velveria.tdlink.grx_ctm.CONNECTING_METER";
	public static final String INTENT_CONNECT_METER_SUCCESS = "com.velveria.tdlink.grx_ctm.CONNECT_METER_SUCCESS";
	public static final String INTENT_IMPORTING = "com.velveria.tdlink.grx_ctm.IMPORTING";
	public static final String INTENT_IMPORT_SUCCESSFUL = "com.velveria.tdlink.grx_ctm.IMPORT_SUCCESSFUL";
	public static final String INTENT_NO_RECORD_TO_IMPORT = "com.velveria.tdlink.grx_ctm.NO_RECORD_TO_IMPORT";
	public static final String INTENT_COMMUICATION_TIMEOUT = "com.velveria.tdlink.grx_ctm.COMMUICATION_TIMEOUT";
	public static final String INTENT_NOT_SUPPORT_BLUETOOTH = "com.velveria.tdlink.grx_ctm.NOT_SUPPORT_BLUETOOTH";
	public static final String INTENT_FINISH_IMPORT = "com.velveria.tdlink.grx_ctm.FINISH_IMPORT";
	/**
	 * The string value of this action repeats the INTENT_ prefix, so senders must use this
	 * constant and not build the name from the others.
	 */
	public static final String INTENT_TURN_OFF_METER = "com.velveria.tdlink.grx_ctm.INTENT_TURN_OFF_METER";

	private static final String TAG = "ImportRecordDialogFragment";

	private RelativeLayout mRootView;
	private ProgressBar mImportProgress;
	private TextView mProcessDescription;
	private OnImportListener mCallBack;
	/**
	 * Taken from the host in startImport and passed to the service once the binding completes.
	 */
	private AndroidBluetoothConnection mMeterConnection;
	/**
	 * Null whenever no receiver is registered; unregisterImportReceiver relies on this to skip the
	 * unregister call.
	 */
	private BroadcastReceiver mImportReceiver;
	/**
	 * These four fields are filled from the arguments in onStart and overwritten in startImport;
	 * the service receives whatever they hold when onServiceConnected runs.
	 */
	private String mMeterMACAddress;
	private boolean mStartByListenMode;
	private boolean mBLEMode;
	private boolean mIsKNV;

	/**
	 * Set only in onServiceConnected; unbindService unbinds only while this is non-null.
	 */
	private ImportMeterRecordService mImportMeterRecordService;

	// Consumes every key except HOME and POWER so the import view cannot be left
	private View.OnKeyListener mRootViewKeyResponseOnKeyListener = new View.OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean returnValue = true;
			switch (keyCode) {
			case KeyEvent.KEYCODE_HOME:
				returnValue = false;
				break;
			case KeyEvent.KEYCODE_POWER:
				returnValue = false;
				break;
			// BACK is consumed like any other key, so together with setCancelable(false) the back
			// key cannot close this dialog.
			case KeyEvent.KEYCODE_BACK:
				returnValue = true;
				break;
			}
			return returnValue;
		}
	};
	private ServiceConnection mImportMeterRecordServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {

			ImportMeterRecordService.ImportBinder binder = (ImportMeterRecordService.ImportBinder) service;
			mImportMeterRecordService = binder.getService();
			// The static flag is what bindService and unbindService test, so a second startImport
			// does not bind twice.
			ImportMeterRecordService.sBound = true;

			if (ImportMeterRecordService.sBound) {
				// All settings are copied into the service before startImport, so the import runs
				// with the values this fragment held at bind time.
				mImportMeterRecordService
						.setImportMeterRecordServiceConnection(this);
				mImportMeterRecordService.setMeterConnection(mMeterConnection);
				mImportMeterRecordService.setMeterMACAddress(mMeterMACAddress);
				mImportMeterRecordService
						.setStartByListenMode(mStartByListenMode);
				mImportMeterRecordService.setBLEMode(mBLEMode);
				mImportMeterRecordService.setIsKNV(mIsKNV);

				mImportMeterRecordService.startImport();

				// The host is told only after the service has been asked to start.
				mCallBack.onImportStarted();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// After an unexpected disconnect, the static flags are cleared and the receiver is
			// removed, so a later startImport can bind again.
			ImportMeterRecordService.sBound = false;

			ImportActivity.sStartImport = false;

			unregisterImportReceiver();
		}
	};

	/**
	 * Packs the settings into the arguments bundle under the keys that onStart reads back. If
	 * bluetoothStackFail is true, onStart shows an alert instead of listening for import
	 * broadcasts.
	 */
	public static ImportFragment newInstance(String meterMACAddress,
			boolean startByListenMode, boolean BLEMode,
			boolean bluetoothStackFail, boolean isKNV) {
		ImportFragment f = new ImportFragment();

		Bundle args = new Bundle();
		args.putString("METER_MAC_ADDRESS", meterMACAddress);
		args.putBoolean("START_IMPORT_BY_LISTEN_MODE", startByListenMode);
		args.putBoolean("BLE_MODE", BLEMode);
		args.putBoolean("BLUETOOTH_STACK_FAIL", bluetoothStackFail);
		args.putBoolean("IS_KNV", isKNV);

		f.setArguments(args);

		return f;
	}

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);

		try {
			// The cast makes a host without OnImportListener fail here, with a message naming the
			// interface it must implement.
			mCallBack = (OnImportListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement " + OnImportListener.class.getName());
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Stops the dialog from being dismissed by back or by a touch outside it.
		setCancelable(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.import_record, container, false);

		// findViews must run first, because setViews and setListeners use the view fields it
		// assigns.
		findViews(view);
		setViews();
		setListeners();

		// The same drawable is used for determinate and indeterminate mode, so the look does not
		// change if the mode is switched.
		mImportProgress.setIndeterminate(false);

		mImportProgress.setProgressDrawable(getResources().getDrawable(
				R.anim.progress));
		mImportProgress.setIndeterminateDrawable(getResources().getDrawable(
				R.anim.progress));

		mImportProgress.setMinimumHeight(20);

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

		// The arguments are read again on every start, so any values set by startImport are
		// replaced by the newInstance values until startImport runs again.
		mMeterMACAddress = getArguments().getString("METER_MAC_ADDRESS");
		mStartByListenMode = getArguments().getBoolean(
				"START_IMPORT_BY_LISTEN_MODE");
		mBLEMode = getArguments().getBoolean("BLE_MODE");

		boolean bluetoothStackFail = getArguments().getBoolean(
				"BLUETOOTH_STACK_FAIL");
		mIsKNV = getArguments().getBoolean("IS_KNV");
		// When the stack failed, no receiver is registered, so no status broadcasts arrive; only
		// the alert's OK button, through onImportFinished, ends the flow.
		if (!bluetoothStackFail) {
			registerImportReceiver();
		} else {
			showAlertDialog(getString(R.string.import_failed_confirm_bluetooth_turned_on));
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// Uses the same tag as showAlertDialog, so any open alert is removed when the fragment
		// stops.
		GuiUtils.dismissDialogFragment(getChildFragmentManager(),
				"FRAGMENT_ALERT_DIALOG");
	}

	/**
	 * Relies on mCallBack having been set in onAttach. If the connection is null or the MAC
	 * address is empty, nothing is bound and nothing is shown.
	 */
	public void startImport(String meterMACAddress, boolean startByListenMode,
			boolean BLEMode, boolean isKNV) {

		mMeterConnection = mCallBack.getMeterConnection();
		mMeterMACAddress = meterMACAddress;
		mStartByListenMode = startByListenMode;
		mBLEMode = BLEMode;
		mIsKNV = isKNV;

		// state 16: the previous import ended with an error
		if (ImportMeterRecordService.sLastState != 16) {

			if (mMeterConnection != null && !TextUtils.isEmpty(mMeterMACAddress)) {

				bindService();
			}
		} else {

			// The earlier session's binding and receiver are released before its last message is
			// shown as an alert.
			unbindService();

			showAlertDialog(ImportMeterRecordService.sLastMessage);
		}
	}

	private void bindService() {

		// Binding through the application context ties the binding to the process rather than to
		// the activity instance, and it must be unbound through the same context.
		if (!ImportMeterRecordService.sBound) {
			Intent intent = new Intent(getActivity(),
					ImportMeterRecordService.class);
			getActivity()
					.getApplicationContext()
					.bindService(intent, mImportMeterRecordServiceConnection,
							Context.BIND_AUTO_CREATE);
		}
	}

	private void findViews(View view) {

		mImportProgress = (ProgressBar) view.findViewById(R.id.pb_import);
		mProcessDescription = (TextView) view
				.findViewById(R.id.tv_process_description);
		mRootView = (RelativeLayout) view.findViewById(R.id.root_layout);
	}

	private void registerImportReceiver() {

		// A receiver of an earlier start goes first, so each broadcast is handled once.
		unregisterImportReceiver();
		mImportReceiver = new ImportReceiver();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(INTENT_READY_START_IMPORT);
		intentFilter.addAction(INTENT_NEED_TO_PAIR_DEVICE);
		intentFilter.addAction(INTENT_UNKNOWN_EXCEPTION);
		intentFilter.addAction(INTENT_NEED_TO_SELECT_ONE_METER_TO_IMPORT);
		intentFilter.addAction(INTENT_CONNECTED_METER_NOT_CORRECT);
		intentFilter
				.addAction(INTENT_CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE);
		intentFilter.addAction(INTENT_EXCEED_RETRY_TIMES);
		intentFilter.addAction(INTENT_NOT_SUPPORT_METER);
		intentFilter.addAction(INTENT_CONNECTING_METER);
		intentFilter.addAction(INTENT_CONNECT_METER_SUCCESS);
		intentFilter.addAction(INTENT_IMPORTING);
		intentFilter.addAction(INTENT_IMPORT_SUCCESSFUL);
		intentFilter.addAction(INTENT_NO_RECORD_TO_IMPORT);
		intentFilter.addAction(INTENT_COMMUICATION_TIMEOUT);
		intentFilter.addAction(INTENT_NOT_SUPPORT_BLUETOOTH);
		intentFilter.addAction(INTENT_FINISH_IMPORT);
		intentFilter.addAction(INTENT_BT_NOT_ENABLED_EXCEPTION);
		intentFilter.addAction(INTENT_TURN_OFF_METER);

		// Registered on the activity, so unregisterImportReceiver must run while getActivity() is
		// still non-null.
		getActivity().registerReceiver(mImportReceiver, intentFilter);
	}

	private void setListeners() {

		mRootView.setOnKeyListener(mRootViewKeyResponseOnKeyListener);
	}

	private void setViews() {

		// The root view must be focusable and focused, or the key listener set in setListeners
		// receives no key events.
		mRootView.setFocusableInTouchMode(true);
		mRootView.requestFocus();

		mImportProgress.setVisibility(View.VISIBLE);

		mProcessDescription.setVisibility(View.VISIBLE);
		// Shows the service's last message at once, so a recreated fragment shows the current
		// state before the next broadcast arrives.
		mProcessDescription.setText(ImportMeterRecordService.sLastMessage);
	}

	private void showAlertDialog(String message) {

		// The host is told before the progress bar and text are hidden and the alert opens.
		mCallBack.onShowAlertDialog();

		mImportProgress.setVisibility(View.INVISIBLE);
		mProcessDescription.setVisibility(View.INVISIBLE);

		DialogFragment alertDialogFragment = AlertDialogFragment
				.newInstance(message);
		alertDialogFragment.show(getChildFragmentManager(),
				"FRAGMENT_ALERT_DIALOG");
	}

	private void unbindService() {

		// Both checks must pass, so a bind that never completed is not unbound.
		if (ImportMeterRecordService.sBound && mImportMeterRecordService != null) {

			getActivity().getApplicationContext().unbindService(
					mImportMeterRecordServiceConnection);
			// Android does not call onServiceDisconnected after a deliberate unbindService, so the
			// static flag is cleared here.
			ImportMeterRecordService.sBound = false;

			unregisterImportReceiver();
		}
	}

	private void unregisterImportReceiver() {

		// The null check makes repeated calls harmless, for example from both
		// onServiceDisconnected and unbindService.
		if (mImportReceiver != null) {
			getActivity().unregisterReceiver(mImportReceiver);
			mImportReceiver = null;
		}
	}

	/**
	 * Alert that the user cannot cancel; its only button reports onImportFinished to the host,
	 * which is the exit path after every alert shown by ImportFragment.
	 */
	public static class AlertDialogFragment extends DialogFragment {

		OnImportListener mCallBack;
		private String mMessage;

		static AlertDialogFragment newInstance(String message) {
			AlertDialogFragment f = new AlertDialogFragment();

			Bundle args = new Bundle();
			args.putString("MESSAGE", message);

			f.setArguments(args);

			return f;
		}

		@Override
		public void onAttach(Activity activity) {

			super.onAttach(activity);

			try {
				mCallBack = (OnImportListener) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(activity.toString()
						+ " must implement " + OnImportListener.class.getName());
			}

		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// The message must be read here from the arguments, because onCreateDialog runs after
			// onCreate and uses mMessage.
			mMessage = getArguments().getString("MESSAGE");

			setCancelable(false);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.title_import)
					.setMessage(mMessage)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									mCallBack.onImportFinished();
								}
							}).setCancelable(false);

			// Create the AlertDialog object and return it
			return builder.create();
		}
	}

	/**
	 * Maps each action to four flags: progress bar visible, message visible, alert shown, and
	 * finish. The views are then updated from those flags.
	 */
	public class ImportReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			boolean showProgressBar = false;
			boolean showMessage = false;
			boolean showAlertDialog = false;
			boolean callFinish = false;
			// The message is read before any other check, so every broadcast must carry extras.
			String message = intent.getExtras().getString("IMPORT_MESSAGE");

			// Broadcasts that arrive while the fragment is not visible are dropped, with no change
			// to the views or the binding.
			if (isVisible()) {
				// These errors end the session at once: unbind, then onImportFinished, with no
				// alert and no visible text.
				if (action.equals(INTENT_EXCEED_RETRY_TIMES)
						|| action.equals(INTENT_COMMUICATION_TIMEOUT)
						|| action.equals(INTENT_UNKNOWN_EXCEPTION)
						|| action.equals(INTENT_BT_NOT_ENABLED_EXCEPTION)) {
					showProgressBar = false;
					showMessage = false;
					showAlertDialog = false;
					unbindService();
					callFinish = true;
				} else if (action.equals(INTENT_NEED_TO_PAIR_DEVICE)
						|| action.equals(INTENT_NEED_TO_SELECT_ONE_METER_TO_IMPORT)
						|| action.equals(INTENT_CONNECTED_METER_NOT_CORRECT)
						|| action
								.equals(INTENT_CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE)) {
					showProgressBar = false;
					showMessage = true;
					showAlertDialog = true;
				} else if (action.equals(INTENT_NOT_SUPPORT_METER)) {
					showProgressBar = false;
					showMessage = true;
					showAlertDialog = true;
				} else if (action.equals(INTENT_NO_RECORD_TO_IMPORT)) {
					showProgressBar = false;
					showMessage = false;
					showAlertDialog = false;
				} else if (action.equals(INTENT_IMPORT_SUCCESSFUL)) {
					showProgressBar = false;
					showMessage = true;
					showAlertDialog = false;
				} else if (action.equals(INTENT_NOT_SUPPORT_BLUETOOTH)) {
					showProgressBar = false;
					showMessage = true;
					showAlertDialog = true;
				} else if (action.equals(INTENT_READY_START_IMPORT)) {
					showProgressBar = true;
					showMessage = true;
					showAlertDialog = false;
				} else if (action.equals(INTENT_CONNECTING_METER)) {
					showProgressBar = true;
					showMessage = true;
					showAlertDialog = false;
				} else if (action.equals(INTENT_CONNECT_METER_SUCCESS)) {
					showProgressBar = true;
					showMessage = true;
					showAlertDialog = false;
				} else if (action.equals(INTENT_IMPORTING)) {
					showProgressBar = true;
					showMessage = true;
					showAlertDialog = false;
				} else if (action.equals(INTENT_FINISH_IMPORT)
						|| action.equals(INTENT_TURN_OFF_METER)) {
					showProgressBar = false;
					showMessage = false;
					showAlertDialog = false;
					unbindService();
					callFinish = true;
				}

				// Visibility is changed only when it differs from the current state.
				if (showProgressBar) {
					if (mImportProgress.getVisibility() != View.VISIBLE) {
						mImportProgress.setVisibility(View.VISIBLE);
					}
				} else {
					if (mImportProgress.getVisibility() != View.INVISIBLE) {
						mImportProgress.setVisibility(View.INVISIBLE);
					}
				}

				// The text is always replaced, even when it will be hidden, so a later visible
				// state does not show stale text.
				mProcessDescription.setText(message);
				if (showMessage) {
					if (mProcessDescription.getVisibility() != View.VISIBLE) {
						mProcessDescription.setVisibility(View.VISIBLE);
					}
				} else {
					if (mProcessDescription.getVisibility() != View.INVISIBLE) {
						mProcessDescription.setVisibility(View.INVISIBLE);
					}
				}

				// Finishing takes precedence over the alert; no action sets both. For example,
				// INTENT_NOT_SUPPORT_METER hides the bar, shows the message, and opens an alert
				// with that same message, whose OK button then finishes.
				if (callFinish) {
					mCallBack.onImportFinished();
				} else if (showAlertDialog) {
					showAlertDialog(message);
				}
			}
		}
	}
}
