/*
 * Tests AlertService's rules on a service built by Robolectric, calling it directly without an
 * activity. They check which alert kind a reading sets, and how the repeat interval follows the
 * TM_ALERT_MIN preference. The interval is read from the static mEndTime by reflection.
 */
package com.velveria.tdlink.grx_ctm;

import static org.junit.Assert.assertEquals;

import com.velveria.tdlink.grx_ctm.constant.TDLinkEnum;
import com.velveria.tdlink.grx_ctm.util.SharePreferencesUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AlertRulesTest {

    private AlertService mService;

    @Before
    public void setUp() {
        // Clearing the singletons gives the service a fresh database instead of the previous
        // test's.
        AppTestSupport.resetSingletons();
        mService = Robolectric.buildService(AlertService.class).create().get();
        mService.updateTarget();
        // The status is static, so it is set to Normally here; otherwise a previous test's alert
        // would carry over.
        AlertService.mAlertStatus = TDLinkEnum.AlertKind.Normally;
    }

    private static long endTime() throws Exception {
        Field field = AlertService.class.getDeclaredField("mEndTime");
        field.setAccessible(true);
        // The field is static, so no instance is passed.
        return (Long) field.get(null);
    }

    @Test
    public void sentinelsAlertAsLowAndHigh() throws Exception {
        // 43.69 is the meter's low mark although it is above the range; 611.66 its high mark.
        mService.updateLastRecord(43.69f, -1);
        assertEquals(TDLinkEnum.AlertKind.TooLow, AlertService.mAlertStatus);
        // The first low alert is expected to leave the end time at 0.
        assertEquals(0L, endTime());

        mService.updateLastRecord(611.66f, -1);
        assertEquals(TDLinkEnum.AlertKind.TooHigh, AlertService.mAlertStatus);

        // Staying on the same side does not ring again before the interval.
        mService.updateAlertMinute();
        mService.updateLastRecord(37.5f, -1);
        // The interval set by updateAlertMinute, 5 × 60000 = 300000 ms, is expected to be
        // unchanged after the next reading.
        assertEquals(5 * 60000L, endTime());
    }

    @Test
    public void repeatIntervalFollowsTheSetting() throws Exception {
        String[] choices = {"0", "1", "2"};
        // The choices match the minutes by position. For example, "1" should give 30 × 60000 =
        // 1800000 ms.
        long[] minutes = {5, 30, 60};
        for (int i = 0; i < choices.length; i++) {
            SharePreferencesUtils.setValueToSharedPreferences(mService, "TM_ALERT_MIN", choices[i]);
            // The preference is applied only when updateAlertMinute runs, so it is stored first.
            mService.updateAlertMinute();
            assertEquals(minutes[i] * 60000L, endTime());
        }
    }
}
