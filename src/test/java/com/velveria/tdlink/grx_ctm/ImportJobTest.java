/*
 * Covers importing stored readings from the simulated meter. Readings are placed on the meter, the
 * main activity is started, and the meter is switched on so the import screen runs. The tests
 * check several results: the number of readings in the database, the chart size, the last-import
 * marker kept in the meter profile, and that the helper threads end. They also check the stored
 * count after another device's disconnect broadcast during linking, and that an import screen
 * stopped early keeps no service binding.
 */
package com.velveria.tdlink.grx_ctm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.TextView;

import com.velveria.tdlink.grx_ctm.dao.MeterProfileDao;
import com.velveria.tdlink.grx_ctm.util.DbHelper;
import com.velveria.tdlink.grx_ctm.view.TMChart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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
        // The marker holds the time of the newest imported reading, ten minutes before the
        // session's time.
        assertEquals(s.now - 10 * MINUTE, lastImport(activity));
        // The threads that linked and imported end with the import.
        assertTrue(AppTestSupport.idleUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(
                t -> t.getClass().getSimpleName().equals("ImportThread") || t.getClass().getSimpleName().equals("v4BringThread")), 2000));

        // Switched off and on with more readings: only the new ones come in, also the newest, an
        // hour after the newest imported reading, in the same minute of the hour.
        s.meter.storeReading(new Date(s.now - 4 * MINUTE), 36.9);
        // Minus 4 minutes is newer than the marker. Plus 50 minutes is minus 10 plus 60, so both
        // readings are new and the total becomes 5.
        s.meter.storeReading(new Date(s.now + 50 * MINUTE), 37.1);
        s.switchOff();
        assertFalse(activity.isMeasure());
        s.switchOnAndImport();

        assertEquals(5, MeterSession.storedReadings());
        assertEquals(s.now + 50 * MINUTE, lastImport(activity));
    }

    @Test
    public void anotherDeviceDisconnectingWhileTheMeterLinksLeavesTheNextImport() {
        MeterSession s = new MeterSession();
        s.meter.storeReading(new Date(s.now - 2 * MINUTE), 36.6);
        s.start();
        s.meter.switchOn();
        // The test waits until the app has asked the meter to link, so acceptLink answers an
        // actual request.
        assertTrue(AppTestSupport.idleUntil(s.meter::isLinkRequested, 5000));
        s.meter.acceptLink();
        AppTestSupport.idleUntil(() -> false, 200);
        // A headset drops its link just before the meter announces itself.
        Intent gone = new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        gone.putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB"));
        RuntimeEnvironment.getApplication().sendBroadcast(gone);
        AppTestSupport.idleUntil(() -> false, 200);
        s.meter.sendReading(new Date(s.now), 36.0);

        s.switchOff();
        s.switchOnAndImport();
        // One stored reading in all is expected after the broadcast, the live reading and the
        // second import.
        assertEquals(1, MeterSession.storedReadings());
    }

    @Test
    public void anImportScreenLeftBeforeItsServiceAnswersKeepsNoBinding() {
        MeterSession s = new MeterSession();
        s.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImportActivity.class);
        intent.putExtra("METER_MAC_ADDRESS", MeterSession.MAC);
        intent.putExtra("BLE_MODE", true);
        ActivityController<ImportActivity> controller = Robolectric.buildActivity(ImportActivity.class, intent).create().start();
        // Built only through create and start, the screen has not begun importing.
        assertFalse(ImportActivity.sStartImport);

        // Left at once: its bind to the monitor service goes with it.
        controller.stop();
        // Matching by class-name prefix also catches nested and anonymous connection classes of
        // ImportActivity, whose names begin with that class's name.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().stream()
                .anyMatch(c -> c.getClass().getName().startsWith(ImportActivity.class.getName())));
    }

    /**
     * Reads the meter profile's last-import bytes as a big-endian long, the ByteBuffer default.
     * Fewer than eight bytes would throw BufferUnderflowException.
     */
    private static long lastImport(MainActivity activity) {
        byte[] marker = new MeterProfileDao(DbHelper.getDbHelper(activity).openDb(), false)
                .findMeterProfileByDeviceMac(MeterSession.MAC).getLastImport();
        return ByteBuffer.wrap(marker).getLong();
    }
}
