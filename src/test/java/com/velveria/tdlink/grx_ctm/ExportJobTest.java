package com.velveria.tdlink.grx_ctm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.velveria.tdlink.grx_ctm.util.DbHelper;
import com.velveria.tdlink.grx_ctm.service.SettingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ExportJobTest {

    @Test
    public void csvOfReadingsAndNotesIsSharedInTheChosenUnit() throws Exception {
        MeterSession s = new MeterSession();
        Context context = RuntimeEnvironment.getApplication();
        MeterSession.storeImported(context, new Date(s.now - MeterSession.MINUTE), 37.0);
        // °F, saved as Settings saves it.
        SettingService.newInstance(DbHelper.getDbHelper(context).openDb(), false)
                .updateSettingConfig(Collections.singletonMap("PRESSURE_UNIT", "1"));
        MainActivity activity = s.start();

        new SettingsScreen(activity).open().click(R.id.btn_csv);
        assertTrue(AppTestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 5000));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> files = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, files.size());
        String measurements = new String(Files.readAllBytes(new File(files.get(0).getPath()).toPath()), StandardCharsets.UTF_8);
        assertTrue(measurements, measurements.contains("\"98.60\""));
    }

    @Test
    public void withoutNetworkTheUserIsAskedToConnect() {
        MeterSession s = new MeterSession();
        MainActivity activity = s.start();
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        new SettingsScreen(activity).open().click(R.id.btn_csv);

        assertEquals("Please connect to the internet.", AlertProbe.dialogText());
    }
}
