/*
 * Checks that denying coarse location closes the app. After the first-start help is dismissed, the
 * app explains why location is needed and asks for the permission on confirm. When the result is
 * denied, it shows a second message whose confirm finishes the activity. The permission result is
 * handed to the activity directly, using the request code and permissions it actually requested.
 */
package com.velveria.tdlink.grx_ctm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LocationPermissionJobTest {

    @Test
    public void deniedLocationClosesTheApp() {
        AppTestSupport.setUpPhone();
        // The permission is denied in the shadow application before the activity starts, so the
        // first permission check already sees it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity activity = AppTestSupport.startApp().get();
        // First start: the pairing screen starts its search once the help is closed.
        activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_HELP_DIALOG").getView()
                .findViewById(R.id.help_root).performClick();
        AppTestSupport.idleUntil(() -> false, 300);

        Dialog explanation = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.error_location_not_supported),
                ((TextView) explanation.findViewById(R.id.tv_content)).getText().toString());
        explanation.findViewById(R.id.btn_confirm).performClick();

        // Reading the last request both proves a request was made and gives the code the activity
        // expects back.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});

        Dialog denied = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.error_location_not_supported2),
                ((TextView) denied.findViewById(R.id.tv_content)).getText().toString());
        denied.findViewById(R.id.btn_confirm).performClick();
        assertTrue(activity.isFinishing());
    }
}
