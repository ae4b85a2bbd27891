/*
 * Starts MainActivity with Bluetooth reported as unsupported and checks that the alert dialog
 * fragment states it.
 */
package com.velveria.tdlink.grx_ctm;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class NoBluetoothJobTest {

    @Test
    public void deviceWithoutBluetoothIsTold() {
        AppTestSupport.setUpPhone();
        // Set after setUpPhone and before the activity is built, so the adapter already reports no
        // support when the activity starts.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A never-true condition idles 300 ms so posted work, such as showing the dialog fragment,
        // runs before the lookup by tag.
        AppTestSupport.idleUntil(() -> false, 300);

        DialogFragment alert = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_ALERT_DIALOG");
        TextView message = alert.getDialog().findViewById(android.R.id.message);
        assertEquals("This device does not support Bluetooth.", message.getText().toString());
    }
}
