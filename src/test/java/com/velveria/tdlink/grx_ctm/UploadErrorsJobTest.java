/*
 * Checks the message Settings shows, in place of an upload, for an empty URL, a malformed URL and,
 * with no active network, a well-formed one.
 */
package com.velveria.tdlink.grx_ctm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UploadErrorsJobTest {

    /**
     * Dismissing the alert after reading it lets the next lookup by tag find the new alert rather
     * than this one.
     */
    private static String messageOf(UploadScreen screen) {
        String message = screen.settingsMessage();
        ((DialogFragment) screen.settings.fragment.getChildFragmentManager().findFragmentByTag("FRAGMENT_ALERT_DIALOG")).dismiss();
        AppTestSupport.idleUntil(() -> false, 100);
        return message;
    }

    @Test
    public void settingsTellWhyNothingIsUploaded() {
        MainActivity activity = new MeterSession().start();
        UploadScreen screen = new UploadScreen(activity);

        assertEquals("Please enter the tele-health URL.", messageOf(screen.tapUpload("")));
        assertEquals("Please check the URL.", messageOf(screen.tapUpload("http//not a url")));
        // The network is removed only at this point, so the first two messages come from the URL
        // checks alone.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("Please connect to the internet.", messageOf(screen.tapUpload("http://127.0.0.1:8080/gateway")));
    }
}
