package com.velveria.tdlink.grx_ctm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;

import com.velveria.meter.TD1035StandIn;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.TemperatureRecord;
import com.velveria.tdlink.grx_ctm.model.MeterProfile;
import com.velveria.tdlink.grx_ctm.service.ImportService;
import com.velveria.tdlink.grx_ctm.util.DbHelper;
import com.velveria.tdlink.grx_ctm.util.SharePreferencesUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * A paired TD-1035 and the app, driven as a user and the meter would: the meter is switched on,
 * the app finds it, links, imports, and comes back to the record screen.
 */
public class MeterSession {

    public static final String MAC = "00:11:22:33:44:55";
    public static final long MINUTE = 60 * 1000L;

    public final TD1035StandIn meter = new TD1035StandIn(MAC, "TD-1035", "SN0001");
    public final long now = (System.currentTimeMillis() / MINUTE) * MINUTE;
    public ActivityController<MainActivity> main;

    public MeterSession() {
        AppTestSupport.setUpPhone();
        SharePreferencesUtils.setValueToSharedPreferences(RuntimeEnvironment.getApplication(), "BLE_PAIRED_METER_ADDR_0", MAC);
    }

    /** The app measuring live after importing one reading the meter held. */
    public MainActivity startMeasuring() {
        meter.storeReading(new Date(now - 2 * MINUTE), 36.6);
        start();
        switchOnAndImport();
        return main.get();
    }

    public MainActivity start() {
        main = AppTestSupport.startApp();
        return main.get();
    }

    /** The meter is switched off; the app, in front, comes back to the record screen. */
    public void switchOff() {
        meter.dropLink();
        AppTestSupport.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 2000);
        main.pause().newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).resume();
        AppTestSupport.idleUntil(() -> false, 300);
    }

    public static int storedReadings() {
        return (int) DatabaseUtils.queryNumEntries(DbHelper.getDbHelper(RuntimeEnvironment.getApplication()).openDb(),
                "medical_record", "isdemo = 0");
    }

    /** The meter is switched on; the app links to it and opens the import screen. */
    public ActivityController<ImportActivity> switchOnAndOpenImport() {
        meter.switchOn();
        assertTrue(AppTestSupport.idleUntil(meter::isLinkRequested, 5000));
        meter.acceptLink();
        AppTestSupport.idleUntil(() -> false, 200);
        // The meter's first notification announces it; it is not stored.
        meter.sendReading(new Date(now), 36.0);
        assertTrue(AppTestSupport.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 5000));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ImportActivity.class.getName(), intent.getComponent().getClassName());

        main.pause().stop();
        // The meter answers once the import screen is shown.
        meter.holdAnswers();
        AppTestSupport.register(RuntimeEnvironment.getApplication(), ImportMeterRecordService.class);
        ActivityController<ImportActivity> importer = Robolectric.buildActivity(ImportActivity.class, intent).setup();
        meter.answer();
        return importer;
    }

    /** The import runs to its end and the app comes back to the record screen. */
    public ImportActivity switchOnAndImport() {
        ActivityController<ImportActivity> importer = switchOnAndOpenImport();
        assertTrue(AppTestSupport.idleUntil(() -> importer.get().isFinishing(), 15000));
        main.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).restart().resume();
        AppTestSupport.settle(main.get());
        return importer.get();
    }

    /** A reading stored as the import stores it. */
    public static void storeImported(Context context, Date time, double celsius) {
        ImportService service = new ImportService(DbHelper.getDbHelper(context).openDb(), false, context);
        service.insertMeterProfile(MeterSession.MAC, "1035", "SN0001");
        MeterProfile profile = service.findImportMeterProfile(MeterSession.MAC);
        List<AbstractRecord> records = new ArrayList<AbstractRecord>();
        records.add(new TemperatureRecord(time, celsius, null));
        service.importMedicalRecords(records, profile, false, new ArrayList<Date>(Arrays.asList((Date) null, null)));
    }
}
