/*
 * With Bluetooth off at launch, checks that the app asks once to enable it and does not ask again
 * while that request is open. It also checks that after the user agrees, the meter connection
 * reaches state 1.
 */
package com.velveria.tdlink.grx_ctm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BluetoothOffJobTest {

    @Test
    public void bluetoothOffAsksOnceThenListens() {
        MeterSession s = new MeterSession();
        // Bluetooth is switched off before the activity starts, so the launch sees it off.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity activity = s.start();
        // The looper runs for 2.5 s so the start-up checks can make their request.
        AppTestSupport.idleUntil(() -> false, 2500);

        ShadowActivity screen = shadowOf(activity);
        ShadowActivity.IntentForResult request = screen.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // The request stays the only one while it is open.
        assertNull(screen.getNextStartedActivityForResult());

        // The adapter is enabled before the result arrives, as it would be on a phone after the
        // user agrees.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        screen.receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        AppTestSupport.idleUntil(() -> false, 300);
        // The meter connection is expected to reach state 1.
        assertEquals(1, activity.mMonitorMeterConnectionService.getMeterConnection().getState());
    }
}
