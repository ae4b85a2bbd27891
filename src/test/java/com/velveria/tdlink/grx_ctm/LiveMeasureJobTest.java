/*
 * Follows live readings from a measuring session through the main screen: the header value, unit
 * and warning icon, the stored-reading count, the main chart, and the fast-view panel with its
 * right-hand chart. Readings are sent at set offsets from the session's time, and the counts show
 * that at most one reading per minute is stored. Later steps cover the meter's high mark, a low
 * battery, the reporting interval when the screen is left and returned to, and the link dropping.
 */
package com.velveria.tdlink.grx_ctm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.view.View;
import android.widget.TextView;

import com.velveria.tdlink.grx_ctm.view.TMChart;
import com.velveria.tdlink.grx_ctm.view.TMRightChart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LiveMeasureJobTest {

    private static final long MINUTE = MeterSession.MINUTE;

    /**
     * Reads the private mMeasurePoints list by reflection and returns the x of its first point,
     * which the test treats as the newest. Any reflection failure is rethrown unchecked so the
     * test fails.
     */
    @SuppressWarnings("unchecked")
    private static float newestPointX(TMRightChart chart) {
        try {
            Field field = TMRightChart.class.getDeclaredField("mMeasurePoints");
            field.setAccessible(true);
            return ((List<PointF>) field.get(chart)).get(0).x;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void readingsUpdateHeaderChartAndFastView() {
        MeterSession s = new MeterSession();
        MainActivity activity = s.startMeasuring();
        assertTrue(activity.isMeasure());
        // The interval is 5 while the screen is in front and 60 after it stops, as checked further
        // down.
        assertEquals(5, s.meter.getInterval());

        TextView value = activity.findViewById(R.id.tv_record);
        TextView unit = activity.findViewById(R.id.tv_unit);
        View warning = activity.findViewById(R.id.iv_warning);
        TMChart chart = activity.findViewById(R.id.temperatureChart);
        View fastView = activity.findViewById(R.id.rl_fastview);
        int charted = chart.getRecords().size();

        // In range: stored and drawn, no warning.
        s.meter.sendReading(new Date(s.now + MINUTE), 36.5);
        AppTestSupport.idleUntil(() -> false, 300);
        assertEquals("36.50", value.getText().toString());
        assertEquals("°C", unit.getText().toString());
        assertEquals(View.INVISIBLE, warning.getVisibility());
        // The count is two after this first reading, so one was already stored when the session
        // began.
        assertEquals(2, MeterSession.storedReadings());
        assertEquals(charted + 1, chart.getRecords().size());

        // Same minute: only the header and the fast view take it.
        s.meter.sendReading(new Date(s.now + MINUTE + 20000), 37.4);
        AppTestSupport.idleUntil(() -> false, 300);
        assertEquals("37.40", value.getText().toString());
        assertEquals(View.VISIBLE, warning.getVisibility());
        assertEquals(2, MeterSession.storedReadings());
        assertNotEquals("0", fastView.getTag());
        TMRightChart fast = activity.findViewById(R.id.v_fastview);
        assertEquals(37.4f, fast.getLastRecord(), 0.001f);
        // Placed as the panel opened: the newest point stands at its right end.
        assertTrue(AppTestSupport.idleUntil(() -> fast.getWidth() > 0, 2000));
        // An x past half the panel width puts the newest point on the panel's right side.
        assertTrue(newestPointX(fast) > fast.getWidth() / 2f);

        // A whole hour after the last stored reading: another minute, so it is stored.
        s.meter.sendReading(new Date(s.now + 61 * MINUTE), 36.8);
        AppTestSupport.idleUntil(() -> false, 300);
        assertEquals(3, MeterSession.storedReadings());

        // The bar handle closes and opens the panel.
        activity.findViewById(R.id.ib_bar).performClick();
        AppTestSupport.idleUntil(() -> false, 1000);
        assertEquals(View.GONE, fastView.getVisibility());
        activity.findViewById(R.id.ib_bar).performClick();
        AppTestSupport.idleUntil(() -> false, 1000);
        assertEquals(View.VISIBLE, fastView.getVisibility());

        // The meter's own high mark.
        s.meter.sendTemperatureFrame(new Date(s.now + 2 * MINUTE), 0xEEEE);
        AppTestSupport.idleUntil(() -> false, 300);
        assertEquals("HI", value.getText().toString());

        // Battery level 10 shows the battery icon.
        s.meter.sendBatteryLevel(10);
        AppTestSupport.idleUntil(() -> false, 300);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_battery).getVisibility());

        // Leaving the screen slows the meter down.
        s.main.pause().stop();
        // Pausing and stopping the activity sets the meter to 60; restarting and resuming sets 5
        // again.
        assertEquals(60, s.meter.getInterval());
        s.main.restart().resume();
        AppTestSupport.idleUntil(() -> false, 300);
        assertEquals(5, s.meter.getInterval());

        // The link drops: measuring ends and the app listens again.
        s.switchOff();
        assertFalse(activity.isMeasure());
        // After the drop, the monitor service's meter connection must report state 1 again.
        assertEquals(1, activity.mMonitorMeterConnectionService.getMeterConnection().getState());
    }
}
