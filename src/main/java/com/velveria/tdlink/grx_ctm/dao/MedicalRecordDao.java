/*
 * Reads and writes rows of the medical_record table through the query, insert, update and delete
 * helpers inherited from AbstractDao. It maps each row to a MedicalRecord or, for the upload
 * queries, to a positional Object array. Every finder builds its SQL in a StringBuilder, appending
 * each filter together with its bound value so the placeholders and the param list stay in the
 * same order, then passes both to findByRawQuery and closes the cursor after copying the rows out.
 * Reads are split by the isdemo flag, and blood-glucose queries also leave out rows whose value_4
 * is 3.
 */
package com.velveria.tdlink.grx_ctm.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.tdlink.grx_ctm.model.MedicalRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MedicalRecordDao extends AbstractDao {

    /**
     * Binds the inherited helpers to medical_record; the finders below write the same table name
     * into their FROM clauses by hand, so both must change together.
     */
    public MedicalRecordDao(SQLiteDatabase db) {
        super(db, "medical_record");
    }

    /**
     * Passes null for both dates, which the four-argument version treats like empty strings
     * through TextUtils.isEmpty, so no date bounds apply.
     */
    public List<MedicalRecord> findLastestMedicalRecordByMeasureType(String mType, boolean isDemo) {
        return findLastestMedicalRecordByMeasureType(mType, null, null, isDemo);
    }

    /**
     * Returns a list holding at most one record, the one with the newest m_datetime within the
     * filters, and an empty list when nothing matches. An empty or null mType, startDate or
     * endDate drops its filter, and the two date bounds are inclusive.
     */
    public List<MedicalRecord> findLastestMedicalRecordByMeasureType(String mType,
                                                                     String startDate,
                                                                     String endDate,
                                                                     boolean isDemo) {
       String sql;
        List<String> param = new ArrayList<>();

        //table colums
        List<String> col = setAllMedicalRecordColumns();
        // Column names come from setAllMedicalRecordColumns, so the SELECT list covers every name
        // the mapping loop below looks up with getColumnIndexOrThrow.
        String columns = convertColumns(col);

        //sql
        StringBuilder strHql = new StringBuilder();
        strHql.append(" SELECT " + columns);
        strHql.append(" FROM medical_record");
        // The constant true clause lets every later filter start with AND, whether or not an
        // earlier optional filter was added.
        strHql.append(" WHERE 1 = 1 ");
        strHql.append(" AND isdemo = ? ");
        // Each value is added right after its clause so the param list order matches the order of
        // the ? marks. Example: isDemo true, mType empty and only endDate set give WHERE 1 = 1 AND
        // isdemo = ? AND m_datetime <= ? with params ["1", endDate].
        param.add(isDemo? "1" : "0");

        if (!TextUtils.isEmpty(mType)) {
            strHql.append(" AND m_type = ? ");
            param.add(mType);
        }

        if (!TextUtils.isEmpty(startDate)) {
            strHql.append(" AND m_datetime >= ? ");
            param.add(startDate);
        }

        if (!TextUtils.isEmpty(endDate)) {
            strHql.append(" AND m_datetime <= ? ");
            param.add(endDate);
        }

        //blood glucose: skip records whose value_4 is 3
        if (!TextUtils.isEmpty(mType) && mType.equals(String.valueOf(PCLinkLibraryEnum.MeasurementType.BG.getValue()))) {
            strHql.append(" AND value_4 != 3 ");
        }

        strHql.append(" ORDER BY m_datetime DESC ");
        // Combined with the DESC ordering, this keeps only the latest measurement; when several
        // rows share that m_datetime, the query does not fix which one is returned.
        strHql.append(" LIMIT 1 ");
        sql = strHql.toString();

        //fire query
        Cursor cursor = findByRawQuery(sql, param);

        List<MedicalRecord> medicalRecords = new ArrayList<MedicalRecord>();
        MedicalRecord medicalRecord;

        // An exception while reading is swallowed, and the list keeps the records added before it;
        // the cursor is still closed after the try block.
        try {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    medicalRecord = new MedicalRecord();

                    // getColumnIndexOrThrow throws IllegalArgumentException for a name that is not
                    // in the result, and here that lands in the empty catch below.
                    medicalRecord.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
                    medicalRecord.setMeasurementType(cursor.getInt(cursor.getColumnIndexOrThrow("m_type")));
                    medicalRecord.setMeasureDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime")));
                    medicalRecord.setStartDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("start_datetime")));
                    medicalRecord.setValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("value_1")));
                    medicalRecord.setValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("value_2")));
                    medicalRecord.setValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("value_3")));
                    medicalRecord.setValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("value_4")));
                    medicalRecord.setValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("value_5")));
                    medicalRecord.setMeasureSlot(cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot")));
                    medicalRecord.setMeterProfileId(cursor.getInt(cursor.getColumnIndexOrThrow("meter_profile_id")));
                    medicalRecord.setRawData(cursor.getString(cursor.getColumnIndexOrThrow("raw_data")));
                    medicalRecord.setRecStatus(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status")));
                    medicalRecord.setDataSysId(cursor.getString(cursor.getColumnIndexOrThrow("data_sys_id")));
                    medicalRecord.setIsDemo(cursor.getInt(cursor.getColumnIndexOrThrow("isdemo")));

                    medicalRecords.add(medicalRecord);
                }
            }

        } catch (Exception e) {
        }
        cursor.close();

        return medicalRecords;
    }

    /**
     * Returns every matching record, newest m_datetime first, with the same filters as the
     * latest-record finder but no LIMIT. Unlike that method, read errors are not caught here and
     * propagate to the caller.
     */
    public List<MedicalRecord> findMedicalRecordByMeasureType(String mType,
                                                              String startDate,
                                                              String endDate,
                                                              boolean isDemo) {
        String sql;
        List<String> param = new ArrayList<String>();

        //table colums
        List<String> col = setAllMedicalRecordColumns();
        String columns = convertColumns(col);

        //sql
        StringBuilder strHql = new StringBuilder();
        strHql.append(" SELECT " + columns);
        strHql.append(" FROM medical_record");
        strHql.append(" WHERE 1 = 1 ");
        strHql.append(" AND isdemo = ? ");
        param.add(isDemo? "1" : "0");

        if (!TextUtils.isEmpty(mType)) {
            strHql.append(" AND m_type = ? ");
            param.add(mType);
        }

        if (!TextUtils.isEmpty(startDate)) {
            strHql.append(" AND m_datetime >= ? ");
            param.add(startDate);
        }

        if (!TextUtils.isEmpty(endDate)) {
            strHql.append(" AND m_datetime <= ? ");
            param.add(endDate);
        }

        //blood glucose: skip records whose value_4 is 3
        if (!TextUtils.isEmpty(mType) && mType.equals(String.valueOf(PCLinkLibraryEnum.MeasurementType.BG.getValue()))) {
            strHql.append(" AND value_4 != 3 ");
        }

        strHql.append(" ORDER BY m_datetime DESC ");
        sql = strHql.toString();

        //fire query
        Cursor cursor = findByRawQuery(sql, param);

        List<MedicalRecord> medicalRecords = new ArrayList<MedicalRecord>();
        MedicalRecord medicalRecord;

        if (cursor.getCount() > 0) {
            // The cursor starts before the first row, so the first moveToNext lands on row zero
            // and the loop ends after the last row.
            while (cursor.moveToNext()) {
                medicalRecord = new MedicalRecord();

                // Each field is looked up by column name, so the mapping does not depend on the
                // column order in the SELECT list.
                medicalRecord.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
                medicalRecord.setMeasurementType(cursor.getInt(cursor.getColumnIndexOrThrow("m_type")));
                medicalRecord.setMeasureDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime")));
                medicalRecord.setStartDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("start_datetime")));
                medicalRecord.setValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("value_1")));
                medicalRecord.setValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("value_2")));
                medicalRecord.setValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("value_3")));
                medicalRecord.setValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("value_4")));
                medicalRecord.setValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("value_5")));
                medicalRecord.setMeasureSlot(cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot")));
                medicalRecord.setMeterProfileId(cursor.getInt(cursor.getColumnIndexOrThrow("meter_profile_id")));
                medicalRecord.setRawData(cursor.getString(cursor.getColumnIndexOrThrow("raw_data")));
                medicalRecord.setRecStatus(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status")));
                medicalRecord.setDataSysId(cursor.getString(cursor.getColumnIndexOrThrow("data_sys_id")));
                medicalRecord.setIsDemo(cursor.getInt(cursor.getColumnIndexOrThrow("isdemo")));

                medicalRecords.add(medicalRecord);
            }
        }
        cursor.close();

        return medicalRecords;
    }

    /**
     * Takes no date range and orders by _id descending rather than by m_datetime, so rows come
     * back by descending id even when their measurement times are out of sequence.
     */
    public List<MedicalRecord> findMedicalRecordByMeasureType(String mType, boolean isDemo) {
        String sql;
        List<String> param = new ArrayList<String>();

        //table colums
        List<String> col = setAllMedicalRecordColumns();
        String columns = convertColumns(col);

        //sql
        StringBuilder strHql = new StringBuilder();
        strHql.append(" SELECT " + columns);
        strHql.append(" FROM medical_record");
        strHql.append(" WHERE 1 = 1 ");
        strHql.append(" AND isdemo = ? ");
        param.add(isDemo? "1" : "0");

        if (!TextUtils.isEmpty(mType)) {
            strHql.append(" AND m_type = ? ");
            param.add(mType);
        }

        //blood glucose: skip records whose value_4 is 3
        if (!TextUtils.isEmpty(mType) && mType.equals(String.valueOf(PCLinkLibraryEnum.MeasurementType.BG.getValue()))) {
            strHql.append(" AND value_4 != 3 ");
        }

        strHql.append(" ORDER BY _id DESC ");
        sql = strHql.toString();

        //fire query
        Cursor cursor = findByRawQuery(sql, param);

        List<MedicalRecord> medicalRecords = new ArrayList<MedicalRecord>();
        MedicalRecord medicalRecord;

        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                medicalRecord = new MedicalRecord();

                medicalRecord.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
                medicalRecord.setMeasurementType(cursor.getInt(cursor.getColumnIndexOrThrow("m_type")));
                medicalRecord.setMeasureDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime")));
                medicalRecord.setStartDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("start_datetime")));
                medicalRecord.setValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("value_1")));
                medicalRecord.setValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("value_2")));
                medicalRecord.setValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("value_3")));
                medicalRecord.setValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("value_4")));
                medicalRecord.setValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("value_5")));
                medicalRecord.setMeasureSlot(cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot")));
                medicalRecord.setMeterProfileId(cursor.getInt(cursor.getColumnIndexOrThrow("meter_profile_id")));
                medicalRecord.setRawData(cursor.getString(cursor.getColumnIndexOrThrow("raw_data")));
                medicalRecord.setRecStatus(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status")));
                medicalRecord.setDataSysId(cursor.getString(cursor.getColumnIndexOrThrow("data_sys_id")));
                medicalRecord.setIsDemo(cursor.getInt(cursor.getColumnIndexOrThrow("isdemo")));

                medicalRecords.add(medicalRecord);
            }
        }
        cursor.close();

        return medicalRecords;
    }

    /**
     * Always returns a MedicalRecord object. When no row matches it is a freshly constructed
     * instance with whatever defaults MedicalRecord sets, so callers cannot detect a miss by
     * testing for null.
     */
    public MedicalRecord findMedicalRecordByMedicalRecordId(String id, boolean isDemo) {
        String sql;
        List<String> param = new ArrayList<String>();

        //table colums
        List<String> col = setAllMedicalRecordColumns();
        String columns = convertColumns(col);

        //sql
        StringBuilder strHql = new StringBuilder();
        strHql.append(" SELECT " + columns);
        strHql.append(" FROM medical_record");
        strHql.append(" WHERE 1 = 1 ");
        strHql.append(" AND isdemo = ? ");
        param.add(isDemo? "1" : "0");

        // With an empty or null id the _id filter is dropped, and the row read is the first one of
        // the isdemo match set, with no ORDER BY to decide which row that is.
        if (!TextUtils.isEmpty(id)) {
            strHql.append(" AND _id = ? ");
            param.add(id);
        }

        sql = strHql.toString();

        //fire query
        Cursor cursor = findByRawQuery(sql, param);

        MedicalRecord medicalRecord = new MedicalRecord();

        if (cursor.getCount() > 0) {
            // Only the first row is read, even if several rows match the filters.
            cursor.moveToFirst();

            medicalRecord.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
            medicalRecord.setMeasurementType(cursor.getInt(cursor.getColumnIndexOrThrow("m_type")));
            medicalRecord.setMeasureDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime")));
            medicalRecord.setStartDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("start_datetime")));
            medicalRecord.setValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("value_1")));
            medicalRecord.setValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("value_2")));
            medicalRecord.setValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("value_3")));
            medicalRecord.setValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("value_4")));
            medicalRecord.setValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("value_5")));
            medicalRecord.setMeasureSlot(cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot")));
            medicalRecord.setMeterProfileId(cursor.getInt(cursor.getColumnIndexOrThrow("meter_profile_id")));
            medicalRecord.setRawData(cursor.getString(cursor.getColumnIndexOrThrow("raw_data")));
            medicalRecord.setRecStatus(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status")));
            medicalRecord.setDataSysId(cursor.getString(cursor.getColumnIndexOrThrow("data_sys_id")));
            medicalRecord.setIsDemo(cursor.getInt(cursor.getColumnIndexOrThrow("isdemo")));
        }
        cursor.close();

        return medicalRecord;
    }

    /**
     * Uses the same filters as the four-argument findMedicalRecordByMeasureType, but orders the
     * results by _id descending instead of by m_datetime.
     */
    public List<MedicalRecord> findMedicalRecordByMTypeAndStartDateAndEndDate(String mType,
                                                                               String startDate,
                                                                               String endDate,
                                                                               boolean isDemo) {
        String sql;
        List<String> param = new ArrayList<String>();

        //table colums
        List<String> col = setAllMedicalRecordColumns();
        String columns = convertColumns(col);

        //sql
        StringBuilder strHql = new StringBuilder();
        strHql.append(" SELECT " + columns);
        strHql.append(" FROM medical_record");
        strHql.append(" WHERE 1 = 1 ");
        strHql.append(" AND isdemo = ? ");
        param.add(isDemo? "1" : "0");

        if (!TextUtils.isEmpty(mType)) {
            strHql.append(" AND m_type = ? ");
            param.add(mType);
        }

        if (!TextUtils.isEmpty(startDate)) {
            strHql.append(" AND m_datetime >= ? ");
            param.add(startDate);
        }

        if (!TextUtils.isEmpty(endDate)) {
            strHql.append(" AND m_datetime <= ? ");
            param.add(endDate);
        }

        //blood glucose: skip records whose value_4 is 3
        if (!TextUtils.isEmpty(mType) && mType.equals(String.valueOf(PCLinkLibraryEnum.MeasurementType.BG.getValue()))) {
            strHql.append(" AND value_4 != 3 ");
        }

        strHql.append(" ORDER BY _id DESC ");
        sql = strHql.toString();

        //fire query
        Cursor cursor = findByRawQuery(sql, param);

        List<MedicalRecord> medicalRecords = new ArrayList<MedicalRecord>();

        // No getCount check is needed: on an empty cursor the first moveToNext returns false and
        // the empty list is returned.
        while (cursor.moveToNext()) {
            MedicalRecord medicalRecord = new MedicalRecord();

            medicalRecord.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
            medicalRecord.setMeasurementType(cursor.getInt(cursor.getColumnIndexOrThrow("m_type")));
            medicalRecord.setMeasureDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime")));
            medicalRecord.setStartDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("start_datetime")));
            medicalRecord.setValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("value_1")));
            medicalRecord.setValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("value_2")));
            medicalRecord.setValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("value_3")));
            medicalRecord.setValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("value_4")));
            medicalRecord.setValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("value_5")));
            medicalRecord.setMeasureSlot(cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot")));
            medicalRecord.setMeterProfileId(cursor.getInt(cursor.getColumnIndexOrThrow("meter_profile_id")));
            medicalRecord.setRawData(cursor.getString(cursor.getColumnIndexOrThrow("raw_data")));
            medicalRecord.setRecStatus(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status")));
            medicalRecord.setDataSysId(cursor.getString(cursor.getColumnIndexOrThrow("data_sys_id")));
            medicalRecord.setIsDemo(cursor.getInt(cursor.getColumnIndexOrThrow("isdemo")));

            medicalRecords.add(medicalRecord);
        }
        cursor.close();

        return medicalRecords;
    }

    /**
     * 傳入開始日及結束日，依日期排序 (DESC)，相同日期再以 id 排序 (DESC)
     * @param mType
     * @param startDate
     * @param endDate
     * @param isDemo
     * @return
     */
    public List<MedicalRecord> findMedicalRecordByMTypeAndStartDateAndEndDateOrderByDate(String mType,
                                                                              String startDate,
                                                                              String endDate,
                                                                              boolean isDemo) {
        String sql;
        List<String> param = new ArrayList<String>();

        //table colums
        List<String> col = setAllMedicalRecordColumns();
        String columns = convertColumns(col);

        //sql
        StringBuilder strHql = new StringBuilder();
        strHql.append(" SELECT " + columns);
        strHql.append(" FROM medical_record");
        strHql.append(" WHERE 1 = 1 ");
        strHql.append(" AND isdemo = ? ");
        param.add(isDemo? "1" : "0");

        if (!TextUtils.isEmpty(mType)) {
            strHql.append(" AND m_type = ? ");
            param.add(mType);
        }

        if (!TextUtils.isEmpty(startDate)) {
            strHql.append(" AND m_datetime >= ? ");
            param.add(startDate);
        }

        if (!TextUtils.isEmpty(endDate)) {
            strHql.append(" AND m_datetime <= ? ");
            param.add(endDate);
        }

        //blood glucose: skip records whose value_4 is 3
        if (!TextUtils.isEmpty(mType) && mType.equals(String.valueOf(PCLinkLibraryEnum.MeasurementType.BG.getValue()))) {
            strHql.append(" AND value_4 != 3 ");
        }

        // With _id as the second key, records that share an m_datetime come out highest _id first,
        // so their relative order is fixed rather than left to SQLite.
        strHql.append(" ORDER BY m_datetime DESC ,_id DESC ");
        sql = strHql.toString();

        //fire query
        Cursor cursor = findByRawQuery(sql, param);

        List<MedicalRecord> medicalRecords = new ArrayList<MedicalRecord>();

        while (cursor.moveToNext()) {
            MedicalRecord medicalRecord = new MedicalRecord();

            medicalRecord.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
            medicalRecord.setMeasurementType(cursor.getInt(cursor.getColumnIndexOrThrow("m_type")));
            medicalRecord.setMeasureDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime")));
            medicalRecord.setStartDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("start_datetime")));
            medicalRecord.setValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("value_1")));
            medicalRecord.setValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("value_2")));
            medicalRecord.setValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("value_3")));
            medicalRecord.setValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("value_4")));
            medicalRecord.setValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("value_5")));
            medicalRecord.setMeasureSlot(cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot")));
            medicalRecord.setMeterProfileId(cursor.getInt(cursor.getColumnIndexOrThrow("meter_profile_id")));
            medicalRecord.setRawData(cursor.getString(cursor.getColumnIndexOrThrow("raw_data")));
            medicalRecord.setRecStatus(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status")));
            medicalRecord.setDataSysId(cursor.getString(cursor.getColumnIndexOrThrow("data_sys_id")));
            medicalRecord.setIsDemo(cursor.getInt(cursor.getColumnIndexOrThrow("isdemo")));

            medicalRecords.add(medicalRecord);
        }
        cursor.close();

        return medicalRecords;
    }

    /**
     * Counts rows instead of loading them, using the same filters as the date-range finders,
     * including the blood-glucose value_4 exclusion. For the same arguments the count therefore
     * equals the length of the list those finders return.
     */
    public int findMedicalRecordCountByMTypeAndStartDateAndEndDate(String mType,
                                                                    String startDate,
                                                                    String endDate,
                                                                    boolean isDemo) {
        String sql;
        List<String> param = new ArrayList<String>();
        int res = 0;

        //sql
        StringBuilder strHql = new StringBuilder();
        // Naming the count _count lets it be read by column name below.
        strHql.append(" SELECT COUNT(*) AS _count");
        strHql.append(" FROM medical_record");
        strHql.append(" WHERE 1 = 1 ");
        strHql.append(" AND isdemo = ? ");
        param.add(isDemo? "1" : "0");

        if (!TextUtils.isEmpty(mType)) {
            strHql.append(" AND m_type = ? ");
            param.add(mType);
        }

        if (!TextUtils.isEmpty(startDate)) {
            strHql.append(" AND m_datetime >= ? ");
            param.add(startDate);
        }

        if (!TextUtils.isEmpty(endDate)) {
            strHql.append(" AND m_datetime <= ? ");
            param.add(endDate);
        }

        //blood glucose: skip records whose value_4 is 3
        if (!TextUtils.isEmpty(mType) && mType.equals(String.valueOf(PCLinkLibraryEnum.MeasurementType.BG.getValue()))) {
            strHql.append(" AND value_4 != 3 ");
        }
        sql = strHql.toString();

        //fire query
        Cursor cursor = findByRawQuery(sql, param);
        // COUNT(*) yields one row even when nothing matches, so this normally reads 0 from the
        // result; res keeps its starting 0 only if the cursor has no rows.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            res = cursor.getInt(cursor.getColumnIndexOrThrow("_count"));
        }
        cursor.close();

        return res;
    }

    /**
     * Returns rows not yet marked as uploaded, lowest _id first, each as the positional array
     * built by setUploadRecords. The joined profile table is demo_meter_profile for demo data and
     * meter_profile otherwise, chosen by the same flag that filters isdemo.
     */
    public List<Object[]> findNotUploadedMedicalRecord(String mType, boolean isDemo) {
        String sql;
        List<String> param = new ArrayList<String>();

        //table colums
        List<String> col = setUploadRecordColumns(isDemo);
        String columns = convertColumns(col);

        //sql
        StringBuilder strHql = new StringBuilder();
        strHql.append(" SELECT " + columns);
        strHql.append(" FROM medical_record");
        // LEFT JOIN keeps records whose meter_profile_id has no profile row; for those,
        // device_type and device_id come back null.
        strHql.append(" LEFT JOIN " + (isDemo? "demo_meter_profile" : "meter_profile"));
        strHql.append(" ON medical_record.meter_profile_id = " +
                (isDemo? "demo_meter_profile" : "meter_profile") + "." + "_id");
        strHql.append(" WHERE 1 = 1 ");
        // Any status other than 1 qualifies, while a NULL rec_status fails the != test in SQL and
        // is left out.
        strHql.append(" AND medical_record.rec_status != 1 "); //0:未上傳, 1:已上傳

        if (!TextUtils.isEmpty(mType)) {
            strHql.append(" AND medical_record.m_type = ? ");
            param.add(mType);
        }

        //blood glucose: skip records whose value_4 is 3
        if (!TextUtils.isEmpty(mType) && mType.equals(String.valueOf(PCLinkLibraryEnum.MeasurementType.BG.getValue()))) {
            strHql.append(" AND medical_record.value_4 != 3 ");
        }

        // This isdemo placeholder comes after the optional m_type one, so its value is added last
        // to keep the params aligned. Moving the clause means moving its param.add with it.
        strHql.append(" AND isdemo = ? ");
        param.add(isDemo? "1" : "0");

        strHql.append(" ORDER BY medical_record._id ASC ");
        sql = strHql.toString();

        //fire query
        Cursor cursor = findByRawQuery(sql, param);

        // setUploadRecords reads and closes the cursor, so it is not used here afterwards.
        return setUploadRecords(cursor);
    }

    /**
     * Same selection as the overload above but without the m_type and blood-glucose filters and
     * with no ORDER BY, so the row order is whatever SQLite returns.
     */
    public List<Object[]> findNotUploadedMedicalRecord(boolean isDemo) {
        String sql;
        List<String> param = new ArrayList<String>();

        //table colums
        List<String> col = setUploadRecordColumns(isDemo);
        String columns = convertColumns(col);

        //sql
        StringBuilder strHql = new StringBuilder();
        strHql.append(" SELECT " + columns);
        strHql.append(" FROM medical_record");
        strHql.append(" LEFT JOIN " + (isDemo? "demo_meter_profile" : "meter_profile"));
        strHql.append(" ON medical_record.meter_profile_id = " +
                (isDemo? "demo_meter_profile" : "meter_profile") + "." + "_id");
        strHql.append(" WHERE 1 = 1 ");
        strHql.append(" AND isdemo = ? ");
        param.add(isDemo? "1" : "0");
        strHql.append(" AND medical_record.rec_status != 1 "); //0:未上傳, 1:已上傳
        sql = strHql.toString();

        //fire query
        Cursor cursor = findByRawQuery(sql, param);

        return setUploadRecords(cursor);
    }

    /**
     * Copies every column except _id into the map passed to insert, so any id set on the record is
     * not written. The keys must be the medical_record column names listed in
     * setAllMedicalRecordColumns.
     */
    public void insertMedicalRecord(MedicalRecord record) {
        HashMap<String, Object> data = new HashMap<String, Object>();

        data.put("m_type", record.getMeasurementType());
        data.put("m_datetime", record.getMeasureDateTime());
        data.put("start_datetime", record.getStartDateTime());
        data.put("value_1", record.getValue1());
        data.put("value_2", record.getValue2());
        data.put("value_3", record.getValue3());
        data.put("value_4", record.getValue4());
        data.put("value_5", record.getValue5());
        data.put("measure_slot", record.getMeasureSlot());
        data.put("meter_profile_id", record.getMeterProfileId());
        data.put("raw_data", record.getRawData());
        data.put("rec_status", record.getRecStatus());
        data.put("data_sys_id", record.getDataSysId());
        data.put("isdemo", record.getIsDemo());

        this.insert(data);
    }

    /**
     * Wraps all inserts in one transaction. If any insert throws, setTransactionSuccessful is
     * skipped, endTransaction in the finally rolls back the rows inserted so far, and the
     * exception propagates. An empty list commits nothing.
     */
    public void insertMedicalRecords(List<MedicalRecord> record) {
        try {
            mDb.beginTransaction();

            for (MedicalRecord rcd : record) {
                this.insertMedicalRecord(rcd);
            }

            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }

    /**
     * Deletes by _id and returns whatever the inherited delete reports.
     */
    public int deleteMedicalRecord(int rId) {
        Map<String, String> whereMap = new HashMap<String, String>();
        // The where map holds strings, so the int id is converted before it is used as the _id
        // value.
        whereMap.put("_id", String.valueOf(rId));

        return this.delete(whereMap);
    }

    /**
     * Sets the row to uploaded whatever its current status and stores sysId with it. After this,
     * findNotUploadedMedicalRecord stops returning the row because rec_status is 1.
     */
    public void updateMedicalRecordRecStatus(int rId, String sysId) {
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("rec_status", 1); //0:未上傳, 1:已上傳
        data.put("data_sys_id", sysId);

        HashMap<String, String> whereMap = new HashMap<String, String>();
        whereMap.put("_id", String.valueOf(rId));

        this.update(data, whereMap);
    }

    /**
     * Unlike the overload above, this copies the status from the record, so it can also set a row
     * back to not uploaded, and it leaves data_sys_id unchanged.
     */
    public void updateMedicalRecordRecStatus(MedicalRecord record) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("rec_status", record.getRecStatus()); //0:未上傳, 1:已上傳

        Map<String, String> whereMap = new HashMap<String, String>();
        whereMap.put("_id", String.valueOf(record.getId()));

        this.update(data, whereMap);
    }

    /**
     * Writes value_3 and rec_status in one update. Passing a status other than 1 puts the row back
     * into the set returned by findNotUploadedMedicalRecord; other columns stay as they are.
     */
    public void updateMedicalRecordValue3(MedicalRecord record) {
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("value_3", record.getValue3());
        data.put("rec_status", record.getRecStatus()); //0:未上傳, 1:已上傳

        HashMap<String, String> whereMap = new HashMap<String, String>();
        whereMap.put("_id", String.valueOf(record.getId()));

        this.update(data, whereMap);
    }

    /**
     * Column list for the upload queries. Names are qualified with their table because the joined
     * profile table also has an _id column, and the profile table name here must match the one
     * chosen in the LEFT JOIN, which is why both use the same isDemo test.
     */
    private List<String> setUploadRecordColumns(boolean isDemo) {
        List<String> col = new ArrayList<>();

        col.add("medical_record._id");
        col.add("medical_record.m_type");
        col.add("medical_record.m_datetime");
        col.add("medical_record.start_datetime");
        col.add("medical_record.value_1");
        col.add("medical_record.value_2");
        col.add("medical_record.value_3");
        col.add("medical_record.value_4");
        col.add("medical_record.value_5");
        col.add("medical_record.measure_slot");
        col.add((isDemo ? "demo_meter_profile" : "meter_profile") + "." + "device_type");
        col.add((isDemo ? "demo_meter_profile" : "meter_profile") + "." + "device_id");
        col.add("medical_record.rec_status");
        col.add("medical_record.data_sys_id");

        return col;
    }

    /**
     * Bare column names, usable only in the single-table queries; the MedicalRecord mappers read
     * exactly these fifteen names.
     */
    private List<String> setAllMedicalRecordColumns() {
        List<String> col = new ArrayList<String>();

        col.add("_id");
        col.add("m_type");
        col.add("m_datetime");
        col.add("start_datetime");
        col.add("value_1");
        col.add("value_2");
        col.add("value_3");
        col.add("value_4");
        col.add("value_5");
        col.add("measure_slot");
        col.add("meter_profile_id");
        col.add("raw_data");
        col.add("rec_status");
        col.add("data_sys_id");
        col.add("isdemo");

        return col;
    }

    /**
     * Builds one fourteen-element array per row in fixed positions that callers index by: 0 _id, 1
     * m_type, 2 m_datetime, 3 start_datetime, 4 to 6 value_1 to value_3 as Double, 7 and 8 value_4
     * and value_5 as Integer, 9 measure_slot, 10 device_type, 11 device_id, 12 rec_status, 13
     * data_sys_id. Columns are looked up by bare name, without the table prefix.
     */
    private List<Object[]> setUploadRecords(Cursor cursor) {
        List<Object[]> medicalRecords = new ArrayList<Object[]>();

        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                Object[] content = {
                        cursor.getInt(cursor.getColumnIndexOrThrow("_id")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("m_type")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("start_datetime")),
                        cursor.getDouble(cursor.getColumnIndexOrThrow("value_1")),
                        cursor.getDouble(cursor.getColumnIndexOrThrow("value_2")),
                        cursor.getDouble(cursor.getColumnIndexOrThrow("value_3")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("value_4")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("value_5")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot")),
                        cursor.getString(cursor.getColumnIndexOrThrow("device_type")),
                        cursor.getString(cursor.getColumnIndexOrThrow("device_id")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("rec_status")),
                        cursor.getString(cursor.getColumnIndexOrThrow("data_sys_id"))
                };

                medicalRecords.add(content);
            }
        }
        // The cursor is closed here, so the caller that passed it in must not read it afterwards.
        cursor.close();

        return medicalRecords;
    }

    /**
     * Has the same effect as deleteAllRecord(true).
     */
    public void deleteAllDemoRecord(){
        Map<String, String> whereMap = new HashMap<String, String>();
        whereMap.put("isdemo", "1");

        this.delete(whereMap);
    }

    /**
     * Removes every row with the given isdemo flag, whatever its upload status.
     */
    public void deleteAllRecord(boolean isDemo){
        Map<String, String> whereMap = new HashMap<String, String>();
        whereMap.put("isdemo", isDemo? "1" : "0");

        this.delete(whereMap);
    }
}
