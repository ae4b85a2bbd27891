/*
 * Names the table and columns for stored measurement records, each linked to a meter profile
 * through METER_PROFILE_ID. The class only holds constants and cannot be instantiated.
 */
package com.velveria.tdlink.grx_ctm.db.schema;

import android.provider.BaseColumns;

public final class MedicalRecordTable implements BaseColumns {

	public static final String TABLE_NAME = "medical_record";
	public static final String METER_PROFILE_ID = "meter_profile_id";
	public static final String START_DATETIME = "start_datetime";
	public static final String M_DATETIME = "m_datetime";
	public static final String M_TYPE = "m_type";
	public static final String REC_STATUS = "rec_status";
	public static final String DATA_SYS_ID = "data_sys_id";
	public static final String MEASURE_SLOT = "measure_slot";
	public static final String VALUE_1 = "value_1";
	public static final String VALUE_2 = "value_2";
	public static final String VALUE_3 = "value_3";
	public static final String VALUE_4 = "value_4";
	public static final String VALUE_5 = "value_5";
	public static final String RAW_DATA = "raw_data";
	public static final String ISDEMO = "isdemo";
	
    /**
     * Puts the largest _id first, while UPLOAD_SORT_ORDER puts the smallest first. Both end in a
     * space, so text appended after them stays separated.
     */
    public static final String DEFAULT_SORT_ORDER = "_id DESC ";
	
	public static final String UPLOAD_SORT_ORDER = "_id ASC ";
	
	// prevents instantiation
    private MedicalRecordTable() {}
}
