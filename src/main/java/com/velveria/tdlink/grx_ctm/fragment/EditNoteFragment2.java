/*
 * Shows a full-screen dialog for adding, editing or deleting one medical record note, made of a
 * date, a time, one of three types and free text. The values on screen live in map under
 * NOTE_DATE, NOTE_TIME, NOTE_TYPE and NOTE_CONTENT, backupData copies them into backupMap as a
 * baseline, and isModify compares the two to decide whether leaving asks to save. The note's
 * timestamp is kept in millis as the tag of the date view, and both pickers and saveValue read it
 * from there. Picking a date or time looks for a stored note at the same minute and loads it, so
 * the editor follows the chosen moment. Results go to the OnEditNoteFragmentListener: onAddNote or
 * onUpdateNote after saving, onRemoveNote after deleting and onResult when the editor is left.
 */
package com.velveria.tdlink.grx_ctm.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.velveria.interfaces.OnEditNoteFragmentListener;
import com.velveria.tdlink.grx_ctm.ImportActivity;
import com.velveria.tdlink.grx_ctm.R;
import com.velveria.tdlink.grx_ctm.constant.TDLinkEnum;
import com.velveria.tdlink.grx_ctm.dao.MedicalRecordNoteDao;
import com.velveria.tdlink.grx_ctm.model.MedicalRecordNote;
import com.velveria.tdlink.grx_ctm.service.DataService;
import com.velveria.tdlink.grx_ctm.util.DateUtils;
import com.velveria.tdlink.grx_ctm.util.DbHelper;
import com.velveria.tdlink.grx_ctm.util.GuiUtils;
import com.velveria.tdlink.grx_ctm.util.SharePreferencesUtils;
import com.velveria.tdlink.grx_ctm.view.ADatePickerDialog;
import com.velveria.tdlink.grx_ctm.view.ATimePickerDialog;
import com.velveria.tdlink.grx_ctm.widget.edittext.LinedEditText;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class EditNoteFragment2 extends FullScreenDialogFragmentBase {

    /**
     * Note being edited; null while a new one is added. Date and time picks can swap it for a
     * stored note at the chosen minute, or drop it.
     */
    public MedicalRecordNote mRecordNote;
    /**
     * True while the confirm dialog from showAlertDialog is open; set before it is shown, cleared
     * by its No and Cancel buttons, by the save path of Yes and by onStop.
     */
    public boolean mAfterShowAlertDialogFlag;
    private OnEditNoteFragmentListener mHandler;
    private MedicalRecordNoteDao mMedicalRecordNoteDao;

    private RelativeLayout mRoot;
    private ImageButton mIbSave;
    private ImageButton mIbDelete;
    private TextView mTvDate;
    private TextView mTvTime;
    private LinedEditText mEtNote;

    private ImageView mType1;
    private ImageView mType2;
    private ImageView mType3;
    private TextView mTvType1, mTvType2, mTvType3;

    /**
     * Type image currently selected; saveValue derives the stored type from it.
     */
    private ImageView mPrevType;
    /**
     * map holds the values on screen and backupMap the baseline copy; both use the keys NOTE_DATE,
     * NOTE_TIME, NOTE_TYPE and NOTE_CONTENT.
     */
    private HashMap<String, String> map, backupMap;
    private boolean mIsDemo;

    private DbHelper mDbHelper;
    private SQLiteDatabase mDb;
    private DataService mDataService;

    private AlertDialog alertDialog;
    /**
     * Set when back hides the keypad; the dialog key listener clears it on the next back release
     * instead of leaving.
     */
    private boolean afterLostFocus;

    /**
     * Open pickers, kept so onStop can dismiss them; each handler sets its field to null once a
     * value is set.
     */
    private ADatePickerDialog mDateDialog;
    private ATimePickerDialog mTimeDialog;
    /**
     * Start time passed to newInstance; initValue uses it on first start, and 0 leaves the note's
     * own time or the current time.
     */
    private long mNoteTimeInMillis;

    /**
     * Makes the clicked image the only selected type: its tag becomes "1" and the others "0", its
     * image and label switch to the selected look, and NOTE_TYPE gets 0, 1 or 2 for the first,
     * second or third image.
     */
    private View.OnClickListener mTypeOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            mEtNote.clearFocus();
            // Clicking the type that is already selected changes nothing, so NOTE_TYPE and the
            // images stay as they are.
            if (mPrevType != null && mPrevType.getId() == v.getId()
                    && mPrevType.getTag().toString().equals("1"))
                return;

            // While the images and colours change, the three views have no click listener; it is
            // set again at the end.
            mType1.setOnClickListener(null);
            mType2.setOnClickListener(null);
            mType3.setOnClickListener(null);

            switch (v.getId()) {
                case R.id.type1:
                    mPrevType = mType1;
                    mType1.setTag("1");
                    mType2.setTag("0");
                    mType3.setTag("0");

                    mType1.setImageResource(R.drawable.record_button7_selected);
                    mType2.setImageResource(R.drawable.record_button8);
                    mType3.setImageResource(R.drawable.record_button9);

                    mTvType1.setTextColor(Color.WHITE);
                    mTvType2.setTextColor(getResources().getColor(R.color.note_type_unselected));
                    mTvType3.setTextColor(getResources().getColor(R.color.note_type_unselected));

                    map.put("NOTE_TYPE", "0");
                    break;
                case R.id.type2:
                    mPrevType = mType2;
                    mType1.setTag("0");
                    mType2.setTag("1");
                    mType3.setTag("0");

                    mType1.setImageResource(R.drawable.record_button7);
                    mType2.setImageResource(R.drawable.record_button8_selected);
                    mType3.setImageResource(R.drawable.record_button9);

                    mTvType1.setTextColor(getResources().getColor(R.color.note_type_unselected));
                    mTvType2.setTextColor(Color.WHITE);
                    mTvType3.setTextColor(getResources().getColor(R.color.note_type_unselected));

                    map.put("NOTE_TYPE", "1");
                    break;
                case R.id.type3:
                    mPrevType = mType3;
                    mType1.setTag("0");
                    mType2.setTag("0");
                    mType3.setTag("1");

                    mType1.setImageResource(R.drawable.record_button7);
                    mType2.setImageResource(R.drawable.record_button8);
                    mType3.setImageResource(R.drawable.record_button9_selected);

                    mTvType1.setTextColor(getResources().getColor(R.color.note_type_unselected));
                    mTvType2.setTextColor(getResources().getColor(R.color.note_type_unselected));
                    mTvType3.setTextColor(Color.WHITE);

                    map.put("NOTE_TYPE", "2");
                    break;
            }

            mType1.setOnClickListener(mTypeOnClickListener);
            mType2.setOnClickListener(mTypeOnClickListener);
            mType3.setOnClickListener(mTypeOnClickListener);
        }

    };

    /**
     * Routes taps on the backdrop, date, time, save and delete views. Focus is cleared first so
     * typed text reaches NOTE_CONTENT before isModify or the pickers read map.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            mEtNote.clearFocus();
            switch (v.getId()) {
                case R.id.root:
                    cancel();
                    break;
                case R.id.tv_date:
                    onDateClicked();
                    break;
                case R.id.tv_time:
                    onTimeClicked();
                    break;
                case R.id.ib_save:
                    // Saving with nothing changed does nothing and keeps the dialog open.
                    if (isModify())
                        saveValue();
                    break;
                case R.id.ib_delete:
                    // A stored note needs confirmation before it is deleted; a new note is only
                    // reset.
                    if (mRecordNote != null) {
                        showAlertDialog(
                                getString(R.string.plan_delete_question), true);
                    } else {
                        mType1.performClick();
                        mEtNote.setText("");
                        // The focus listener is invoked directly so the cleared text reaches
                        // NOTE_CONTENT and the keypad is hidden.
                        mNotesOnFocusChangeListener.onFocusChange(mEtNote,
                                false);
                        // The reset keeps the start time from newInstance; initValue falls back to
                        // the current time when it is 0.
                        long time = mNoteTimeInMillis;
                        if (mRecordNote != null)
                            time = mRecordNote.getMeasureDateTime();
                        initValue(time, false);
                        // The cleared values become the baseline, so leaving right after asks
                        // nothing.
                        backupData();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private LinedEditText.LinedEditTextListener mNotesLinedEditTextListener = new LinedEditText.LinedEditTextListener() {
        @Override
        public void onImeBack(LinedEditText ctrl, String text) {
            // Marks the back press that hides the keypad, so it does not also leave.
            afterLostFocus = true;
            mEtNote.clearFocus();
        }
    };

    /**
     * On focus loss the keypad is hidden; for the note field the typed text is copied into
     * NOTE_CONTENT, which is how edits in the text reach map and isModify.
     */
    private View.OnFocusChangeListener mNotesOnFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                GuiUtils.setKeypadVisibility(getActivity(), (EditText) v,
                        View.INVISIBLE);
            }

            switch (v.getId()) {
                case R.id.et_note:
                    String content = map.get("NOTE_CONTENT");
                    // An unchanged text leaves map as it is; a missing NOTE_CONTENT entry would
                    // fail here with a null.
                    if (!content.equals(mEtNote.getText().toString()))
                        map.put("NOTE_CONTENT", mEtNote.getText().toString());
                    break;
            }
        }
    };

    /**
     * The note, handler and start time are kept in plain fields rather than arguments, so they
     * live only on this instance; a copy the system recreates has none and closes. A recordNote
     * of null means a new note is being added.
     */
    public static EditNoteFragment2 newInstance(MedicalRecordNote recordNote,
            long timeInMillis, OnEditNoteFragmentListener handler) {
        EditNoteFragment2 fragment = new EditNoteFragment2();
        fragment.mRecordNote = recordNote;
        fragment.mHandler = handler;
        fragment.mNoteTimeInMillis = timeInMillis;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every way out of the editor reports through mHandler, so without one the dialog closes
        // at once.
        if (mHandler == null)
            dismiss();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Gives the dialog window the noteAnimation style for showing and hiding.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.noteAnimation;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.edit_note2, container, false);

        // setInstance opens the database and creates the DAO and service before any handler can
        // use them; findViews must run before setListeners, which attaches to the found views.
        setInstance();
        findViews(view);
        setListeners();

        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                    KeyEvent event) {
                boolean handled = false;
                // Acts on the release of back only; the down event is not consumed. Unsaved
                // changes ask to save and leave, otherwise the handler gets onResult.
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getAction() != KeyEvent.ACTION_DOWN) {
                    // The back press that hid the keypad only clears the flag, so it does not
                    // also close the dialog.
                    if (afterLostFocus) {
                        afterLostFocus = false;
                    } else if (isModify()) {
                        showAlertDialog(
                                getString(R.string.saveandleave),
                                false);
                    } else {
                        afterShowAlertDialog(R.string.no);
                    }
                    handled = true;
                }
                return handled;
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Values are built on the first start only, so what was typed and picked stays when the
        // editor comes back. The backup becomes the baseline for isModify.
        if (map == null) {
            initValue(mNoteTimeInMillis, true);
            backupData();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // If the note field had focus, clearing it runs the focus listener, copying the text into
        // NOTE_CONTENT and hiding the keypad.
        mEtNote.clearFocus();
        // Only when ImportActivity.sOnResume is set are the open dialogs dismissed and dropped;
        // otherwise they stay.
        if (ImportActivity.sOnResume) {
            if (alertDialog != null) {
                alertDialog.dismiss();
                alertDialog = null;
                mAfterShowAlertDialogFlag = false;
            }

            if (mDateDialog != null) {
                mDateDialog.dismiss();
                mDateDialog = null;
            }

            if (mTimeDialog != null) {
                mTimeDialog.dismiss();
                mTimeDialog = null;
            }
        }
    }

    /**
     * Same outcome as the back key: asks to save when isModify is true, else reports onResult
     * straight away.
     */
    public void cancel() {
        if (isModify()) {
            showAlertDialog(getString(R.string.saveandleave),
                    false);
        } else {
            afterShowAlertDialog(R.string.no);
        }
    }

    private void setInstance() {
        // DEMO_MODE defaults to false; its value is parsed as a string, so only "true" in any
        // letter case gives true.
        mIsDemo = Boolean.valueOf(
                SharePreferencesUtils.getValueFromSharedPreferences(
                        getActivity(), "DEMO_MODE", false)
                        .toString()).booleanValue();
        // DataService and the DAO share the one database opened here.
        mDbHelper = DbHelper.getDbHelper(getActivity());
        mDb = mDbHelper.openDb();
        boolean isDemo = Boolean.valueOf(
                SharePreferencesUtils.getValueFromSharedPreferences(
                        getActivity(), "DEMO_MODE", false)
                        .toString()).booleanValue();
        mDataService = new DataService(mDb, mIsDemo);
        mMedicalRecordNoteDao = new MedicalRecordNoteDao(mDb);
    }

    private void findViews(View view) {
        mRoot = (RelativeLayout) view.findViewById(R.id.root);

        // buttons
        mIbSave = (ImageButton) view.findViewById(R.id.ib_save);
        mIbDelete = (ImageButton) view.findViewById(R.id.ib_delete);

        // date, time
        mTvDate = (TextView) view.findViewById(R.id.tv_date);
        mTvTime = (TextView) view.findViewById(R.id.tv_time);

        mEtNote = (LinedEditText) view.findViewById(R.id.et_note);

        mType1 = (ImageView) view.findViewById(R.id.type1);
        mType2 = (ImageView) view.findViewById(R.id.type2);
        mType3 = (ImageView) view.findViewById(R.id.type3);

        // text views
        mTvType1 = (TextView) view.findViewById(R.id.tv_type1);
        mTvType2 = (TextView) view.findViewById(R.id.tv_type2);
        mTvType3 = (TextView) view.findViewById(R.id.tv_type3);
    }

    private void setListeners() {
        mRoot.setOnClickListener(mOnClickListener);

        // buttons
        mIbSave.setOnClickListener(mOnClickListener);
        mIbDelete.setOnClickListener(mOnClickListener);

        // date, time
        mTvDate.setOnClickListener(mOnClickListener);
        mTvTime.setOnClickListener(mOnClickListener);

        mEtNote.setOnFocusChangeListener(mNotesOnFocusChangeListener);
        mEtNote.setOnEditTextImeBackListener(mNotesLinedEditTextListener);

        mType1.setOnClickListener(mTypeOnClickListener);
        mType2.setOnClickListener(mTypeOnClickListener);
        mType3.setOnClickListener(mTypeOnClickListener);
    }

    /**
     * Builds the screen and map from the note and a time. The time is chosen in order: current
     * time, then the note's stored time if positive, then inTime if non-zero. Example: no note and
     * inTime 0 keeps the current time; a note and inTime 0 shows the note's own time.
     */
    private void initValue(long inTime, boolean fromOnStart) {
        Calendar cal = Calendar.getInstance();

        String[] strNotes = new String[]{};
        if (mRecordNote != null) {
            long time = mRecordNote.getMeasureDateTime();
            if (time > 0) {
                cal.setTimeInMillis(time);
            }
            // Content is stored as type;;;text. "2;;;Headache" gives ["2", "Headache"]; "0;;;"
            // gives ["0"] since split drops trailing empty parts, so NOTE_CONTENT becomes empty.
            strNotes = mRecordNote.getContent().split(";;;");
        }

        if (inTime != 0)
            cal.setTimeInMillis(inTime);

        // The tag holds the timestamp in millis that the pickers start from and saveValue stores.
        mTvDate.setTag(cal.getTimeInMillis());

        Locale locale = getActivity().getResources().getConfiguration().locale;
        String dateStr = DateUtils.getDateString(getActivity(), locale,
                cal.getTime(), false, false);
        String timeStr = DateUtils.getTimeString(getActivity(), cal.getTime());

        // A fresh map holding the stored content must exist before updateDate: the type clicks it
        // performs write NOTE_TYPE into it, and clear the note's focus, whose listener reads
        // NOTE_CONTENT. The entries below then take the stored values.
        map = new HashMap<String, String>();
        map.put("NOTE_CONTENT", strNotes.length > 1 ? strNotes[1] : "");

        updateDate(dateStr, timeStr, strNotes);

        map.put("NOTE_DATE", dateStr);
        map.put("NOTE_TIME", timeStr);
        map.put("NOTE_TYPE", strNotes.length > 0 ? strNotes[0] : "0");

        // Only the first start runs the minute lookup; afterDateClicked calls initValue with
        // false, so the nesting stops after one level.
        if (fromOnStart)
        {
            afterDateClicked(cal.getTime());
        }
    }

    /**
     * A type of "1" or "2" selects the second or third image; any other value, or no parts at all,
     * selects the first. Setting the text does not touch map; NOTE_CONTENT is set by the caller or
     * by the focus listener.
     */
    public void updateDate(String dateStr, String timeStr, String[] notes) {
        mTvDate.setText(dateStr);
        mTvTime.setText(timeStr);

        if (notes.length > 0) {
            if (notes[0].equals("1"))
                mType2.performClick();
            else if (notes[0].equals("2"))
                mType3.performClick();
            else
                mType1.performClick();

            if (notes.length > 1) {
                mEtNote.setText(notes[1]);
            }
        } else {
            mType1.performClick();
            mEtNote.setText("");
        }
    }

    /**
     * Copies the four values so later edits to map do not alter the baseline; with no map there is
     * no baseline.
     */
    private void backupData() {
        if (map != null) {
            backupMap = new HashMap<String, String>();

            backupMap.put("NOTE_DATE", map.get("NOTE_DATE"));
            backupMap.put("NOTE_TIME", map.get("NOTE_TIME"));
            backupMap.put("NOTE_TYPE", map.get("NOTE_TYPE"));
            backupMap.put("NOTE_CONTENT", map.get("NOTE_CONTENT"));
        } else {
            backupMap = null;
        }
    }

    /**
     * Changed text always counts. A changed date, time or type counts for a stored note, but for a
     * new note only if it also has text, so a new note whose type alone changed leaves without a
     * prompt. Expects backupMap whenever map exists, which holds because each initValue is
     * followed by backupData.
     */
    public boolean isModify() {
        if (map != null) {
            if (!backupMap.get("NOTE_CONTENT")
                    .equals(map.get("NOTE_CONTENT"))) {
                return true;
            }
            if (!(backupMap.get("NOTE_DATE").equals(map.get("NOTE_DATE"))
                    && backupMap.get("NOTE_TIME").equals(map.get("NOTE_TIME"))
                    && backupMap.get("NOTE_TYPE")
                            .equals(map.get("NOTE_TYPE")))) {
                if (mRecordNote != null
                        || (mRecordNote == null && map.get("NOTE_CONTENT")
                                .length() > 0)) {
                    return true;
                }
            }
        } else {
            if (backupMap != null) {
                return true;
            }
        }
        return false;
    }

    private void saveValue() {
        boolean isNew = true;
        // A null note means the values are inserted as a new note; otherwise the loaded note is
        // updated.
        if (mRecordNote == null) {
            mRecordNote = new MedicalRecordNote();

        } else {
            isNew = false;
        }

        // The four values are also written to shared preferences under the same keys.
        SharePreferencesUtils.setValueToSharedPreferences(getActivity(),
                "NOTE_DATE", map.get("NOTE_DATE"));
        SharePreferencesUtils.setValueToSharedPreferences(getActivity(),
                "NOTE_TIME", map.get("NOTE_TIME"));
        SharePreferencesUtils.setValueToSharedPreferences(getActivity(),
                "NOTE_TYPE", map.get("NOTE_TYPE"));
        SharePreferencesUtils.setValueToSharedPreferences(getActivity(),
                "NOTE_CONTENT", map.get("NOTE_CONTENT"));

        // The saved values become the baseline before the database call.
        backupData();

        // The stored time comes from the date tag, not from the date and time strings in map.
        long time = Long.valueOf(mTvDate.getTag().toString());

        String type = "0";
        // The type is taken from mPrevType, which updateDate sets on each initValue by clicking
        // one type; the text is read from the field itself.
        if (mPrevType.getId() == mType2.getId())
            type = "1";
        else if (mPrevType.getId() == mType3.getId())
            type = "2";

        // Example: third type with text "fever" is stored as "2;;;fever".
        String totalStr = type + ";;;" + mEtNote.getText().toString();

        mRecordNote.setIsDemo((mIsDemo) ? 1 : 0);
        mRecordNote.setCategory(TDLinkEnum.NoteCategory.Other.getValue());
        mRecordNote.setMeasureDateTime(time);
        mRecordNote.setContent(totalStr);
        mRecordNote.setIsDemo((mIsDemo) ? 1 : 0);
        if (isNew) {
            // After an insert that does not return -1, notes in [time, time + 1 s) are fetched so
            // mRecordNote becomes the stored row; with zero or several matches the in-memory note
            // stays. The handler hears of the add either way.
            if (mMedicalRecordNoteDao.insertMedicalRecordNote(mRecordNote) != -1) {
                // Add success, get the new record note
                final Calendar endCal = Calendar.getInstance();
                endCal.setTimeInMillis(time);
                endCal.add(Calendar.SECOND, 1);
                List<MedicalRecordNote> noteList = mMedicalRecordNoteDao
                        .findMedicalRecordNoteByTime(String.valueOf(time),
                                String.valueOf(endCal.getTimeInMillis()),
                                mIsDemo);
                if (noteList.size() == 1)
                    mRecordNote = noteList.get(0);
            }
            mHandler.onAddNote(this, mRecordNote);
        } else {
            // Same refresh after an update; onUpdateNote is sent whatever the update returned.
            if (mMedicalRecordNoteDao.updateMedicalRecordNote(mRecordNote) != -1) {
                // Update success, get the new record note
                final Calendar endCal = Calendar.getInstance();
                endCal.setTimeInMillis(time);
                endCal.add(Calendar.SECOND, 1);
                List<MedicalRecordNote> noteList = mMedicalRecordNoteDao
                        .findMedicalRecordNoteByTime(String.valueOf(time),
                                String.valueOf(endCal.getTimeInMillis()),
                                mIsDemo);
                if (noteList.size() == 1)
                    mRecordNote = noteList.get(0);
            }
            mHandler.onUpdateNote(this, mRecordNote);
        }
    }

    /**
     * Confirms leaving when isDel is false (Yes saves and leaves, No discards and leaves, Cancel
     * stays) or deleting when isDel is true (Yes deletes, Cancel stays).
     */
    private void showAlertDialog(String message, final boolean isDel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Set the title
        builder.setTitle(R.string.confirm)
                // Display the message
                .setMessage(message)
                // Define PositiveButton(OK button)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Saving runs the save, a fresh baseline and onResult in that order, so
                        // the handler hears of the add or update before the result.
                        if (!isDel) {
                            saveValue();
                            backupData();
                            afterShowAlertDialog(R.string.yes);
                            mAfterShowAlertDialogFlag = false;
                        } else {
                            // Deleting empties the screen first, then removes the stored note by
                            // id and reports it, then starts a new note at the deleted note's
                            // time.
                            mType1.performClick();
                            mEtNote.setText("");
                            mNotesOnFocusChangeListener.onFocusChange(mEtNote,
                                    false);

                            mDataService.deleteNote(mRecordNote.getId());
                            mHandler.onRemoveNote(EditNoteFragment2.this,
                                    mRecordNote);

                            // The time is read before mRecordNote becomes null, since initValue
                            // with no note falls back to inTime.
                            long time = mRecordNote.getMeasureDateTime();
                            mRecordNote = null;
                            initValue(time, false);
                            backupData();
                        }
                    }
                });
        // Define Negative button (Cancel button)
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mAfterShowAlertDialogFlag = false;
            }
        });
        if (!isDel) {
            // Define Neutral button (No button)
            builder.setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Taking the current values as baseline drops the unsaved changes before
                    // onResult is reported.
                    backupData();
                    afterShowAlertDialog(R.string.no);
                    mAfterShowAlertDialogFlag = false;
                }
            });
        }
        // Show the dialog
        mAfterShowAlertDialogFlag = true;
        // The shown dialog is kept so onStop can dismiss it.
        alertDialog = builder.show();
    }

    /**
     * Reports the end of editing with onResult, for Yes and No alike.
     */
    private void afterShowAlertDialog(int clickedId) {
        mHandler.onResult(this);
    }

    /**
     * The picker opens on the date in the tag. The picked year, month and day replace those of the
     * time read at opening while its hour and minute stay: 14:30 on day 3, picking day 10, gives
     * 14:30 on day 10.
     */
    private void onDateClicked() {
        long time = Long.valueOf(mTvDate.getTag().toString());
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);

        mDateDialog = new ADatePickerDialog(getActivity(),
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year,
                            int monthOfYear, int dayOfMonth) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(time);

                        // Set date
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, monthOfYear);
                        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        afterDateClicked(calendar.getTime());
                    }
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                cal.get(Calendar.DATE));
        mDateDialog.setCancelable(true);
        mDateDialog.setCanceledOnTouchOutside(true);
        mDateDialog.show();
    }

    /**
     * The picker opens on the hour and minute held in the tag.
     */
    private void onTimeClicked() {
        long time = Long.valueOf(mTvDate.getTag().toString());
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        mTimeDialog = new ATimePickerDialog(getActivity(),
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay,
                            int minute) {
                        // Year, month and day come from the calendar captured when the picker
                        // opened; the new calendar declared next takes the picked hour and minute
                        // with seconds 0.
                        int year = cal.get(Calendar.YEAR);
                        int month = cal.get(Calendar.MONTH);
                        int day = cal.get(Calendar.DAY_OF_MONTH);
                        int second = 0;

                        Calendar cal = Calendar.getInstance();
                        cal.set(year, month, day, hourOfDay, minute, second);

                        // The new moment replaces the tag and the time text; NOTE_TIME changes,
                        // NOTE_DATE does not.
                        mTvDate.setTag(cal.getTimeInMillis());

                        String timeStr = DateUtils.getTimeString(
                                getActivity(), cal.getTime());

                        mTvTime.setText(timeStr);
                        map.put("NOTE_TIME", timeStr);

                        mTimeDialog = null;
                        final Calendar endCal = Calendar.getInstance();
                        endCal.setTimeInMillis(cal.getTimeInMillis());
                        endCal.add(Calendar.SECOND, 1);

                        // Notes are fetched with no time bounds and checked one by one for the
                        // chosen minute, as in afterDateClicked.
                        List<MedicalRecordNote> noteList = mMedicalRecordNoteDao
                                .findMedicalRecordNoteByTime(
                                        null,
                                        null,
                                        mIsDemo);
                        if (noteList.size() > 0) {
                            boolean find_flag = false;
                            for (int i = 0; i < noteList.size(); i++) {
                                MedicalRecordNote tmpNote = noteList.get(i);
                                final Calendar tmpCal = Calendar.getInstance();
                                tmpCal.setTimeInMillis(tmpNote
                                        .getMeasureDateTime());

                                // A note matches when DateUtils reports zero minutes between it
                                // and the chosen time and both have the same minute field; the
                                // first match is loaded, and initValue(0) shows its own stored
                                // time.
                                if (DateUtils.calculateDefferenceInMinutes(
                                        tmpCal.getTimeInMillis(),
                                        cal.getTimeInMillis()) == 0) {
                                    if (tmpCal.get(Calendar.MINUTE) == cal
                                            .get(Calendar.MINUTE)) {
                                        // A note exists at the same minute;
                                        // load it into this view.
                                        mRecordNote = noteList.get(i);
                                        initValue(0, false);
                                        backupData();
                                        find_flag = true;
                                        break;
                                    }
                                }
                            }

                            // Nothing at this minute while a stored note was loaded: the editor
                            // detaches from it and starts a new note at the chosen time. For a
                            // note not yet stored, only the time changes and the typed text stays.
                            if (!find_flag && mRecordNote != null) {
                                // If cannot get correspond data of
                                // measurement, set it to null.
                                mRecordNote = null;

                                initValue(cal.getTimeInMillis(), false);
                                backupData();
                            }
                        } else if (noteList.size() == 0 && mRecordNote != null) {
                            // If cannot get correspond data of
                            // measurement, set it to null.
                            mRecordNote = null;

                            initValue(cal.getTimeInMillis(), false);
                            backupData();
                        }
                    }
                }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true);
        mTimeDialog.setCancelable(true);
        mTimeDialog.setCanceledOnTouchOutside(true);
        mTimeDialog.show();
    }

    /**
     * Applies a picked date, or on first start the initial moment, to the tag, the date text and
     * NOTE_DATE, then searches the stored notes for one at the same minute.
     */
    private void afterDateClicked(Date selectedDate) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(selectedDate);
        mTvDate.setTag(calendar.getTimeInMillis());

        Locale locale = getActivity().getResources().getConfiguration().locale;
        String dateStr = DateUtils.getDateString(getActivity(), locale,
                calendar.getTime(), false, false);
        mTvDate.setText(dateStr);
        map.put("NOTE_DATE", dateStr);

        // The date picker is done by now, so onStop has none to dismiss.
        mDateDialog = null;
        final Calendar endCal = Calendar.getInstance();
        endCal.setTimeInMillis(calendar.getTimeInMillis());
        endCal.add(Calendar.SECOND, 1);

        List<MedicalRecordNote> noteList = mMedicalRecordNoteDao
                .findMedicalRecordNoteByTime(
                        null,
                        null,
                        mIsDemo);
        // A match is loaded with its own time, type and text and made the baseline; a loaded note
        // with no match is replaced by a new one at the selected moment; a new note with no match
        // keeps its text and only moves in time.
        if (noteList.size() > 0) {
            boolean find_flag = false;
            for (int i = 0; i < noteList.size(); i++) {
                MedicalRecordNote tmpNote = noteList.get(i);
                final Calendar tmpCal = Calendar.getInstance();
                tmpCal.setTimeInMillis(tmpNote.getMeasureDateTime());

                // The zero-minute gap from DateUtils together with equal minute fields decides a
                // match.
                if (DateUtils.calculateDefferenceInMinutes(
                        tmpCal.getTimeInMillis(),
                        calendar.getTimeInMillis()) == 0) {
                    if (tmpCal.get(Calendar.MINUTE) == calendar
                            .get(Calendar.MINUTE)) {
                        // A note exists at the same minute;
                        // load it into this view.
                        mRecordNote = noteList
                                .get(i);
                        initValue(0, false);
                        backupData();
                        find_flag = true;
                        break;
                    }
                }
            }

            if (!find_flag && mRecordNote != null) {
                // If cannot get correspond data of
                // measurement, set it to null.
                mRecordNote = null;

                initValue(calendar
                        .getTimeInMillis(), false);
                backupData();
            }
        } else if (noteList.size() == 0 && mRecordNote != null) {
            // If cannot get correspond data of
            // measurement, set it to null.
            mRecordNote = null;

            initValue(calendar.getTimeInMillis(),
                    false);
            backupData();
        }
    }
}
