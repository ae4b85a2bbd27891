/*
 * Checks that the Settings sheet shows the stored unit, alert interval and range, and closes
 * without a question when nothing changed. A unit and interval change is kept only when the exit
 * question is answered with the positive button. After saving, the change must reach shared
 * preferences, the settings table, the meter, the chart axis and the next shown reading.
 */
package com.velveria.tdlink.grx_ctm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.velveria.tdlink.grx_ctm.service.SettingService;
import com.velveria.tdlink.grx_ctm.util.DbHelper;
import com.velveria.tdlink.grx_ctm.util.SharePreferencesUtils;
import com.velveria.tdlink.grx_ctm.view.TMChart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

    /**
     * Reads a preference as text with "" as the default, so a key that was never saved compares
     * equal to "".
     */
    private static String pref(MainActivity activity, String key) {
        return SharePreferencesUtils.getValueFromSharedPreferences(activity, key, "").toString();
    }

    private static String text(SettingsScreen settings, int id) {
        return ((TextView) settings.view(id)).getText().toString();
    }

    @Test
    public void unitAndIntervalAreSavedOnYesOnly() throws Exception {
        MeterSession s = new MeterSession();
        MainActivity activity = s.startMeasuring();

        // Filled from the stored values; leaving unchanged just closes.
        SettingsScreen settings = new SettingsScreen(activity).open();
        assertTrue(((RadioButton) settings.view(R.id.rb_unit_c)).isChecked());
        assertTrue(((RadioButton) settings.view(R.id.rb_alert_5min)).isChecked());
        assertEquals("35.5", text(settings, R.id.wb_tm_min));
        assertEquals("37.0", text(settings, R.id.wb_tm_max));
        // A null from leave means that no save question appeared.
        assertNull(settings.leave(AlertDialog.BUTTON_POSITIVE));
        assertFalse(settings.isOpen());

        // The unit changes the range texts at once.
        settings.open().click(R.id.rb_unit_f).click(R.id.rb_alert_30min);
        // The range is converted as soon as °F is chosen: 35.5 × 1.8 + 32 = 95.9 and 37.0 × 1.8 +
        // 32 = 98.6, shown without decimals as 95 and 98.
        assertEquals("95", text(settings, R.id.wb_tm_min));
        assertEquals("98", text(settings, R.id.wb_tm_max));
        assertEquals("°F", text(settings, R.id.tv_unit));
        assertEquals("Save changes before leaving?", settings.leave(AlertDialog.BUTTON_NEGATIVE));
        // The negative answer leaves the sheet open; the neutral button then closes it, and
        // nothing is saved.
        assertTrue(settings.isOpen());
        settings.leave(AlertDialog.BUTTON_NEUTRAL);
        assertFalse(settings.isOpen());
        assertEquals("", pref(activity, "TM_ALERT_MIN"));

        // Changes made together are all applied, the unit also after the auto-delete switch.
        settings.open().click(R.id.rb_unit_f).click(R.id.rb_alert_30min).click(R.id.tv_copyright);
        ((CompoundButton) settings.view(R.id.sw_clear)).setChecked(true);
        settings.leave(AlertDialog.BUTTON_POSITIVE);
        assertEquals("true", pref(activity, "AUTO_DELETE"));
        assertFalse(settings.isOpen());
        // Both choices are kept as "1", in shared preferences and in the settings table read back
        // through SettingService.
        assertEquals("1", pref(activity, "PRESSURE_UNIT"));
        assertEquals("1", pref(activity, "TM_ALERT_MIN"));
        Map<String, Object> stored = SettingService.newInstance(DbHelper.getDbHelper(activity).openDb(), false)
                .findSettings(Arrays.asList("PRESSURE_UNIT", "TM_ALERT_MIN"), 1);
        assertEquals("1", stored.get("PRESSURE_UNIT"));
        assertEquals("1", stored.get("TM_ALERT_MIN"));
        assertEquals(2, s.meter.getUnit());
        // The chart's axis flag is read by reflection and must be false after the switch to °F.
        Field axisCelsius = TMChart.class.getDeclaredField("mIsCelcius");
        axisCelsius.setAccessible(true);
        assertFalse((Boolean) axisCelsius.get(activity.findViewById(R.id.temperatureChart)));

        s.meter.sendReading(new Date(s.now + MeterSession.MINUTE), 37.5);
        AppTestSupport.idleUntil(() -> false, 300);
        // A 37.5 reading that arrives after the save is shown converted: 37.5 × 1.8 + 32 = 99.5,
        // with two decimals.
        assertEquals("99.50", ((TextView) activity.findViewById(R.id.tv_record)).getText().toString());
        assertEquals("°F", ((TextView) activity.findViewById(R.id.tv_unit)).getText().toString());
    }
}
