package com.velveria.tdlink.grx_ctm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.CompoundButton;

import com.velveria.tdlink.grx_ctm.util.DbHelper;
import com.velveria.tdlink.grx_ctm.view.TMChart;
import com.velveria.tdlink.grx_ctm.vo.TMTrendChartVO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DemoModeJobTest {

    /**
     * Returns the latest measure date among the chart's records and skips any entry without a
     * record object. It starts from the epoch, so an empty chart, or one whose entries all lack
     * records, yields the epoch.
     */
    private static Date newest(TMChart chart) {
        Date newest = new Date(0);
        for (TMTrendChartVO vo : chart.getRecords()) {
            if (vo.getTMRecordVO() != null && vo.getTMRecordVO().getMeasureDate().after(newest)) {
                newest = vo.getTMRecordVO().getMeasureDate();
            }
        }
        return newest;
    }

    @Test
    public void demoModeShowsTheDemoSessionsAndBack() {
        MeterSession s = new MeterSession();
        MainActivity activity = s.startMeasuring();
        TMChart chart = activity.findViewById(R.id.temperatureChart);
        assertEquals(1, chart.getRecords().size());
        // The first start made the demo sessions.
        assertTrue(DatabaseUtils.queryNumEntries(DbHelper.getDbHelper(activity).openDb(), "medical_record", "isdemo = 1") > 0);

        SettingsScreen settings = new SettingsScreen(activity).open().click(R.id.tv_copyright);
        assertEquals(View.VISIBLE, settings.view(R.id.demo_background).getVisibility());
        ((CompoundButton) settings.view(R.id.sw_demo)).setChecked(true);
        settings.leave(AlertDialog.BUTTON_POSITIVE);
        AppTestSupport.settle(activity);

        assertTrue(chart.getRecords().size() > 1);
        // The newest demo session is today's.
        Calendar newest = Calendar.getInstance();
        newest.setTime(newest(chart));
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), newest.get(Calendar.DAY_OF_YEAR));

        settings.open().click(R.id.tv_copyright);
        ((CompoundButton) settings.view(R.id.sw_demo)).setChecked(false);
        settings.leave(AlertDialog.BUTTON_POSITIVE);
        AppTestSupport.settle(activity);
        assertEquals(1, chart.getRecords().size());
    }
}
