/*
 * Covers the CSV export started by the Settings button. Readings and notes stored straight into
 * the database are exported and shared as two files in the saved unit. A folder in the way of the
 * output file must end in an error alert with the progress dialog gone. With no active network the
 * user is asked to connect instead. Each test starts the main activity, opens Settings and clicks
 * the CSV button, then reads the started share intent or the latest alert text.
 */
package com.velveria.tdlink.grx_ctm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;

import com.velveria.tdlink.grx_ctm.dao.MedicalRecordNoteDao;
import com.velveria.tdlink.grx_ctm.model.MedicalRecordNote;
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
        // One reading of 37.0 °C a minute before the session's time. In °F that is 37.0 × 9 / 5 +
        // 32 = 98.6, which is why the measurements file must hold "98.60".
        MeterSession.storeImported(context, new Date(s.now - MeterSession.MINUTE), 37.0);
        MedicalRecordNote note = new MedicalRecordNote();
        note.setMeasureDateTime(s.now - MeterSession.MINUTE);
        note.setContent("1;;;took \"two\"\nat noon");
        new MedicalRecordNoteDao(DbHelper.getDbHelper(context).openDb()).insertMedicalRecordNote(note);
        // °F, saved as Settings saves it.
        SettingService.newInstance(DbHelper.getDbHelper(context).openDb(), false)
                .updateSettingConfig(Collections.singletonMap("PRESSURE_UNIT", "1"));
        MainActivity activity = s.start();

        new SettingsScreen(activity).open().click(R.id.btn_csv);
        // The export finishes by starting a chooser, so the test waits up to five seconds for any
        // started activity rather than for a fixed time.
        assertTrue(AppTestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 5000));

        // getNextStartedActivity consumes the chooser intent. The share intent it wraps sits under
        // EXTRA_INTENT and carries both files as stream URIs: measurements first, then notes.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> files = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, files.size());
        String measurements = new String(Files.readAllBytes(new File(files.get(0).getPath()).toPath()), StandardCharsets.UTF_8);
        assertTrue(measurements, measurements.contains("\"98.60\""));
        // A quote in a note is doubled, so the row keeps its three columns.
        String notes = new String(Files.readAllBytes(new File(files.get(1).getPath()).toPath()), StandardCharsets.UTF_8);
        // The note shows only its text after the ";;;" prefix, and its line break stays inside the
        // quoted field.
        assertTrue(notes, notes.contains(",\"took \"\"two\"\"\nat noon\""));
    }

    @Test
    public void aFileThatCannotBeWrittenIsReported() {
        MeterSession s = new MeterSession();
        MainActivity activity = s.start();
        // Something in the way of the measurement file: a folder under its name.
        File blocker = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "GRx CTM_measurement.csv");
        // mkdirs creates the blocker itself as a directory, so a file of that name cannot be
        // opened for writing.
        assertTrue(new File(blocker, "inside").mkdirs());

        new SettingsScreen(activity).open().click(R.id.btn_csv);
        // The return value is ignored here; the equality check below fails if no alert appeared
        // within five seconds.
        AppTestSupport.idleUntil(() -> AlertProbe.dialogText() != null, 5000);

        assertEquals("Error", AlertProbe.dialogText());
        // On failure the progress dialog fragment must be gone from the record fragment's child
        // manager.
        assertTrue(NoteEditor.record(activity).getChildFragmentManager().findFragmentByTag("FRAGMENT_PROCESS_DIALOG") == null);
    }

    @Test
    public void withoutNetworkTheUserIsAskedToConnect() {
        MeterSession s = new MeterSession();
        MainActivity activity = s.start();
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        new SettingsScreen(activity).open().click(R.id.btn_csv);

        // The alert is checked right after the click with no idling, so the network check happens
        // on the click itself.
        assertEquals("Please connect to the internet.", AlertProbe.dialogText());
    }
}
