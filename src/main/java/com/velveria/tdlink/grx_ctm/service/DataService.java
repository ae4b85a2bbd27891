/*
 * Sits between callers and two DAOs that share one SQLiteDatabase, one for measurement records and
 * one for their notes. Record queries turn the measurement type enum into its getValue() number as
 * text, turn dates into DateUtils day-begin and day-end strings, call the record DAO, and map each
 * row through convertToMedicalRecordVO, which builds a view only for type 60. Note methods build
 * MedicalRecordNote objects for insertion, and they map stored notes to MedicalRecordNoteVO,
 * padding the result to four entries with nulls. newInstance hands out one shared instance, though
 * the public constructor can still create others.
 */
package com.velveria.tdlink.grx_ctm.service;

import android.database.sqlite.SQLiteDatabase;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.tdlink.grx_ctm.constant.TDLinkEnum;
import com.velveria.tdlink.grx_ctm.dao.MedicalRecordDao;
import com.velveria.tdlink.grx_ctm.dao.MedicalRecordNoteDao;
import com.velveria.tdlink.grx_ctm.model.MedicalRecord;
import com.velveria.tdlink.grx_ctm.model.MedicalRecordNote;
import com.velveria.tdlink.grx_ctm.util.DateUtils;
import com.velveria.tdlink.grx_ctm.vo.MedicalRecordNoteVO;
import com.velveria.tdlink.grx_ctm.vo.MedicalRecordVO;
import com.velveria.tdlink.grx_ctm.vo.TMRecordVO;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class DataService {

    private MedicalRecordDao mMedicalRecordDao;
    private MedicalRecordNoteDao mMedicalRecordNoteDao;
    private static DataService sDataService;

    /**
     * Synchronized so two threads cannot both create the instance. After the first call, the db
     * and isDemo arguments of later calls have no effect.
     */
    public static synchronized DataService newInstance(SQLiteDatabase db, boolean isDemo) {
        if (null == sDataService) {
            sDataService = new DataService(db, isDemo);
        }
        return sDataService;
    }

    /**
     * Both DAOs are built on the same database handle; isDemo is instead passed to each query.
     */
    public DataService(SQLiteDatabase db, boolean isDemo) {
        mMedicalRecordDao = new MedicalRecordDao(db);
        mMedicalRecordNoteDao = new MedicalRecordNoteDao(db);
    }

    public void updateMedicalRecordRecStatus(MedicalRecord medicalRecord) {
        mMedicalRecordDao.updateMedicalRecordRecStatus(medicalRecord);
    }

    public List<MedicalRecordVO> findLastestMedicalRecordByMeasureType(PCLinkLibraryEnum.MeasurementType type, boolean isDemo) {
        // The enum's getValue() number is sent as decimal text; a null type stays null rather than
        // becoming a string.
        String measureType = (null == type) ? null : String.valueOf(type.getValue());
        List<MedicalRecord> medicalRecords = mMedicalRecordDao
                .findLastestMedicalRecordByMeasureType(measureType, isDemo);
        return convertToVO(medicalRecords);
    }

    public List<MedicalRecordVO> findLastestMedicalRecordByMeasureType(PCLinkLibraryEnum.MeasurementType type, Date startDate, Date endDate, boolean isDemo) {
        String measureType = (null == type) ? null : String.valueOf(type.getValue());
        // A missing date becomes an empty string here, while the count methods without dates pass
        // null for both, so the DAO sees two different forms of "no date".
        String measureStartDate = (null == startDate) ? "" : DateUtils
                .getDayBeginToStringObj(startDate);
        String measureEndDate = (null == endDate) ? "" : DateUtils
                .getDayEndToStringObj(endDate);
        List<MedicalRecord> medicalRecords = mMedicalRecordDao
                .findLastestMedicalRecordByMeasureType(measureType, measureStartDate, measureEndDate, isDemo);
        return convertToVO(medicalRecords);
    }

    public List<MedicalRecordVO> findMedicalRecordByMeasureType(PCLinkLibraryEnum.MeasurementType type, boolean isDemo) {
        String measureType = (null == type) ? null : String.valueOf(type.getValue());
        List<MedicalRecord> medicalRecords = mMedicalRecordDao.findMedicalRecordByMeasureType(measureType, isDemo);
        return convertToVO(medicalRecords);
    }

    public List<MedicalRecordVO> findMedicalRecordByMeasureType(PCLinkLibraryEnum.MeasurementType type, Date startDate, Date endDate, boolean isDemo) {
        String measureType = (null == type) ? null : String.valueOf(type.getValue());
        String measureStartDate = (null == startDate) ? "" : DateUtils
                .getDayBeginToStringObj(startDate);
        String measureEndDate = (null == endDate) ? "" : DateUtils
                .getDayEndToStringObj(endDate);
        List<MedicalRecord> medicalRecords = mMedicalRecordDao
                .findMedicalRecordByMTypeAndStartDateAndEndDate(measureType, measureStartDate, measureEndDate, isDemo);
        return convertToVO(medicalRecords);
    }

    /**
     * Returns null when the stored record's type is not 60, since convertToMedicalRecordVO builds
     * views only for that type.
     */
    public MedicalRecordVO findMedicalRecordByMedicalRecordId(int id, boolean isDemo) {
        MedicalRecord medicalRecord = mMedicalRecordDao.findMedicalRecordByMedicalRecordId(String.valueOf(id), isDemo);
        return convertToMedicalRecordVO(medicalRecord);
    }

    /**
     * Passes a null type and returns the DAO's models as they are, with no conversion.
     */
    public List<MedicalRecord> findMedicalRecord(boolean isDemo) {
        return mMedicalRecordDao.findMedicalRecordByMeasureType(null, isDemo);
    }

    public int findMedicalRecordCount(boolean isDemo) {
        // All three filters are null here, unlike the dated overloads, which pass empty strings
        // for absent dates.
        return mMedicalRecordDao.findMedicalRecordCountByMTypeAndStartDateAndEndDate(null, null, null, isDemo);
    }

    public int findMedicalRecordNoteCount(int medicalRecordId, boolean isDemo) {
        return mMedicalRecordNoteDao.findMedicalRecordNoteCountByMedicalRecordId(String.valueOf(medicalRecordId), isDemo);
    }

    public int findMedicalRecordNoteCount(long measureStartTime, long measureEndTime, boolean isDemo) {
        return mMedicalRecordNoteDao.findMedicalRecordNoteCountByTime(String.valueOf(measureStartTime), String.valueOf(measureEndTime), isDemo);
    }

    /**
     * Goes through the note DAO, not the record DAO, with the id passed as text.
     */
    public void deleteMedicalRecord(int medicalRecordId) {
        mMedicalRecordNoteDao.deleteMedicalRecord(String.valueOf(medicalRecordId));
    }

    /**
     * Only the record id, category, content and demo flag are set; the id and measure time stay 0.
     * noteCategory must not be null, since getValue is called on it.
     */
    public void insertNote(int medicalRecordId, TDLinkEnum.NoteCategory noteCategory, String noteContent, boolean isDemo) {
        MedicalRecordNote medicalRecordNote = new MedicalRecordNote();
        medicalRecordNote.setMedicalRecordId(medicalRecordId);
        medicalRecordNote.setCategory(noteCategory.getValue());
        medicalRecordNote.setContent(noteContent);
        medicalRecordNote.setIsDemo((isDemo) ? 1 : 0);
        mMedicalRecordNoteDao.insertMedicalRecordNote(medicalRecordNote);
    }

    public int deleteNote(int medicalRecordId) {
        return mMedicalRecordNoteDao.deleteMedicalRecordNote(String.valueOf(medicalRecordId));
    }

    /**
     * Joins note contents with CRLF and stops at the first null entry, which after the padding in
     * findMedicalRecordNote marks the end of the real notes. Two notes "a" and "b" come back as
     * [a, b, null, null] and give "a\r\nb". With no notes the first entry is null and the result
     * is empty.
     */
    public String findMedicalRecordNoteToString(int _id, boolean isDemo) {
        List<MedicalRecordNoteVO> medicalRecordNoteVOs = findMedicalRecordNote(_id, isDemo);
        StringBuilder sb = new StringBuilder();
        if (!medicalRecordNoteVOs.isEmpty()) {
            Iterator<MedicalRecordNoteVO> iter = medicalRecordNoteVOs.iterator();
            MedicalRecordNoteVO vo = null;
            if (iter.hasNext()) {
                vo = iter.next();
                if (null == vo) {
                    return sb.toString();
                }
            }
            sb.append(vo.getContent());
            while (iter.hasNext()) {
                MedicalRecordNoteVO vo1 = iter.next();
                if (null == vo1) {
                    return sb.toString();
                }
                sb.append("\r\n");
                sb.append(vo1.getContent());
            }
            return sb.toString();
        }
        return sb.toString();
    }

    public List<MedicalRecordNoteVO> findMedicalRecordNote(int _id, boolean isDemo) {
        List<MedicalRecordNote> medicalRecordNotes = mMedicalRecordNoteDao.findMedicalRecordNoteById(String.valueOf(_id), isDemo);
        List<MedicalRecordNoteVO> medicalRecordNoteVOs = new ArrayList<MedicalRecordNoteVO>();
        for (MedicalRecordNote medicalRecordNote : medicalRecordNotes) {
            MedicalRecordNoteVO medicalRecordNoteVo = new MedicalRecordNoteVO();
            medicalRecordNoteVo.setMedicalRecordNoteId(medicalRecordNote.getId());
            // Codes 1 to 4 pick a named category; any other code, such as 0 or 5, becomes Other.
            switch (medicalRecordNote.getCategory()) {
                case 1:
                    medicalRecordNoteVo.setNoteCategory(TDLinkEnum.NoteCategory.Diet);
                    break;
                case 2:
                    medicalRecordNoteVo.setNoteCategory(TDLinkEnum.NoteCategory.Exercise);
                    break;
                case 3:
                    medicalRecordNoteVo.setNoteCategory(TDLinkEnum.NoteCategory.InsulinAndPill);
                    break;
                case 4:
                    medicalRecordNoteVo.setNoteCategory(TDLinkEnum.NoteCategory.Medication);
                    break;
                default:
                    medicalRecordNoteVo.setNoteCategory(TDLinkEnum.NoteCategory.Other);
                    break;
            }
            medicalRecordNoteVo.setContent(medicalRecordNote.getContent());
            medicalRecordNoteVOs.add(medicalRecordNoteVo);
        }
        // Pads to four entries, so one note gets three nulls appended. With more than four notes
        // the count is negative and nothing is added, so callers must expect null entries and a
        // size of at least four.
        int emptyNoteCount = 4 - medicalRecordNoteVOs.size();
        for (int i = 0; i < emptyNoteCount; i++) {
            medicalRecordNoteVOs.add(null);
        }
        return medicalRecordNoteVOs;
    }

    /**
     * Runs the same DAO query as findMedicalRecordNote but returns the raw models, with no
     * category mapping and no null padding.
     */
    public List<MedicalRecordNote> findMedicalRecordNoteByNoteId(int _id, boolean isDemo) {
        return mMedicalRecordNoteDao.findMedicalRecordNoteById(String.valueOf(_id), isDemo);
    }

    public int findMedicalRecordCountByMeasureType(PCLinkLibraryEnum.MeasurementType type, boolean isDemo) {
        String measureType = (null == type) ? null : String.valueOf(type.getValue());
        return mMedicalRecordDao.findMedicalRecordCountByMTypeAndStartDateAndEndDate(measureType, null, null, isDemo);
    }

    /**
     * Handles type and dates the same way as the dated findMedicalRecordByMeasureType, but returns
     * the DAO's count.
     */
    public int findMedicalRecordCountByMeasureType(PCLinkLibraryEnum.MeasurementType type, Date startDate, Date endDate, boolean isDemo) {
        String measureStartDate = (null == startDate) ? "" : DateUtils
                .getDayBeginToStringObj(startDate);
        String measureEndDate = (null == endDate) ? "" : DateUtils
                .getDayEndToStringObj(endDate);

        String measureType = (null == type) ? null : String.valueOf(type.getValue());
        return mMedicalRecordDao.findMedicalRecordCountByMTypeAndStartDateAndEndDate(measureType, measureStartDate, measureEndDate, isDemo);
    }

    private MedicalRecordVO convertToMedicalRecordVO(MedicalRecord medicalRecord) {
        MedicalRecordVO medicalRecordVO = null;
        // Only type code 60 is handled; any other code leaves the result null, and convertToVO
        // then adds that null to its list.
        switch (medicalRecord.getMeasurementType()) {
            case 60:
                TMRecordVO tmRecordVO = new TMRecordVO();
                tmRecordVO.setMedicalRecordId(medicalRecord.getId());
                // The stored measure time is read as epoch milliseconds, and value1 becomes the
                // temperature.
                tmRecordVO.setMeasureDate(new Date(medicalRecord.getMeasureDateTime()));
                tmRecordVO.setRecStatus(medicalRecord.getRecStatus());
                tmRecordVO.setDataSysId(medicalRecord.getDataSysId());
                tmRecordVO.setTemperature(medicalRecord.getValue1());
                medicalRecordVO = tmRecordVO;
                break;
        }
        return medicalRecordVO;
    }

    /**
     * Keeps the DAO's order and size, with one entry per record, including nulls for types other
     * than 60.
     */
    private List<MedicalRecordVO> convertToVO(List<MedicalRecord> medicalRecords) {
        List<MedicalRecordVO> medicalRecordVOs = new ArrayList<MedicalRecordVO>();
        for (MedicalRecord medicalRecord : medicalRecords) {
            medicalRecordVOs.add(convertToMedicalRecordVO(medicalRecord));
        }
        return medicalRecordVOs;
    }
}
