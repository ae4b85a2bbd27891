/*
 * Exercises the note editor opened from the record screen, against two imported readings ten
 * minutes apart. After each step, the notes read straight from the database are compared with the
 * notes the chart draws. The steps cover saving, an empty save, the leave question, the chart's
 * time window, editing an existing note, Back handling and a screen off and on. The second test
 * shows that an editor open when the activity is recreated is not brought back.
 */
package com.velveria.tdlink.grx_ctm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;

import com.velveria.tdlink.grx_ctm.dao.MedicalRecordNoteDao;
import com.velveria.tdlink.grx_ctm.model.MedicalRecordNote;
import com.velveria.tdlink.grx_ctm.util.DbHelper;
import com.velveria.tdlink.grx_ctm.view.TMChart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotesJobTest {

    /**
     * Reads the database directly, apart from what the chart draws; with null time bounds the
     * counts below include notes the chart leaves out.
     */
    private static List<MedicalRecordNote> notes(Context context) {
        return new MedicalRecordNoteDao(DbHelper.getDbHelper(context).openDb()).findMedicalRecordNoteByTime(null, null, false);
    }

    @Test
    public void typedNoteIsSavedAndDrawnAndLeavingAsks() {
        MeterSession s = new MeterSession();
        Context context = RuntimeEnvironment.getApplication();
        MeterSession.storeImported(context, new Date(s.now - 20 * MeterSession.MINUTE), 36.6);
        MeterSession.storeImported(context, new Date(s.now - 10 * MeterSession.MINUTE), 36.8);
        MainActivity activity = s.start();
        TMChart chart = activity.findViewById(R.id.temperatureChart);

        activity.findViewById(R.id.ib_note).performClick();
        AppTestSupport.idleUntil(() -> false, 300);
        NoteEditor editor = new NoteEditor(NoteEditor.record(activity));
        assertTrue(editor.isOpen());
        editor.click(R.id.type2).pickTime(s.now - 15 * MeterSession.MINUTE).type("aspirin").click(R.id.ib_save);

        List<MedicalRecordNote> stored = notes(context);
        assertEquals(1, stored.size());
        // Content is a number, three semicolons, then the text: type2 gives 1 here, while the tea
        // note, saved with no type clicked, gives 0.
        assertEquals("1;;;aspirin", stored.get(0).getContent());
        // now is already a whole minute, so flooring the stored time to the minute makes it equal
        // now - 15 minutes whatever seconds it kept.
        assertEquals(s.now - 15 * MeterSession.MINUTE, stored.get(0).getMeasureDateTime() / MeterSession.MINUTE * MeterSession.MINUTE);
        assertFalse(editor.isOpen());
        assertEquals(1, chart.getNotes().size());

        // A new note with nothing typed is not saved.
        activity.findViewById(R.id.ib_note).performClick();
        AppTestSupport.idleUntil(() -> false, 300);
        editor.click(R.id.type3).click(R.id.ib_save);
        assertTrue(editor.isOpen());
        assertEquals(1, notes(context).size());

        // Leaving with a change asks: cancel stays, no leaves without saving.
        editor.type("lunch").click(R.id.root);
        // A click on the root after a change raises the question. The negative button keeps the
        // editor open, and the neutral button then closes it with the count unchanged at 1.
        assertEquals("Save changes before leaving?", NoteEditor.answer(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(editor.isOpen());
        editor.click(R.id.root);
        NoteEditor.answer(AlertDialog.BUTTON_NEUTRAL);
        assertFalse(editor.isOpen());
        assertEquals(1, notes(context).size());

        // The main chart takes a note only up to its newest reading and 12 hours before it: one
        // made now, and one dated the day before, are stored only.
        activity.findViewById(R.id.ib_note).performClick();
        AppTestSupport.idleUntil(() -> false, 300);
        editor.type("later").click(R.id.ib_save);
        activity.findViewById(R.id.ib_note).performClick();
        AppTestSupport.idleUntil(() -> false, 300);
        // The newest reading is at now - 10 min, so the chart window runs from now - 12 h 10 min
        // to now - 10 min. The later note at now falls after it, and the note a day back falls
        // before it, so 3 notes are stored but the chart still draws one.
        editor.pickDate(s.now - 24 * 60 * MeterSession.MINUTE).type("yesterday").click(R.id.ib_save);
        assertEquals(3, notes(context).size());
        assertEquals(1, chart.getNotes().size());

        // With the text tapped, the time picker lands on an existing note; typed into, it is
        // deleted and the editor closes.
        activity.findViewById(R.id.ib_note).performClick();
        AppTestSupport.idleUntil(() -> false, 300);
        editor.tap(R.id.et_note).pickTime(s.now - 15 * MeterSession.MINUTE);
        assertEquals("aspirin", ((EditText) editor.view(R.id.et_note)).getText().toString());
        editor.type("aspirin 500").click(R.id.ib_delete);
        assertEquals("Delete this note?", NoteEditor.answer(AlertDialog.BUTTON_POSITIVE));
        assertEquals(2, notes(context).size());
        assertFalse(editor.isOpen());

        // The first Back closes the keypad, the next asks to save the changed note.
        activity.findViewById(R.id.ib_note).performClick();
        AppTestSupport.idleUntil(() -> false, 300);
        // Back is sent twice: the first is taken by the focused note field through the pre-IME
        // dispatch, the second reaches the editor, which asks.
        editor.pickTime(s.now - 30 * MeterSession.MINUTE).type("cold").back().back();
        assertEquals("Save changes before leaving?", NoteEditor.answer(AlertDialog.BUTTON_POSITIVE));
        assertFalse(editor.isOpen());
        assertEquals(3, notes(context).size());

        // The screen goes off and on: the typed text and the picked time stay, and Back asks.
        activity.findViewById(R.id.ib_note).performClick();
        AppTestSupport.idleUntil(() -> false, 300);
        editor.pickTime(s.now - 45 * MeterSession.MINUTE).type("tea");
        s.main.pause().stop().restart().resume();
        AppTestSupport.idleUntil(() -> false, 300);
        assertEquals("tea", ((EditText) editor.view(R.id.et_note)).getText().toString());
        editor.back();
        assertEquals("Save changes before leaving?", NoteEditor.answer(AlertDialog.BUTTON_POSITIVE));
        List<MedicalRecordNote> saved = notes(context);
        // Four notes are stored now: later, yesterday, cold and tea. The check below keeps only
        // the time of day: (stored minute - now's minute + 45) mod 1440 is 0 both for now - 45 min
        // and for a day earlier.
        assertEquals(4, saved.size());
        // The picked time of day (the picker keeps the editor's date).
        assertTrue(saved.stream().anyMatch(n -> n.getContent().equals("0;;;tea")
                && Math.floorMod(n.getMeasureDateTime() / MeterSession.MINUTE - s.now / MeterSession.MINUTE + 45, 24 * 60) == 0));
    }

    @Test
    public void anEditorTheSystemRecreatesCloses() {
        MeterSession s = new MeterSession();
        MainActivity activity = s.start();
        activity.findViewById(R.id.ib_note).performClick();
        AppTestSupport.idleUntil(() -> false, 300);
        new NoteEditor(NoteEditor.record(activity)).type("draft");

        s.main.recreate();
        AppTestSupport.settle(s.main.get());
        // A new NoteEditor is needed, since the old one holds the fragment of the activity that
        // was destroyed.
        NoteEditor editor = new NoteEditor(NoteEditor.record(s.main.get()));
        assertFalse(editor.isOpen());
    }
}
