/*
 * Tests the storage layer on a fresh database without any screens. Temperature records are
 * imported through ImportService and read back through AnalysisService. The tests check that
 * import groups readings into sessions by start date, that MedicalRecordNoteDao finds notes by
 * time, and that SettingService copies settings rows into shared preferences.
 */
package com.velveria.tdlink.grx_ctm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.TemperatureRecord;
import com.velveria.tdlink.grx_ctm.dao.MedicalRecordNoteDao;
import com.velveria.tdlink.grx_ctm.model.MedicalRecordNote;
import com.velveria.tdlink.grx_ctm.model.MeterProfile;
import com.velveria.tdlink.grx_ctm.service.AnalysisService;
import com.velveria.tdlink.grx_ctm.service.ImportService;
import com.velveria.tdlink.grx_ctm.service.SettingService;
import com.velveria.tdlink.grx_ctm.util.DbHelper;
import com.velveria.tdlink.grx_ctm.util.SharePreferencesUtils;
import com.velveria.tdlink.grx_ctm.vo.TMRecordVO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    private static final String MAC = "00:11:22:33:44:55";
    private static final long MINUTE = 60 * 1000L;

    private Context mContext;
    private SQLiteDatabase mDb;

    @Before
    public void setUp() {
        // Clearing the singletons makes getDbHelper open a new database rather than one held from
        // an earlier test.
        AppTestSupport.resetSingletons();
        mContext = RuntimeEnvironment.getApplication();
        mDb = DbHelper.getDbHelper(mContext).openDb();
    }

    /**
     * Imports a 36.5 reading at each time and returns the stored records, oldest first. At least
     * one time must be given, in ascending order, because the first and last times bound the
     * query.
     */
    private List<TMRecordVO> importReadings(Date... times) {
        ImportService importService = new ImportService(mDb, false, mContext);
        importService.insertMeterProfile(MAC, "1035", "SN1");
        MeterProfile profile = importService.findImportMeterProfile(MAC);
        List<AbstractRecord> records = new ArrayList<AbstractRecord>();
        for (Date time : times) {
            // Inserting at the front reverses the order: times t0, t1, t2 become t2, t1, t0.
            records.add(0, new TemperatureRecord(time, 36.5, null));
        }
        importService.importMedicalRecords(records, profile, false, new ArrayList<Date>(Arrays.asList((Date) null, null)));
        // The records are queried between the first and last time passed in.
        List<TMRecordVO> stored = AnalysisService.newInstance(mDb, false).findTemperatureRecords(times[0], times[times.length - 1], false);
        // The records are sorted here, so the assertions do not depend on the order the query
        // returns.
        Collections.sort(stored, (a, b) -> a.getMeasureDate().compareTo(b.getMeasureDate()));
        return stored;
    }

    @Test
    public void importedTemperatureIsReadBack() {
        // Ten minutes in the past, so the reading is not in the future.
        Date time = new Date(System.currentTimeMillis() - 10 * MINUTE);
        List<TMRecordVO> stored = importReadings(time);

        assertEquals(1, stored.size());
        assertEquals(36.5, stored.get(0).getTemperature(), 0.001);
        // Exact equality of the Date means the stored time keeps its milliseconds.
        assertEquals(time, stored.get(0).getMeasureDate());
    }

    @Test
    public void sessionSplitsAfterThirtyMinutesApartOrTwelveHours() {
        // Starting 13 hours back, 37 readings 20 minutes apart end at t0 + 12 h, one hour ago.
        long t0 = System.currentTimeMillis() - 13 * 60 * MINUTE;
        // 29 minutes apart stays in the session, 30 starts a new one.
        List<TMRecordVO> gap = importReadings(new Date(t0), new Date(t0 + 29 * MINUTE), new Date(t0 + 59 * MINUTE));
        // The reading 29 minutes after the first takes the first reading's time as its start date;
        // the one 30 minutes after it starts from its own time.
        assertEquals(gap.get(0).getMeasureDate(), gap.get(1).getStartDate());
        assertEquals(gap.get(2).getMeasureDate(), gap.get(2).getStartDate());

        // Clearing the records lets the second part import into an empty table.
        mDb.delete("medical_record", null, null);
        Date[] times = new Date[37];
        for (int i = 0; i < times.length; i++) {
            // Readings 20 minutes apart never leave a 30-minute gap, so only the 12-hour limit can
            // split them. Index 35 at 700 minutes stays in the first session; index 36 at 720
            // minutes starts a new one.
            times[i] = new Date(t0 + i * 20 * MINUTE);
        }
        List<TMRecordVO> long12h = importReadings(times);
        assertEquals(times[0], long12h.get(35).getStartDate());
        assertEquals(times[36], long12h.get(36).getStartDate());
    }

    @Test
    public void noteIsFoundByItsTime() {
        long time = 1700000000000L;
        MedicalRecordNote note = new MedicalRecordNote();
        note.setMeasureDateTime(time);
        note.setCategory(1);
        note.setContent("1;;;aspirin");
        MedicalRecordNoteDao dao = new MedicalRecordNoteDao(mDb);
        dao.insertMedicalRecordNote(note);

        // The time bounds are passed as strings, here a window from the note's time to 1000 ms
        // later.
        List<MedicalRecordNote> found = dao.findMedicalRecordNoteByTime(String.valueOf(time), String.valueOf(time + 1000), false);
        assertEquals(1, found.size());
        assertEquals("1;;;aspirin", found.get(0).getContent());
        // A window starting 1 ms after the note, with an empty end, must find nothing.
        assertEquals(0, dao.findMedicalRecordNoteByTime(String.valueOf(time + 1), "", false).size());
        assertEquals(0, dao.findMedicalRecordNoteByTime(null, null, true).size());
    }

    @Test
    public void settingsAreCopiedToPreferences() {
        SettingService service = SettingService.newInstance(mDb, false);
        // No settings row exists for this key, so copying to preferences has to remove it.
        SharePreferencesUtils.setValueToSharedPreferences(mContext, "TELEHEALTH_URL", "http://old");
        Map<String, Object> asText = new HashMap<String, Object>();
        asText.put("TM_TARGET_HIGH", "37.5");
        service.updateSettingConfig(asText);
        // Settings saves the targets a second time as floats; the text stays readable.
        Map<String, Object> asFloat = new HashMap<String, Object>();
        asFloat.put("TM_TARGET_HIGH", 37.5f);
        // The same key is saved again, now as a float.
        service.updateSettingConfig(asFloat);

        service.updateSettingConfigToPreference(mContext);

        // The value is read with a float default, and its text must read "37.5".
        assertEquals("37.5", SharePreferencesUtils.getValueFromSharedPreferences(mContext, "TM_TARGET_HIGH", 0f).toString());
        // No row: the preference is removed and reads as the caller's default.
        assertEquals("", SharePreferencesUtils.getValueFromSharedPreferences(mContext, "TELEHEALTH_URL", ""));
        // A key never saved maps to null in the result.
        assertNull(service.findSettings(Arrays.asList("TM_TARGET_LOW"), 1).get("TM_TARGET_LOW"));
    }
}
