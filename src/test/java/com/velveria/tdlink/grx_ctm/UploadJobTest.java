/*
 * Uploads readings from Settings to a local gateway server that each test starts fresh and stops
 * afterwards. The tests check what the gateway receives and how the stored rows are marked, and
 * that a second upload sends nothing. They also check that an unmapped meter is refused and that
 * auto-delete removes uploaded rows. The last test checks that a screen recreated while a request
 * is pending still unbinds the upload service once the reply arrives.
 */
package com.velveria.tdlink.grx_ctm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.widget.CompoundButton;

import com.velveria.gateway.GatewayStandIn;
import com.velveria.tdlink.grx_ctm.util.DbHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UploadJobTest {

    private GatewayStandIn mGateway;

    @Before
    public void setUp() throws Exception {
        mGateway = new GatewayStandIn(0);
        mGateway.start();
    }

    @After
    public void tearDown() {
        mGateway.stop();
    }

    @Test
    public void readingsAreUploadedOnceAndMarked() {
        MeterSession s = new MeterSession();
        Context context = RuntimeEnvironment.getApplication();
        MeterSession.storeImported(context, new Date(s.now - 3 * MeterSession.MINUTE), 36.6);
        MeterSession.storeImported(context, new Date(s.now - 2 * MeterSession.MINUTE), 36.9);
        // Mapping the serial before the upload lets the gateway accept it, and the records arrive
        // with SN0001 as DEVICE_ID.
        mGateway.mapAccount("SN0001");
        MainActivity activity = s.start();

        UploadScreen screen = new UploadScreen(activity).tapUpload(mGateway.getUrl());
        assertEquals("Upload successful.", screen.runUpload(activity));

        List<Map<String, String>> received = mGateway.getRecords();
        assertEquals(2, received.size());
        // The older 36.6 reading arrives first.
        assertEquals("36.6", received.get(0).get("VALUE_1"));
        assertEquals("SN0001", received.get(0).get("DEVICE_ID"));
        // isdemo = 0 leaves out demo rows, and ORDER BY _id puts the first stored reading first;
        // after the upload it must carry rec_status 1 and data_sys_id "1".
        try (Cursor rows = DbHelper.getDbHelper(context).openDb().rawQuery(
                "SELECT rec_status, data_sys_id FROM medical_record WHERE isdemo = 0 ORDER BY _id", null)) {
            rows.moveToFirst();
            assertEquals(1, rows.getInt(0));
            assertEquals("1", rows.getString(1));
        }
        Intent back = screen.ok();
        // The OK button sends the user back with BACK_FROM_UPLOAD_ACTIVITY set.
        assertTrue(back.getBooleanExtra("BACK_FROM_UPLOAD_ACTIVITY", false));

        // Nothing new: nothing is sent again.
        UploadScreen again = new UploadScreen(activity).tapUpload(mGateway.getUrl());
        assertEquals("No record to upload.", again.runUpload(activity));
        again.ok();
        // The gateway still holds only the first two records.
        assertEquals(2, mGateway.getRecords().size());
    }

    @Test
    public void refusedUploadFailsAndAcceptedOneIsDeletedWithAutoDelete() {
        MeterSession s = new MeterSession();
        Context context = RuntimeEnvironment.getApplication();
        MeterSession.storeImported(context, new Date(s.now - 3 * MeterSession.MINUTE), 36.6);
        MainActivity activity = s.start();

        // The gateway has no account for this meter.
        UploadScreen screen = new UploadScreen(activity).tapUpload(mGateway.getUrl());
        // Without mapAccount the gateway refuses the record, and this message is shown.
        assertEquals("Upload failed: this meter is not mapped to an account.", screen.runUpload(activity));
        screen.ok();

        // Auto-delete switched on and saved, then uploaded again.
        mGateway.mapAccount("SN0001");
        SettingsScreen settings = new SettingsScreen(activity).open().click(R.id.tv_copyright);
        ((CompoundButton) settings.view(R.id.sw_clear)).setChecked(true);
        settings.leave(AlertDialog.BUTTON_POSITIVE);
        UploadScreen again = new UploadScreen(activity).tapUpload(mGateway.getUrl());
        assertEquals("Upload successful.", again.runUpload(activity));
        again.ok();
        assertEquals(1, mGateway.getRecords().size());
        // With auto-delete saved, the accepted reading is removed, so no non-demo row is left.
        assertEquals(0, DatabaseUtils.queryNumEntries(DbHelper.getDbHelper(context).openDb(), "medical_record", "isdemo = 0"));
    }

    @Test
    public void anUploadScreenRecreatedMidwayLetsGoOfTheService() throws Exception {
        MeterSession s = new MeterSession();
        MeterSession.storeImported(RuntimeEnvironment.getApplication(), new Date(s.now - 3 * MeterSession.MINUTE), 36.6);
        MainActivity activity = s.start();
        // A gateway that answers only when the test lets it.
        try (ServerSocket gateway = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            UploadScreen screen = new UploadScreen(activity).tapUpload("http://127.0.0.1:" + gateway.getLocalPort() + "/gateway");
            screen.upload = Robolectric.buildActivity(UploadActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
            // The service must be bound before the screen is recreated, or the recreate would not
            // happen during a live binding.
            assertTrue(AppTestSupport.idleUntil(() -> UploadRecordService.sBound, 2000));

            // The screen is recreated while the record is on its way.
            screen.upload.recreate();
            try (Socket peer = gateway.accept()) {
                InputStream in = peer.getInputStream();
                // A single read of up to 8192 bytes takes the request in. The reply's
                // Content-Length of 5 matches the five characters of "200,1", and Connection:
                // close ends the exchange.
                in.read(new byte[8192]);
                OutputStream out = peer.getOutputStream();
                out.write("HTTP/1.1 200 OK\r\nContent-Length: 5\r\nConnection: close\r\n\r\n200,1".getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
            // The service gets up to 10 seconds to unbind after the reply.
            assertTrue(AppTestSupport.idleUntil(() -> !UploadRecordService.sBound, 10000));
            // No connection of UploadFragment or of its inner classes may stay bound; the name
            // prefix also catches anonymous classes.
            assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().stream()
                    .anyMatch(c -> c.getClass().getName().startsWith("com.velveria.tdlink.grx_ctm.fragment.UploadFragment")));
            screen.ok();
        }
    }
}
