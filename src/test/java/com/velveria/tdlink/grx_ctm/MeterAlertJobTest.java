/*
 * Checks the meter alerts while the app measures live. A battery level of 10 raises a ringing
 * low-battery dialog. A dropped link raises a disconnect dialog that the first reading after
 * relinking clears, leaving AlertService.mDisconnectEndTime at -1.
 */
package com.velveria.tdlink.grx_ctm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MeterAlertJobTest {

    @Test
    public void lowBatteryAndLostLinkAlertUntilTheMeterIsBack() {
        MeterSession s = new MeterSession();
        MainActivity activity = s.startMeasuring();

        s.meter.sendBatteryLevel(10);
        // The alert comes from work on the looper, so the test idles up to 5 s until a dialog text
        // appears.
        assertTrue(AppTestSupport.idleUntil(() -> AlertProbe.dialogText() != null, 5000));
        assertTrue(AlertProbe.dialogText().endsWith("Meter battery low."));
        assertTrue(AlertProbe.isRinging(activity));
        // The next level 10 clears it once the ringing of at most 10 s is over.
        s.meter.sendBatteryLevel(10);
        assertTrue(AppTestSupport.idleUntil(() -> AlertProbe.dialogText() == null, 15000));

        s.switchOff();
        assertTrue(AppTestSupport.idleUntil(() -> AlertProbe.dialogText() != null, 5000));
        assertTrue(AlertProbe.dialogText().endsWith("Meter disconnected."));

        // Switched on again: its first notification clears the alert.
        s.meter.switchOn();
        // Relinking repeats MeterSession's switch-on steps: wait for the link request, accept it,
        // idle briefly, then notify.
        assertTrue(AppTestSupport.idleUntil(s.meter::isLinkRequested, 5000));
        s.meter.acceptLink();
        AppTestSupport.idleUntil(() -> false, 200);
        s.meter.sendReading(new Date(s.now + MeterSession.MINUTE), 36.6);
        assertTrue(AppTestSupport.idleUntil(() -> AlertProbe.dialogText() == null, 15000));
        assertEquals(-1L, AlertService.mDisconnectEndTime);
    }
}
