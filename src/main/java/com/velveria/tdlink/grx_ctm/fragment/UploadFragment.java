/*
 * A full-screen, non-cancelable dialog fragment that runs a record upload and shows its progress.
 * On start it registers a broadcast receiver for the upload actions, then either shows the last
 * result in an alert or binds UploadRecordService, whose connection callback starts the upload.
 * UploadReceiver reads each broadcast's "UPLOAD_MESSAGE" extra and chooses, by action, whether the
 * progress bar, the description and an alert are shown. Static fields of UploadRecordService
 * (sBound, sAutoUpload, sLastState, sLastMessage) carry the bind and result state between these
 * steps. The host activity must implement OnUploadListener, which is told when the upload starts,
 * when an alert appears and when the user confirms it.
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
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velveria.interfaces.OnUploadListener;
import com.velveria.tdlink.grx_ctm.R;
import com.velveria.tdlink.grx_ctm.UploadActivity;
import com.velveria.tdlink.grx_ctm.UploadRecordService;
import com.velveria.tdlink.grx_ctm.util.GuiUtils;

public class UploadFragment extends FullScreenDialogFragmentBase {

    private static final String TAG = "UploadRecordDialogFragment";
    /**
     * Broadcast actions this fragment listens for; each of the eleven is added to the filter in
     * registerUploadReceiver, and UploadReceiver picks what to show for each one.
     */
    public static final String INTENT_NO_INTERNET =
            "com.velveria.tdlink.grx_ctm.NO_INTERNET";
    public static final String INTENT_CONNECT_FAIL =
            "com.velveria.tdlink.grx_ctm.CONNECT_FAIL";
    public static final String INTENT_FINISH_UPLOAD =
            "com.velveria.tdlink.grx_ctm.FINISH_UPLOAD";
    public static final String INTENT_KEEP_SCREEN_ON =
            "com.velveria.tdlink.grx_ctm.KEEP_SCREEN_ON";
    public static final String INTENT_UPLOAD_EXCEPTION =
            "com.velveria.tdlink.grx_ctm.UPLOAD_EXCEPTION";
    public static final String INTENT_UPLOAD_PARAMS_ERROR =
            "com.velveria.tdlink.grx_ctm.UPLOAD_PARAMS_ERROR";
    public static final String INTENT_NO_RECORD_TO_UPLOAD =
            "com.velveria.tdlink.grx_ctm.NO_RECORD_TO_UPLOAD";
    public static final String INTENT_UPLOAD_FAIL =
            "com.velveria.tdlink.grx_ctm.UPLOAD_FAIL";
    public static final String INTENT_UPLOAD_DONE =
            "com.velveria.tdlink.grx_ctm.UPLOAD_DONE";
    public static final String INTENT_ONE_RECORD_UPLOAD_DONE =
            "com.velveria.tdlink.grx_ctm.ONE_RECORD_UPLOAD_DONE";
    public static final String INTENT_UPLOADING =
            "com.velveria.tdlink.grx_ctm.UPLOADING";

    private ProgressBar mUploadProgress;
    private TextView mProcessDescription;

    private RelativeLayout mRootView;
    /**
     * Set only in onServiceConnected; unbindService requires it to be non-null before it unbinds.
     */
    private UploadRecordService mUploadRecordService;
    /**
     * Created anew in each registerUploadReceiver call and reset to null after unregistering, so a
     * second unregister call does nothing.
     */
    private BroadcastReceiver mUploadReceiver;
    /**
     * The host activity, cast in onAttach; used to report upload start and alert display.
     */
    private OnUploadListener mCallBack;

    /**
     * Non-cancelable alert that shows one message and, on OK, tells the host activity through
     * onUploadFinished that the upload flow is over.
     */
    public static class AlertDialogFragment extends DialogFragment {
        OnUploadListener mCallBack;
        private String mMessage;

        /**
         * The message travels in the arguments bundle under "MESSAGE" rather than a field, so it
         * is still there when the framework recreates the fragment; onCreate reads it back.
         */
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
                // Attaching to an activity without the callback fails at once with a message
                // naming the required interface, instead of failing later when OK is pressed.
                mCallBack = (OnUploadListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement "
                        + OnUploadListener.class.getName());
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            mMessage = getArguments().getString("MESSAGE");

            // Back presses and outside touches do not dismiss the alert, so the user leaves it
            // through OK, which reports onUploadFinished.
            setCancelable(false);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    getActivity());
            builder.setTitle(R.string.data_upload)
                    .setMessage(mMessage)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int id) {
                                    mCallBack.onUploadFinished();
                                }
                            }).setCancelable(false);
            return builder.create();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Same requirement as the inner alert: the host must implement OnUploadListener or
            // attaching throws.
            mCallBack = (OnUploadListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement " + OnUploadListener.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The user cannot cancel the upload screen with the back key; it closes only through the
        // flow that ends in the alert.
        setCancelable(false);
        // Kept across a recreated screen, with the service connection it bound.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.upload_record, container, false);
        findViews(view);
        setViews();
        setListeners();

        // set ProgressBar
        mUploadProgress.setIndeterminate(false);
        // The same progress resource serves as both the determinate and indeterminate drawable;
        // the minimum height is 20 pixels.
        mUploadProgress.setProgressDrawable(getResources().getDrawable(
                R.anim.progress));

        Drawable customDrawable = getResources()
                .getDrawable(R.anim.progress);
        mUploadProgress.setIndeterminateDrawable(customDrawable);
        mUploadProgress.setMinimumHeight(20);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The receiver is registered before binding, so broadcasts sent once the upload starts in
        // onServiceConnected are already caught.
        registerUploadReceiver();

        // A last state of 10, or a last message equal to the successful-upload string, counts as a
        // finished task; for example, if sLastMessage holds that string, the alert is shown with
        // it even when sLastState is not 10, and no new upload is started.
        if ((UploadRecordService.sLastState == 10)
                || getString(R.string.upload_message_upload_successful)
                        .equals(UploadRecordService.sLastMessage)) {
            // The last upload task has been done, just show the result
            unbindService();
            showAlertDialog(UploadRecordService.sLastMessage);
        } else {
            bindService();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Leaving the screen removes the alert and stops listening; the next onStart decides again
        // from the static state whether to show the result or bind.
        GuiUtils.dismissDialogFragment(getChildFragmentManager(),
                "FRAGMENT_ALERT_DIALOG");

        unregisterUploadReciver();
    }

    private void bindService() {
        // Binding is skipped while sBound is set, so a second onStart does not start a second
        // upload; the application context keeps the binding independent of the activity instance,
        // and BIND_AUTO_CREATE creates the service if needed.
        if (UploadRecordService.sBound == false) {
            Intent intent = new Intent(getActivity(),
                    UploadRecordService.class);
            getActivity().getApplicationContext().bindService(intent,
                    mUploadRecordServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void findViews(View view) {
        mUploadProgress = (ProgressBar) view
                .findViewById(R.id.pb_tele_health_upload);
        mProcessDescription = (TextView) view
                .findViewById(R.id.tv_process_description);
        mRootView = (RelativeLayout) view.findViewById(R.id.root_layout);
    }

    private void registerUploadReceiver() {
        mUploadReceiver = new UploadReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(INTENT_UPLOADING);
        intentFilter.addAction(INTENT_ONE_RECORD_UPLOAD_DONE);
        intentFilter.addAction(INTENT_UPLOAD_DONE);
        intentFilter.addAction(INTENT_UPLOAD_FAIL);
        intentFilter.addAction(INTENT_NO_RECORD_TO_UPLOAD);
        intentFilter.addAction(INTENT_NO_INTERNET);
        intentFilter.addAction(INTENT_UPLOAD_PARAMS_ERROR);
        intentFilter.addAction(INTENT_UPLOAD_EXCEPTION);
        intentFilter.addAction(INTENT_KEEP_SCREEN_ON);
        intentFilter.addAction(INTENT_FINISH_UPLOAD);
        intentFilter.addAction(INTENT_CONNECT_FAIL);

        getActivity().registerReceiver(mUploadReceiver, intentFilter);
    }

    private void setListeners() {
        mRootView.setOnKeyListener(mRootViewKeyResponseOnKeyListener);
    }

    private void setViews() {
        // The root view must hold focus to receive key events, otherwise the key listener below
        // would never run.
        mRootView.setFocusableInTouchMode(true);
        mRootView.requestFocus();

        mUploadProgress.setVisibility(View.VISIBLE);
        mProcessDescription.setVisibility(View.VISIBLE);
        // The description starts with the service's last message, so a recreated view shows the
        // latest status before any new broadcast arrives.
        mProcessDescription.setText(UploadRecordService.sLastMessage);
    }

    private void showAlertDialog(String message) {
        // The host is told before the alert is shown; the progress bar and description are hidden
        // so only the alert's message remains visible.
        mCallBack.onShowAlertDialog();

        mUploadProgress.setVisibility(View.INVISIBLE);
        mProcessDescription.setVisibility(View.INVISIBLE);

        DialogFragment alert_dialog_fragment = AlertDialogFragment
                .newInstance(message);
        // This tag is the one onStop uses to dismiss the alert.
        alert_dialog_fragment.show(getChildFragmentManager(),
                "FRAGMENT_ALERT_DIALOG");
    }

    // Consumes every key except HOME and POWER while uploading
    private View.OnKeyListener mRootViewKeyResponseOnKeyListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Returning true marks the key as handled, so it is not passed on; HOME and POWER
            // return false and keep their normal behaviour.
            boolean result = true;

            if ((keyCode == KeyEvent.KEYCODE_HOME)
                    || (keyCode == KeyEvent.KEYCODE_POWER)) {
                result = false;
            }

            return result;
        }
    };

    private ServiceConnection mUploadRecordServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder serviceBinder) {
            // The binder is cast to UploadBinder to get the service object directly; sBound is set
            // before the upload starts so later bind and unbind checks see the bound state.
            UploadRecordService.UploadBinder binder = (UploadRecordService.UploadBinder) serviceBinder;
            mUploadRecordService = binder.getService();
            UploadRecordService.sBound = true;

            UploadRecordService.sAutoUpload = false;
            if (UploadRecordService.sBound) {
                // The service gets this connection, then the upload starts and the host is told,
                // in that order.
                mUploadRecordService.setUploadRecordServiceConnection(this);
                mUploadRecordService.startUpload();
                mCallBack.onUploadStarted();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // On an unexpected disconnect all upload flags are cleared and broadcasts stop being
            // received until the next onStart registers again.
            UploadRecordService.sBound = false;
            UploadActivity.sStartUpload = false;
            UploadRecordService.sAutoUpload = false;
            unregisterUploadReciver();
        }
    };

    public class UploadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every flag starts false, so any action that does not set a flag leaves that element
            // hidden.
            boolean isShowProgressBar = false;
            boolean isShowProgressDescription = false;
            boolean isShowDialog = false;

            String action = intent.getAction();
            String message = intent.getExtras().getString("UPLOAD_MESSAGE");

            // Broadcasts that arrive while the fragment is not visible change nothing here.
            if (isVisible()) {
                // Progress actions show bar and description; done and fail hide the bar and raise
                // an alert; the other error actions hide both and raise an alert.
                if (action.equals(INTENT_UPLOADING)) {
                    isShowProgressBar = true;
                    isShowProgressDescription = true;
                    isShowDialog = false;
                } else if (action.equals(INTENT_ONE_RECORD_UPLOAD_DONE)) {
                    isShowProgressBar = true;
                    isShowProgressDescription = true;
                    isShowDialog = false;
                } else if (action.equals(INTENT_UPLOAD_DONE)) {
                    isShowProgressBar = false;
                    isShowProgressDescription = true;
                    isShowDialog = true;
                } else if (action.equals(INTENT_UPLOAD_FAIL)) {
                    isShowProgressBar = false;
                    isShowProgressDescription = true;
                    isShowDialog = true;
                } else if (action.equals(INTENT_NO_RECORD_TO_UPLOAD)) {
                    isShowProgressBar = false;
                    isShowProgressDescription = false;
                    isShowDialog = true;
                } else if (action.equals(INTENT_UPLOAD_PARAMS_ERROR)) {
                    isShowProgressBar = false;
                    isShowProgressDescription = false;
                    isShowDialog = true;
                } else if (action.equals(INTENT_UPLOAD_EXCEPTION)) {
                    isShowProgressBar = false;
                    isShowProgressDescription = false;
                    isShowDialog = true;
                } else if (action.equals(INTENT_NO_INTERNET)) {
                    isShowProgressBar = false;
                    isShowProgressDescription = false;
                    isShowDialog = true;
                } else if (action.equals(INTENT_KEEP_SCREEN_ON)) {
                    isShowProgressBar = false;
                    isShowProgressDescription = false;
                    isShowDialog = false;
                } else if (action.equals(INTENT_FINISH_UPLOAD)) {
                    isShowProgressBar = false;
                    isShowProgressDescription = false;
                    isShowDialog = false;

                    unbindService();
                } else if (action.equals(INTENT_CONNECT_FAIL)) {
                    isShowProgressBar = false;
                    isShowProgressDescription = false;
                    isShowDialog = true;
                }

                // Visibility is changed only when it differs from the wanted state.
                if (isShowProgressBar) {
                    if (mUploadProgress.getVisibility() != View.VISIBLE) {
                        mUploadProgress.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (mUploadProgress.getVisibility() != View.INVISIBLE) {
                        mUploadProgress.setVisibility(View.INVISIBLE);
                    }
                }

                if (isShowProgressDescription) {
                    if (mProcessDescription.getVisibility() != View.VISIBLE)
                        mProcessDescription.setVisibility(View.VISIBLE);
                } else {
                    if (mProcessDescription.getVisibility() != View.INVISIBLE)
                        mProcessDescription.setVisibility(View.INVISIBLE);
                }

                // The text is updated for every action, even when the description is hidden.
                mProcessDescription.setText(message);

                // For example, UPLOAD_FAIL with message m first sets the description visible
                // showing m, then showAlertDialog hides the bar and description and shows m in the
                // alert.
                if (isShowDialog) {
                    showAlertDialog(message);
                }
            }
        }
    }

    private void unregisterUploadReciver() {
        // Both onStop and onServiceDisconnected call this; the null check lets the second call
        // pass without unregistering twice.
        if (mUploadReceiver != null) {
            getActivity().unregisterReceiver(mUploadReceiver);
            mUploadReceiver = null;
        }
    }

    private void unbindService() {
        // Unbinds only when the static flag says bound and this fragment holds the service, using
        // the application context that bindService used; clearing sBound lets the next bindService
        // call bind again.
        if ((UploadRecordService.sBound == true)
                && (mUploadRecordService != null)) {
            getActivity().getApplicationContext().unbindService(
                    mUploadRecordServiceConnection);
            UploadRecordService.sBound = false;
            UploadRecordService.sAutoUpload = false;
        }
    }
}
