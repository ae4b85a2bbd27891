/*
 * Builds its queries as raw SQL whose ? markers are bound from a parameter list filled in the same
 * order. Every find and count binds the isdemo filter as its first parameter, so its result holds
 * notes of one mode only. The list and count queries by time share one optional time filter. List
 * results are mapped by column name and their cursor is closed here, while counts go through
 * findCount. Writes pass column maps to the base class insert, update and delete.
 */
package com.velveria.tdlink.grx_ctm.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.velveria.tdlink.grx_ctm.model.MedicalRecordNote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes rows of the medical_record_note table. Notes are listed newest first.
 */
public class MedicalRecordNoteDao extends AbstractDao {

    public MedicalRecordNoteDao(SQLiteDatabase db) {
        super(db, "medical_record_note");
    }

    /**
     * An empty or null start or end leaves out that bound. Both bounds are inclusive.
     */
    public List<MedicalRecordNote> findMedicalRecordNoteByTime(String startDate, String endDate, boolean isDemo) {
        List<String> param = new ArrayList<>();

        StringBuilder strHql = new StringBuilder();
        strHql.append(" SELECT " + convertColumns(setAllMedicalRecordNoteColumns()));
        strHql.append(" FROM medical_record_note");
        // "1 = 1" lets every later condition start with AND, whichever optional filters follow.
        strHql.append(" WHERE 1 = 1 ");
        strHql.append(" AND isdemo = ? ");
        // The mode is stored as 1 or 0 and bound as that text.
        param.add(isDemo? "1" : "0");

        // For example, an empty start and an end "E" add only "AND m_datetime <= ?", giving the
        // parameters ["1", "E"] in demo mode; with no bounds, every note of the mode is returned.
        appendTimeFilter(strHql, param, startDate, endDate);

        // Notes with the same time are ordered by _id, the highest id first.
        strHql.append(" ORDER BY m_datetime DESC, _id DESC ");

        return setMedicalRecordNotes(findByRawQuery(strHql.toString(), param));
    }

    /**
     * The note whose own _id is given, in a list of at most one.
     */
    public List<MedicalRecordNote> findMedicalRecordNoteById(String id, boolean isDemo) {
        List<String> param = new ArrayList<>();

        StringBuilder strHql = new StringBuilder();
        strHql.append(" SELECT " + convertColumns(setAllMedicalRecordNoteColumns()));
        strHql.append(" FROM medical_record_note");
        strHql.append(" WHERE 1 = 1 ");
        strHql.append(" AND isdemo = ? ");
        param.add(isDemo? "1" : "0");
        strHql.append(" AND _id = ? ");
        param.add(id);

        // An unknown id, or the id of a note of the other mode, gives an empty list.
        return setMedicalRecordNotes(findByRawQuery(strHql.toString(), param));
    }

    public int findMedicalRecordNoteCountByMedicalRecordId(String medicalRecordId, boolean isDemo) {
        List<String> param = new ArrayList<>();

        StringBuilder strHql = new StringBuilder();
        strHql.append(" SELECT COUNT(*) AS _count FROM medical_record_note");
        strHql.append(" WHERE 1 = 1 ");
        strHql.append(" AND isdemo = ? ");
        param.add(isDemo? "1" : "0");
        strHql.append(" AND medical_record_id = ? ");
        param.add(medicalRecordId);

        // findCount gives 0 when the cursor has no row.
        return findCount(findByRawQuery(strHql.toString(), param));
    }

    public int findMedicalRecordNoteCountByTime(String startDate, String endDate, boolean isDemo) {
        List<String> param = new ArrayList<>();

        StringBuilder strHql = new StringBuilder();
        strHql.append(" SELECT COUNT(*) AS _count FROM medical_record_note");
        strHql.append(" WHERE 1 = 1 ");
        strHql.append(" AND isdemo = ? ");
        param.add(isDemo? "1" : "0");

        appendTimeFilter(strHql, param, startDate, endDate);

        return findCount(findByRawQuery(strHql.toString(), param));
    }

