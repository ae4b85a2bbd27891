package com.velveria.tdlink.grx_ctm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import com.velveria.tdlink.grx_ctm.dao.MeterProfileDao;
import com.velveria.tdlink.grx_ctm.util.DbHelper;
import com.velveria.tdlink.grx_ctm.view.TMChart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ImportJobTest {

    private static final long MINUTE = MeterSession.MINUTE;

    @Test
    public void storedReadingsAreImportedOnceAndCharted() {
        MeterSession s = new MeterSession();
        s.meter.storeReading(new Date(s.now - 72 * MINUTE), 36.1);
        s.meter.storeReading(new Date(s.now - 12 * MINUTE), 36.4);
        s.meter.storeReading(new Date(s.now - 10 * MINUTE), 36.6);
        MainActivity activity = s.start();

        ImportActivity importer = s.switchOnAndImport();

        TextView progress = importer.findViewById(R.id.tv_process_description);
        assertEquals("Import successful.", progress.getText().toString());
        // The reading an hour before the next one, in the same minute of the hour, is stored too.
        assertEquals(3, MeterSession.storedReadings());
        TMChart chart = activity.findViewById(R.id.temperatureChart);
        assertEquals(3, chart.getRecords().size());
        assertEquals(s.now - 10 * MINUTE, lastImport(activity));

        // Switched off and on with more readings: only the new ones come in, also the newest, an
        // hour after the newest imported reading, in the same minute of the hour.
        s.meter.storeReading(new Date(s.now - 4 * MINUTE), 36.9);
        s.meter.storeReading(new Date(s.now + 50 * MINUTE), 37.1);
        s.switchOff();
        assertFalse(activity.isMeasure());
        s.switchOnAndImport();

        assertEquals(5, MeterSession.storedReadings());
        assertEquals(s.now + 50 * MINUTE, lastImport(activity));
    }

    private static long lastImport(MainActivity activity) {
        byte[] marker = new MeterProfileDao(DbHelper.getDbHelper(activity).openDb(), false)
                .findMeterProfileByDeviceMac(MeterSession.MAC).getLastImport();
        return ByteBuffer.wrap(marker).getLong();
    }
}
