/*
 * Raises the high target with the wheel picker in Settings and saves it. It then checks that a
 * 37.1 reading, which is under the new 37.2 limit, shows no warning and no alert. Finally it
 * restarts the app with the cached preference cleared, to see the target come back from the
 * settings table.
 */
package com.velveria.tdlink.grx_ctm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.velveria.tdlink.grx_ctm.util.SharePreferencesUtils;
import com.velveria.tdlink.grx_ctm.widget.wheel.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class TargetRangeJobTest {

    /** A finger taps the wheel rows rows below its centre. */
    private static void tapRow(WheelView wheel, int rows) {
        float rowHeight = wheel.getHeight() / 5f;
        float y = wheel.getHeight() / 2f + rows * rowHeight;
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, wheel.getWidth() / 2f, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, wheel.getWidth() / 2f, y, 0));
    }

    @Test
    public void newHighTargetMovesTheWarningAndTheAlertAndIsKept() {
        MeterSession s = new MeterSession();
        MainActivity activity = s.startMeasuring();

        SettingsScreen settings = new SettingsScreen(activity).open().click(R.id.wb_tm_max);
        WheelView max = ShadowDialog.getLatestDialog().findViewById(R.id.wv_2);
        // Two rows below the current 37.0 select 37.2.
        tapRow(max, 2);
        AppTestSupport.idleUntil(() -> false, 200);
        assertEquals("37.2", ((TextView) settings.view(R.id.wb_tm_max)).getText().toString());
        settings.leave(AlertDialog.BUTTON_POSITIVE);

        // 37.1 is now in range: no warning, no alert.
        s.meter.sendReading(new Date(s.now + MeterSession.MINUTE), 37.1);
        // The long wait gives a warning or an alert time to appear before their absence is
        // checked.
        AppTestSupport.idleUntil(() -> false, 2500);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.iv_warning).getVisibility());
        assertNull(AlertProbe.dialogText());

        // A new start reads the range back from the settings table.
        s.main.pause().stop().destroy();
        SharePreferencesUtils.setValueToSharedPreferences(activity, "TM_TARGET_HIGH", null);
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("37.2", SharePreferencesUtils.getValueFromSharedPreferences(again, "TM_TARGET_HIGH", 0f).toString());
    }
}
