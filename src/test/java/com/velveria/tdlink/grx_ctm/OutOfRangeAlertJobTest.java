package com.velveria.tdlink.grx_ctm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class OutOfRangeAlertJobTest {

    private static final long MINUTE = MeterSession.MINUTE;

    @Test
    public void highReadingRingsUntilOk() {
        MeterSession s = new MeterSession();
        MainActivity activity = s.startMeasuring();
        // The player refuses a call in a wrong state, as a phone's does.
        shadowOf(AlertProbe.player(activity)).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);

        // The alert interval runs out (at once here) with the reading in range: the check stays
        // quiet, and ten seconds on the next round begins.
        activity.mAlertService.setAlertMinute(0);
        assertTrue(AppTestSupport.idleUntil(() -> AlertService.mThreadPaused, 3000));
        assertNull(AlertProbe.dialogText());
        assertTrue(AppTestSupport.idleUntil(() -> !AlertService.mThreadPaused, 13000));

        // In range (35.5 - 37.0 by default): quiet.
        s.meter.sendReading(new Date(s.now + MINUTE), 36.5);
        AppTestSupport.idleUntil(() -> false, 2500);
        assertNull(AlertProbe.dialogText());
        assertFalse(AlertProbe.isRinging(activity));

        s.meter.sendReading(new Date(s.now + 2 * MINUTE), 37.8);
        assertTrue(AppTestSupport.idleUntil(() -> AlertProbe.dialogText() != null, 5000));
        assertTrue(AlertProbe.dialogText().endsWith("Temperature too high"));
        assertTrue(AlertProbe.isRinging(activity));
        assertTrue(AlertProbe.isVibrating());

        AlertProbe.pressOk();
        assertTrue(AppTestSupport.idleUntil(() -> !AlertProbe.isRinging(activity), 3000));
        assertFalse(AlertProbe.isVibrating());
    }
}
