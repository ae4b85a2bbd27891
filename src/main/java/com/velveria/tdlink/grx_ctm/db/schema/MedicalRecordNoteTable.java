/*
 * Holds the SQLite table and column names for notes tied to medical records, as constants with no
 * instances. BaseColumns adds the _id column that DEFAULT_SORT_ORDER sorts by.
 */
package com.velveria.tdlink.grx_ctm.db.schema;

import android.provider.BaseColumns;

public final class MedicalRecordNoteTable implements BaseColumns {
	public static final String TABLE_NAME = "medical_record_note";
	public static final String MEDICAL_RECORD_ID = "medical_record_id";
	public static final String M_DATETIME = "m_datetime";
	public static final String CATEGORY = "category";
	public static final String CONTENT = "content";
	public static final String ISDEMO = "isdemo";
	
    public static final String DEFAULT_SORT_ORDER = "_id ASC";
	
	// prevents instantiation
    private MedicalRecordNoteTable() {}
}
