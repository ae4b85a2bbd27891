package com.velveria.tdlink.grx_ctm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.TemperatureRecord;
import com.velveria.tdlink.grx_ctm.model.MeterProfile;
import com.velveria.tdlink.grx_ctm.service.ImportService;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExportJobTest {

    /** A reading stored as the import stores it. */
    private static void storeReading(Context context, Date time, double celsius) {
        ImportService service = new ImportService(DbHelper.getDbHelper(context).openDb(), false, context);
        service.insertMeterProfile(MeterSession.MAC, "1035", "SN0001");
        MeterProfile profile = service.findImportMeterProfile(MeterSession.MAC);
        List<AbstractRecord> records = new ArrayList<AbstractRecord>();
        records.add(new TemperatureRecord(time, celsius, null));
        service.importMedicalRecords(records, profile, false, new ArrayList<Date>(Arrays.asList((Date) null, null)));
    }

    @Test
    public void csvOfReadingsAndNotesIsSharedInTheChosenUnit() throws Exception {
        MeterSession s = new MeterSession();
        Context context = RuntimeEnvironment.getApplication();
        storeReading(context, new Date(s.now - MeterSession.MINUTE), 37.0);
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
