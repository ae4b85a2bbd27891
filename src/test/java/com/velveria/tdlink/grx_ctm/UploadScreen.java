package com.velveria.tdlink.grx_ctm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Settings' URL field and Upload button, and the upload screen they open. */
public class UploadScreen {

    public final SettingsScreen settings;
    public ActivityController<UploadActivity> upload;

    public UploadScreen(MainActivity activity) {
        settings = new SettingsScreen(activity).open().click(R.id.tv_copyright);
    }

    /** Types the URL and taps Upload, as the user does, without closing the keyboard first. */
    public UploadScreen tapUpload(String url) {
        ((TextView) settings.view(R.id.et_url)).setText(url);
        settings.click(R.id.btn_upload);
        return this;
    }

    /** The message Settings shows instead of uploading. */
    public String settingsMessage() {
        DialogFragment alert = (DialogFragment) settings.fragment.getChildFragmentManager().findFragmentByTag("FRAGMENT_ALERT_DIALOG");
        return ((TextView) alert.getDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** The upload screen runs until it shows its result; returns the result's text. */
    public String runUpload(MainActivity main) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(UploadActivity.class.getName(), intent.getComponent().getClassName());
        upload = Robolectric.buildActivity(UploadActivity.class, intent).setup();
        Fragment fragment = upload.get().getSupportFragmentManager().findFragmentByTag("FRAGMENT_UPLOAD_DIALOG");
        assertTrue(AppTestSupport.idleUntil(() -> fragment.getChildFragmentManager().findFragmentByTag("FRAGMENT_ALERT_DIALOG") != null, 10000));
        DialogFragment result = (DialogFragment) fragment.getChildFragmentManager().findFragmentByTag("FRAGMENT_ALERT_DIALOG");
        return ((TextView) result.getDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** OK on the result: back to the record screen. */
    public Intent ok() {
        Fragment fragment = upload.get().getSupportFragmentManager().findFragmentByTag("FRAGMENT_UPLOAD_DIALOG");
        AlertDialog dialog = (AlertDialog) ((DialogFragment) fragment.getChildFragmentManager().findFragmentByTag("FRAGMENT_ALERT_DIALOG")).getDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idleUntil(() -> false, 200);
        return shadowOf(upload.get()).getNextStartedActivity();
    }
}