    /**
     * Returns the new row id, or -1 when the insert fails (content may not be null).
     */
    public long insertMedicalRecordNote(MedicalRecordNote note) {
        Map<String, Object> data = new HashMap<String, Object>();
        // The link to the medical record is set only on insert; updateMedicalRecordNote leaves it
        // unchanged.
        data.put("medical_record_id", note.getMedicalRecordId());
        data.put("m_datetime", note.getMeasureDateTime());
        data.put("category", note.getCategory());
        data.put("content", note.getContent());
        data.put("isdemo", note.getIsDemo());

        return this.insert(data);
    }

    public int updateMedicalRecordNote(MedicalRecordNote note) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("m_datetime", note.getMeasureDateTime());
        data.put("category", note.getCategory());
        data.put("content", note.getContent());
        data.put("isdemo", note.getIsDemo());

        Map<String, String> whereMap = new HashMap<String, String>();
        // The note is matched by its own _id; with no such row, 0 rows change.
        whereMap.put("_id", String.valueOf(note.getId()));

        return this.update(data, whereMap);
    }

    /**
     * Deletes the note with this _id.
     */
    public int deleteMedicalRecordNote(String id) {
        Map<String, String> whereMap = new HashMap<String, String>();
        whereMap.put("_id", id);

        return this.delete(whereMap);
    }

    /**
     * Deletes the notes of one medical record.
     */
    public int deleteMedicalRecord(String medicalRecordId) {
        Map<String, String> whereMap = new HashMap<String, String>();
        // Removes only the notes linked to that record, not the record row itself.
        whereMap.put("medical_record_id", medicalRecordId);

        return this.delete(whereMap);
    }

    public void deleteAllRecord(boolean isDemo) {
        Map<String, String> whereMap = new HashMap<String, String>();
        whereMap.put("isdemo", isDemo? "1" : "0");

        // Only notes of the given mode are removed; the count of deleted rows is discarded.
        this.delete(whereMap);
    }

    public void deleteAll() {
        // An empty where map deletes every note of both modes.
        this.delete(new HashMap<String, String>());
    }

    /**
     * An empty or null start or end leaves out that bound.
     */
    private void appendTimeFilter(StringBuilder strHql, List<String> param, String startDate, String endDate) {
        // TextUtils.isEmpty treats null and "" alike, so either one leaves out that bound.
        if (!TextUtils.isEmpty(startDate)) {
            strHql.append(" AND m_datetime >= ? ");
            param.add(startDate);
        }

        if (!TextUtils.isEmpty(endDate)) {
            strHql.append(" AND m_datetime <= ? ");
            param.add(endDate);
        }
    }

    /**
     * The order here only sets the SELECT list; setMedicalRecordNotes looks the columns up by
     * name.
     */
    private List<String> setAllMedicalRecordNoteColumns() {
        List<String> col = new ArrayList<String>();
        col.add("_id");
        col.add("medical_record_id");
        col.add("m_datetime");
        col.add("category");
        col.add("content");
        col.add("isdemo");
        return col;
    }

    private List<MedicalRecordNote> setMedicalRecordNotes(Cursor cursor) {
        List<MedicalRecordNote> notes = new ArrayList<MedicalRecordNote>();

        try {
            // The cursor starts before the first row, so an empty result gives an empty list.
            while (cursor.moveToNext()) {
                MedicalRecordNote note = new MedicalRecordNote();
                note.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
                note.setMedicalRecordId(cursor.getInt(cursor.getColumnIndexOrThrow("medical_record_id")));
                note.setMeasureDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime")));
                note.setCategory(cursor.getInt(cursor.getColumnIndexOrThrow("category")));
                note.setContent(cursor.getString(cursor.getColumnIndexOrThrow("content")));
                note.setIsDemo(cursor.getInt(cursor.getColumnIndexOrThrow("isdemo")));
                notes.add(note);
            }
        } finally {
            // Closed even when a column lookup throws, so callers never have to close it.
            cursor.close();
        }
        return notes;
    }
}
