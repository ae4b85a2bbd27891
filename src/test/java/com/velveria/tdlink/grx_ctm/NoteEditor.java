package com.velveria.tdlink.grx_ctm;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.velveria.tdlink.grx_ctm.view.SearchMeterDialog;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** The note editor that the record screen and History open. */
public class NoteEditor {

    private final Fragment mHost;

    public NoteEditor(Fragment host) {
        mHost = host;
    }

    public static Fragment record(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("RecordFragment2");
    }

    public Fragment fragment() {
        return mHost.getActivity().getSupportFragmentManager().findFragmentByTag(SearchMeterDialog.TAG);
    }

    public boolean isOpen() {
        return fragment() != null && fragment().isAdded();
    }

    public View view(int id) {
        return fragment().getView().findViewById(id);
    }

    public NoteEditor click(int id) {
        view(id).performClick();
        AppTestSupport.idleUntil(() -> false, 200);
        return this;
    }

    /** The time picker, set to the time of day of millis. */
    public NoteEditor pickTime(long millis) {
        click(R.id.tv_time);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idleUntil(() -> false, 200);
        return this;
    }

    /** The date picker, set to the day of millis. */
    public NoteEditor pickDate(long millis) {
        click(R.id.tv_date);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idleUntil(() -> false, 200);
        return this;
    }

    /** A finger's tap on the view. */
    public NoteEditor tap(int id) {
        View view = view(id);
        RecordScreenJobTest.touch(view, MotionEvent.ACTION_DOWN, view.getWidth() / 2f);
        RecordScreenJobTest.touch(view, MotionEvent.ACTION_UP, view.getWidth() / 2f);
        AppTestSupport.idleUntil(() -> false, 200);
        return this;
    }

    /** Taps into the note and types the text. */
    public NoteEditor type(String text) {
        tap(R.id.et_note);
        ((EditText) view(R.id.et_note)).setText(text);
        return this;
    }

    /** The Back key as a phone sends it: to the focused view before the keypad, then to the editor. */
    public NoteEditor back() {
        View decor = ((DialogFragment) fragment()).getDialog().getWindow().getDecorView();
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent event = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
            if (!decor.dispatchKeyEventPreIme(event)) {
                decor.dispatchKeyEvent(event);
            }
        }
        AppTestSupport.idleUntil(() -> false, 200);
        return this;
    }

    /** Presses a button of the question the editor asks; returns the question. */
    public static String answer(int which) {
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        String question = AlertProbe.dialogText();
        ask.getButton(which).performClick();
        AppTestSupport.idleUntil(() -> false, 200);
        ShadowAlertDialog.reset();
        return question;
    }
}
