/*
 * Exercises the history screen through one long scenario. Readings and notes are stored straight
 * into the database, the main activity is started, and the history button opens a fragment holding
 * a note list, a scrolling chart and a touch line. The steps check list order and date headings,
 * list syncing to chart scroll, the long-press readout, editing, deleting, and closing. Each step
 * relies on the database and list state left by the step before. Calls to idleUntil with a
 * condition that is never true simply idle for the given milliseconds.
 */
package com.velveria.tdlink.grx_ctm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velveria.tdlink.grx_ctm.dao.MedicalRecordNoteDao;
import com.velveria.tdlink.grx_ctm.model.MedicalRecordNote;
import com.velveria.tdlink.grx_ctm.util.DbHelper;
import com.velveria.tdlink.grx_ctm.view.HScrollView;
import com.velveria.tdlink.grx_ctm.view.TMChart;
import com.velveria.tdlink.grx_ctm.view.TMChart2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HistoryJobTest {

    /**
     * One day in milliseconds, built from the session's minute so both share a unit.
     */
    private static final long DAY = 24 * 60 * MeterSession.MINUTE;

    /** A note as the editor stores it. */
    private static void storeNote(MedicalRecordNoteDao dao, long time, String content) {
        MedicalRecordNote note = new MedicalRecordNote();
        note.setMeasureDateTime(time);
        note.setContent(content);
        dao.insertMedicalRecordNote(note);
    }

    /**
     * Builds a row straight from the adapter with no recycled view. Rows off screen can therefore
     * be checked, and each call reflects the adapter's current data.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void notesAreListedByDateAndOpenFromTheList() throws Exception {
        MeterSession s = new MeterSession();
        Context context = RuntimeEnvironment.getApplication();
        MedicalRecordNoteDao dao = new MedicalRecordNoteDao(DbHelper.getDbHelper(context).openDb());
        MeterSession.storeImported(context, new Date(s.now - 2 * DAY), 36.6);
        MeterSession.storeImported(context, new Date(s.now - 10 * MeterSession.MINUTE), 36.8);
        storeNote(dao, s.now - 2 * DAY, "0;;;fever");
        storeNote(dao, s.now - 2 * DAY + 5 * MeterSession.MINUTE, "1;;;aspirin");
        storeNote(dao, s.now - 40 * MeterSession.MINUTE, "2;;;walk");
        // Eight notes, ten to seventeen days back, give the list enough rows to need scrolling.
        for (int day = 10; day < 18; day++) {
            // At noon, so that each note lies well inside its day's page at any hour of the run.
            Calendar noon = Calendar.getInstance();
            noon.setTimeInMillis(s.now - day * DAY);
            noon.set(Calendar.HOUR_OF_DAY, 12);
            storeNote(dao, noon.getTimeInMillis(), "0;;;day " + day);
        }
        // Stored 200 days back so it falls outside the list, yet it still counts in the database
        // totals below.
        storeNote(dao, s.now - 200 * DAY, "2;;;too old");
        MainActivity activity = s.start();

        activity.findViewById(R.id.ib_history).performClick();
        AppTestSupport.idleUntil(() -> false, 300);
        Fragment history = NoteEditor.record(activity).getChildFragmentManager().findFragmentByTag("HistoryFragment");
        ListView list = history.getView().findViewById(R.id.lv_note);
        HScrollView scroll = history.getView().findViewById(R.id.hsv_history);
        // History opens scrolled to the newest day.
        assertTrue(AppTestSupport.idleUntil(() -> scroll.getScrollX() > 0, 5000));

        // Newest first, a date heading where the day changes; the note past 180 days is left out.
        assertEquals("walk", ((TextView) row(list, 0).findViewById(R.id.tv_result)).getText().toString());
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.ll_title).getVisibility());
        assertEquals("aspirin", ((TextView) row(list, 1).findViewById(R.id.tv_result)).getText().toString());
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.ll_title).getVisibility());
        assertEquals("fever", ((TextView) row(list, 2).findViewById(R.id.tv_result)).getText().toString());
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.ll_title).getVisibility());
        // Eleven rows: the three recent notes plus the eight day notes, with the old note left
        // out.
        assertEquals(11, list.getCount());

        // Scrolling the chart to a note brings its row into view.
        TMChart2 chart = history.getView().findViewById(R.id.tm_history);
        assertEquals(0, list.getFirstVisiblePosition());
        // Index 10 is the last of the eleven notes. Scrolling the chart to its x position must
        // move the list far enough for row 10 to be visible.
        scroll.scrollTo((int) chart.getNotes().get(10).getXPosition(), 0);
        AppTestSupport.idleUntil(() -> false, 300);
        assertTrue(list.getFirstVisiblePosition() > 5 && list.getLastVisiblePosition() >= 10);

        // A long press on the chart shows a reading's value and time.
        View line = history.getView().findViewById(R.id.view_line_view);
        float x = -1;
        // The newest reading, from the chart's right end.
        for (int i = chart.getWidth(); i > 0 && x < 0; i--) {
            if (chart.IndexOfRecordPoint(i) != -1) {
                x = i;
            }
        }
        RecordScreenJobTest.touch(line, MotionEvent.ACTION_DOWN, x);
        // Sleeps on the test thread so real time passes while the finger is down. It then waits up
        // to two seconds for the chart's line state to become Moving.
        Thread.sleep(400);
        AppTestSupport.idleUntil(() -> chart.getViewLineState() == TMChart.ViewLineState.Moving, 2000);
        // A one-pixel move while Moving updates the readout, which is read before the finger is
        // lifted.
        RecordScreenJobTest.touch(line, MotionEvent.ACTION_MOVE, x - 1);
        String shown = ((TextView) history.getView().findViewById(R.id.tv_value)).getText().toString();
        assertTrue(shown, shown.startsWith("36.80°C ("));
        RecordScreenJobTest.touch(line, MotionEvent.ACTION_UP, x - 1);
        AppTestSupport.idleUntil(() -> false, 300);

        // Tapping a row opens that note; a changed text is saved.
        row(list, 1).performClick();
        AppTestSupport.idleUntil(() -> false, 300);
        NoteEditor editor = new NoteEditor(NoteEditor.record(activity));
        assertEquals("aspirin", ((EditText) editor.view(R.id.et_note)).getText().toString());
        editor.type("ibuprofen").click(R.id.ib_save);
        // The note is looked up by its exact stored time, passed as the same string for both ends
        // of the range.
        String edited = String.valueOf(s.now - 2 * DAY + 5 * MeterSession.MINUTE);
        assertEquals("1;;;ibuprofen", dao.findMedicalRecordNoteByTime(edited, edited, false).get(0).getContent());
        assertEquals("ibuprofen", ((TextView) row(list, 1).findViewById(R.id.tv_result)).getText().toString());

        // Delete asks, then the note is gone from the database and the list.
        row(list, 0).performClick();
        AppTestSupport.idleUntil(() -> false, 300);
        editor.click(R.id.ib_delete);
        assertEquals("Delete this note?", NoteEditor.answer(AlertDialog.BUTTON_POSITIVE));
        List<MedicalRecordNote> left = dao.findMedicalRecordNoteByTime(null, null, false);
        // Twelve notes were stored, including the one past 180 days. Deleting "walk" leaves
        // eleven, counted with no time bounds.
        assertEquals(11, left.size());
        assertEquals("ibuprofen", ((TextView) row(list, 0).findViewById(R.id.tv_result)).getText().toString());

        // With the first of a day's notes deleted, the next one of that day takes the date heading.
        row(list, 0).performClick();
        AppTestSupport.idleUntil(() -> false, 300);
        editor.click(R.id.ib_delete);
        NoteEditor.answer(AlertDialog.BUTTON_POSITIVE);
        // With "walk" and then "ibuprofen" gone, "fever" is the only note left two days back and
        // moves to the top.
        assertEquals("fever", ((TextView) row(list, 0).findViewById(R.id.tv_result)).getText().toString());
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.ll_title).getVisibility());

        history.getView().findViewById(R.id.ib_back).performClick();
        AppTestSupport.idleUntil(() -> false, 300);
        // The back button must remove the history fragment from the record fragment's child
        // manager.
        assertTrue(NoteEditor.record(activity).getChildFragmentManager().findFragmentByTag("HistoryFragment") == null);
    }
}
