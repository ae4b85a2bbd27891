/*
 * Seeds two readings and a note between them, starts the record screen, and checks the chart from
 * the user's side: the time scale is chosen three ways, then a long press on the view line is
 * dragged onto the 36.6 reading and released on the note. The x positions of the reading and the
 * note are found by scanning every pixel column after the chart has been drawn.
 */
package com.velveria.tdlink.grx_ctm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velveria.tdlink.grx_ctm.constant.TDLinkEnum;
import com.velveria.tdlink.grx_ctm.dao.MedicalRecordNoteDao;
import com.velveria.tdlink.grx_ctm.model.MedicalRecordNote;
import com.velveria.tdlink.grx_ctm.util.DbHelper;
import com.velveria.tdlink.grx_ctm.view.TMChart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Date;

/**
 * The qualifiers fix the screen size and density, so the chart's width and the columns scanned
 * below are the same on any host.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class RecordScreenJobTest {

    /**
     * Sends one single-pointer event at x and at the view's vertical middle, with down time and
     * event time both set to the current uptime.
     */
    static void touch(View view, int action, float x) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, view.getHeight() / 2f, 0));
    }

    @Test
    public void scaleTabsAndLongPressOnTheChart() throws Exception {
        MeterSession s = new MeterSession();
        Context context = RuntimeEnvironment.getApplication();
        MeterSession.storeImported(context, new Date(s.now - 40 * MeterSession.MINUTE), 36.6);
        MeterSession.storeImported(context, new Date(s.now - 10 * MeterSession.MINUTE), 36.8);
        MedicalRecordNote note = new MedicalRecordNote();
        note.setMeasureDateTime(s.now - 25 * MeterSession.MINUTE);
        // At the end of the test the editor is expected to show only "walk" from this content.
        note.setContent("2;;;walk");
        new MedicalRecordNoteDao(DbHelper.getDbHelper(context).openDb()).insertMedicalRecordNote(note);
        // The screen starts only after the readings and the note are in the database.
        MainActivity activity = s.start();
        TMChart chart = activity.findViewById(R.id.temperatureChart);

        // Time scale: the row, its text and its button each choose a scale.
        activity.findViewById(R.id.ll_4hr).performClick();
        assertEquals(TDLinkEnum.ScaleTime.Hour4, chart.getScaleTime());
        // Only the chosen scale's marker button is visible, and the 1-hour marker is hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ib_4hr).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ib_1hr).getVisibility());
        activity.findViewById(R.id.tv_12hr).performClick();
        assertEquals(TDLinkEnum.ScaleTime.Hour12, chart.getScaleTime());
        activity.findViewById(R.id.ib_1hr).performClick();
        assertEquals(TDLinkEnum.ScaleTime.Hour1, chart.getScaleTime());
        // The condition never holds, so the call is used only for its time limit, letting the
        // screen settle before drawing.
        AppTestSupport.idleUntil(() -> false, 300);

        // The screen draws the chart, which places its points.
        chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)));

        // A long press shows the view line; moving it onto a reading shows that reading.
        View line = activity.findViewById(R.id.view_line_view);
        // Where the chart shows the 36.6 reading and the note.
        float reading = -1;
        float walk = -1;
        for (int x = 0; x < chart.getWidth(); x++) {
            int index = chart.IndexOfRecordPoint(x);
            // The first column that hits a record within 0.01 of 36.6 is kept; the tolerance
            // covers the double comparison, and -1 means no point is under that column.
            if (reading < 0 && index != -1 && Math.abs(chart.getRecords().get(index).getTMRecordVO().getTemperature() - 36.6) < 0.01) {
                reading = x;
            }
            if (walk < 0 && chart.IndexOfNotePoint(x) != -1) {
                walk = x;
            }
        }
        touch(line, MotionEvent.ACTION_DOWN, reading);
        // The real-time pause and the wait for the Moving state let the long press register before
        // any move is sent.
        Thread.sleep(400);
        assertTrue(AppTestSupport.idleUntil(() -> chart.getViewLineState() == TMChart.ViewLineState.Moving, 2000));
        // One pixel to the right still lands on the reading, which is shown with two decimals in
        // the selection colour.
        touch(line, MotionEvent.ACTION_MOVE, reading + 1);
        TextView value = activity.findViewById(R.id.tv_record);
        assertEquals("36.60", value.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.record_sel_color), value.getCurrentTextColor());

        // Released on the note's point, the note opens.
        touch(line, MotionEvent.ACTION_MOVE, walk);
        touch(line, MotionEvent.ACTION_UP, walk);
        AppTestSupport.idleUntil(() -> false, 300);
        NoteEditor editor = new NoteEditor(NoteEditor.record(activity));
        assertTrue(editor.isOpen());
        assertEquals("walk", ((EditText) editor.view(R.id.et_note)).getText().toString());
    }
}
