/*
 * Drives the maintenance buttons in Settings against a session whose meter held two readings
 * before the import. confirmation() reads the newest dialog's text and then confirms it, so it
 * must follow the click that opened that dialog. The steps show the version text, clear the meter,
 * share the import log and reset the data.
 */
package com.velveria.tdlink.grx_ctm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MaintenanceJobTest {

    private static String confirmation() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        String text = ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString();
        dialog.findViewById(R.id.btn_confirm).performClick();
        return text;
    }

    @Test
    public void hiddenAreaActsOnTheMeterAndTheData() throws Exception {
        MeterSession s = new MeterSession();
        s.meter.storeReading(new Date(s.now - 3 * MeterSession.MINUTE), 36.6);
        s.meter.storeReading(new Date(s.now - 2 * MeterSession.MINUTE), 36.7);
        MainActivity activity = s.start();
        s.switchOnAndImport();

        SettingsScreen settings = new SettingsScreen(activity).open().click(R.id.tv_copyright);
        assertTrue(((TextView) settings.view(R.id.tv_copyright)).getText().toString().contains("1.0 (1)"));

        settings.click(R.id.btn_clear_meter);
        // Two readings were stored before the import, so the message reports the meter going from
        // 2 to 0, and the meter afterwards holds none.
        assertEquals("successful(2->0)", confirmation());
        assertEquals(0, s.meter.getStoredRecords().size());

        settings.click(R.id.btn_fmode);
        assertEquals("successful", confirmation());

        // The log that the import wrote is shared.
        settings.click(R.id.btn_log);
        // The log button starts a chooser, so the real share intent is its EXTRA_INTENT, and the
        // files travel as URIs in EXTRA_STREAM.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> files = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        String log = new String(Files.readAllBytes(new File(files.get(0).getPath()).toPath()), StandardCharsets.UTF_8);
        assertTrue(log.contains("finally"));

        // Reset asks first, then clears the readings of the current mode.
        settings.click(R.id.btn_reset);
        assertEquals(activity.getString(R.string.setting_reset), AlertProbe.dialogText());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The condition never holds, so this just runs pending work for 100 ms. storedReadings
        // counts only rows with isdemo = 0, so demo sessions don't count toward the zero.
        AppTestSupport.idleUntil(() -> false, 100);
        assertEquals(0, MeterSession.storedReadings());
    }
}
