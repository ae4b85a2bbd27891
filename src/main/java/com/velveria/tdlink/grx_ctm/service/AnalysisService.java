/*
 * Reads stored measurement records and notes through two DAOs that share one SQLite database,
 * turns them into view objects, and computes summary statistics for glucose and blood pressure.
 * Each finder widens its date arguments to whole-day string bounds, queries a DAO by measurement
 * type, and copies the record's numbered value columns into the matching VO fields. The two
 * statistics methods first call the glucose or pressure finder, then classify each reading against
 * low and high targets read from shared preferences, and average the sums. Callers normally obtain
 * the single shared instance through newInstance.
 */
package com.velveria.tdlink.grx_ctm.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.BloodGlucoseType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.MeasurementType;
import com.velveria.tdlink.grx_ctm.constant.PreferenceDefaultValue;
import com.velveria.tdlink.grx_ctm.constant.TDLinkEnum;
import com.velveria.tdlink.grx_ctm.constant.TDLinkEnum.SlotType;
import com.velveria.tdlink.grx_ctm.dao.MedicalRecordDao;
import com.velveria.tdlink.grx_ctm.dao.MedicalRecordNoteDao;
import com.velveria.tdlink.grx_ctm.model.MedicalRecord;
import com.velveria.tdlink.grx_ctm.model.MedicalRecordNote;
import com.velveria.tdlink.grx_ctm.util.DateUtils;
import com.velveria.tdlink.grx_ctm.util.MedicalRecordUtils;
import com.velveria.tdlink.grx_ctm.util.SharePreferencesUtils;
import com.velveria.tdlink.grx_ctm.vo.BGRecordVO;
import com.velveria.tdlink.grx_ctm.vo.BGStatisticsChartVO;
import com.velveria.tdlink.grx_ctm.vo.BPRecordVO;
import com.velveria.tdlink.grx_ctm.vo.BPStatisticsChartVO;
import com.velveria.tdlink.grx_ctm.vo.MedicalRecordNoteVO;
import com.velveria.tdlink.grx_ctm.vo.MedicalRecordVO;
import com.velveria.tdlink.grx_ctm.vo.TMRecordVO;
import com.velveria.tdlink.grx_ctm.vo.WeightRecordVO;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class AnalysisService {
	// A Singleton
	private static AnalysisService sAnalysisService = null;

	/**
	 * The first call builds the shared instance from its database handle, and every later call
	 * returns that same instance and ignores its arguments. Synchronizing the method keeps two
	 * threads that call it at the same time from each creating an instance.
	 */
	public static synchronized AnalysisService newInstance(SQLiteDatabase db, boolean isDemo) {
		if (sAnalysisService == null) {
			sAnalysisService = new AnalysisService(db, isDemo);
		}
		return sAnalysisService;
	}

	// Dao
	private MedicalRecordDao mMedicalRecordDao;
	private MedicalRecordNoteDao mMedicalRecordNoteDao;

	/**
	 * Both DAOs wrap the same database handle, so record queries and note queries read from one
	 * store.
	 */
	public AnalysisService(SQLiteDatabase db, boolean isDemo) {
		mMedicalRecordDao = new MedicalRecordDao(db);
		mMedicalRecordNoteDao = new MedicalRecordNoteDao(db);
	}

	/**
	 * A null date becomes an empty-string bound for the DAO. A non-null date is widened to the
	 * beginning or end of its day, so passing one date as both start and end returns every glucose
	 * reading taken on that day.
	 */
	public List<BGRecordVO> findGlucoseMedicalRecords(Date startDateTime, Date endDateTime, boolean isDemo) {
		String measureDateMin = (startDateTime == null ? "" : DateUtils.getDayBeginToStringObj(startDateTime));
		String measureDateMax = (endDateTime == null ? "" : DateUtils.getDayEndToStringObj(endDateTime));
		String type = String.valueOf(MeasurementType.BG.getValue());
		List<MedicalRecord> medicalRecords = mMedicalRecordDao.findMedicalRecordByMTypeAndStartDateAndEndDate(type,
				measureDateMin, measureDateMax, isDemo);
		List<BGRecordVO> bgRecordVOs = new ArrayList<BGRecordVO>();
		for (MedicalRecord medicalRecord : medicalRecords) {
			BGRecordVO bgRecordVO = new BGRecordVO();
			bgRecordVO.setMedicalRecordId(medicalRecord.getId());
			bgRecordVO.setMeasureDate(new Date(medicalRecord.getMeasureDateTime()));
			bgRecordVO.setGlucose(medicalRecord.getValue1());
			// The slot code is stored as a double in value4 and is cast to int before
			// MedicalRecordUtils maps it to a glucose type.
			bgRecordVO.setSlot(MedicalRecordUtils.getBloodGlucoseType((int) medicalRecord.getValue4()));
			bgRecordVOs.add(bgRecordVO);
		}
		return bgRecordVOs;
	}
	
	/**
	 * Uses the same whole-day bounds as the glucose finder. value1, value2 and value3 hold
	 * systolic, diastolic and pulse, in that order.
	 */
	public List<BPRecordVO> findPressureRecords(Date startDateTime, Date endDateTime, boolean isDemo) {
		String measureDateMin = (startDateTime == null ? "" : DateUtils.getDayBeginToStringObj(startDateTime));
		String measureDateMax = (endDateTime == null ? "" : DateUtils.getDayEndToStringObj(endDateTime));
		String type = String.valueOf(MeasurementType.BP.getValue());
		List<MedicalRecord> medicalRecords = mMedicalRecordDao.findMedicalRecordByMTypeAndStartDateAndEndDate(type,
				measureDateMin, measureDateMax, isDemo);
		List<BPRecordVO> bpRecordVOs = new ArrayList<BPRecordVO>();
		for (MedicalRecord medicalRecord : medicalRecords) {
			BPRecordVO bpRecordVO = new BPRecordVO();
			bpRecordVO.setMedicalRecordId(medicalRecord.getId());
			bpRecordVO.setMeasureDate(new Date(medicalRecord.getMeasureDateTime()));
			bpRecordVO.setSystolic(medicalRecord.getValue1());
			bpRecordVO.setDiastolic(medicalRecord.getValue2());
			bpRecordVO.setPulse(medicalRecord.getValue3());
			bpRecordVOs.add(bpRecordVO);
		}
		return bpRecordVOs;
	}
	
	/**
	 * Temperature readings are queried under the Ear measurement type. Both the measurement time
	 * and the start time are copied, each built from the record's epoch milliseconds.
	 */
	public List<TMRecordVO> findTemperatureRecords(Date startDateTime, Date endDateTime, boolean isDemo) {
		String measureDateMin = (startDateTime == null ? "" : DateUtils.getDayBeginToStringObj(startDateTime));
		String measureDateMax = (endDateTime == null ? "" : DateUtils.getDayEndToStringObj(endDateTime));
		String type = String.valueOf(MeasurementType.Ear.getValue());
		List<MedicalRecord> medicalRecords = mMedicalRecordDao.findMedicalRecordByMTypeAndStartDateAndEndDate(type,
				measureDateMin, measureDateMax, isDemo);
		List<TMRecordVO> tmRecordVOs = new ArrayList<TMRecordVO>();
		for (MedicalRecord medicalRecord : medicalRecords) {
			TMRecordVO tmRecordVO = new TMRecordVO();
			tmRecordVO.setMedicalRecordId(medicalRecord.getId());
			tmRecordVO.setMeasureDate(new Date(medicalRecord.getMeasureDateTime()));
			tmRecordVO.setStartDate(new Date(medicalRecord.getStartDateTime()));
			tmRecordVO.setTemperature(medicalRecord.getValue1());
			tmRecordVOs.add(tmRecordVO);
		}
		return tmRecordVOs;
	}
	
	/**
	 * Applies the same day-widened bounds, but queries the note DAO by time alone, with no
	 * measurement type. Every note is given the Other category whatever its content.
	 */
	public List<MedicalRecordNoteVO> findNotes(Date startDateTime, Date endDateTime, boolean isDemo) {
		String measureDateTimeMin = (startDateTime == null ? "" : DateUtils.getDayBeginToStringObj(startDateTime));
		String measureDateTimeMax = (endDateTime == null ? "" : DateUtils.getDayEndToStringObj(endDateTime));
		List<MedicalRecordNote> medicalRecordNotes = mMedicalRecordNoteDao.findMedicalRecordNoteByTime(measureDateTimeMin,
				measureDateTimeMax, isDemo);
		List<MedicalRecordNoteVO> medicalRecordNoteVOs = new ArrayList<MedicalRecordNoteVO>();
		for (MedicalRecordNote medicalRecordNote : medicalRecordNotes) {
			MedicalRecordNoteVO medicalRecordNoteVO = new MedicalRecordNoteVO();
			medicalRecordNoteVO.setMedicalRecordNoteId(medicalRecordNote.getId());
			medicalRecordNoteVO.setMeasureDateTime(medicalRecordNote.getMeasureDateTime());
			medicalRecordNoteVO.setContent(medicalRecordNote.getContent());
			medicalRecordNoteVO.setNoteCategory(TDLinkEnum.NoteCategory.Other);
			medicalRecordNoteVOs.add(medicalRecordNoteVO);
		}
		return medicalRecordNoteVOs;
	}
	
	public List<WeightRecordVO> findWeightRecords(Date startDateTime, Date endDateTime, boolean isDemo) {
		String measureDateMin = (startDateTime == null ? "" : DateUtils.getDayBeginToStringObj(startDateTime));
		String measureDateMax = (endDateTime == null ? "" : DateUtils.getDayEndToStringObj(endDateTime));
		String type = String.valueOf(MeasurementType.BodyWeight.getValue());
		// This DAO variant is ordered by date, unlike the other finders. Of the record's values,
		// only value1 (weight) and value3 (BMI) are read.
		List<MedicalRecord> medicalRecords = mMedicalRecordDao.findMedicalRecordByMTypeAndStartDateAndEndDateOrderByDate(type,
				measureDateMin, measureDateMax, isDemo);
		List<WeightRecordVO> weightRecordVOs = new ArrayList<WeightRecordVO>();
		for (MedicalRecord medicalRecord : medicalRecords) {
			WeightRecordVO weightRecordVO = new WeightRecordVO();
			weightRecordVO.setMedicalRecordId(medicalRecord.getId());
			weightRecordVO.setMeasureDate(new Date(medicalRecord.getMeasureDateTime()));
			weightRecordVO.setWeight(medicalRecord.getValue1());
			weightRecordVO.setBMI(medicalRecord.getValue3());
			weightRecordVOs.add(weightRecordVO);
		}
		
		return weightRecordVOs;
	}
	
	/**
	 * Returns null when the range holds no glucose readings at all. When readings exist but every
	 * one is filtered out, it still returns a four-entry map whose counts and averages are zero.
	 */
	public HashMap<SlotType, BGStatisticsChartVO> findBGStatisticsChartInformation(Date startDateTime, Date endDateTime, Context context, boolean isDemo) {
		List<BGRecordVO> bgRecordVOs = findGlucoseMedicalRecords(startDateTime, endDateTime, isDemo);
		if (bgRecordVOs.size() != 0) {
			// The six targets are read again from shared preferences on every call, falling back
			// to PreferenceDefaultValue, and are truncated to int before comparison.
			int acTargetLow = (int) SharePreferencesUtils.getValueFromSharedPreferences(context, "AC_TARGET_LOW", PreferenceDefaultValue.AC_TARGET_LOW);
			int acTargetHigh = (int) SharePreferencesUtils.getValueFromSharedPreferences(context, "AC_TARGET_HIGH", PreferenceDefaultValue.AC_TARGET_HIGH);
			int pcTargetLow = (int) SharePreferencesUtils.getValueFromSharedPreferences(context, "PC_TARGET_LOW", PreferenceDefaultValue.PC_TARGET_LOW);
			int pcTargetHigh = (int) SharePreferencesUtils.getValueFromSharedPreferences(context, "PC_TARGET_HIGH", PreferenceDefaultValue.PC_TARGET_HIGH);
			int genTargetLow = (int) SharePreferencesUtils.getValueFromSharedPreferences(context, "GEN_TARGET_LOW", PreferenceDefaultValue.GEN_TARGET_LOW);
			int genTargetHigh = (int) SharePreferencesUtils.getValueFromSharedPreferences(context, "GEN_TARGET_HIGH", PreferenceDefaultValue.GEN_TARGET_HIGH);
			
			BGStatisticsChartVO totalBGBgStatisticsChartVO = new BGStatisticsChartVO();
			BGStatisticsChartVO genBGBgStatisticsChartVO = new BGStatisticsChartVO();
			BGStatisticsChartVO acBGBgStatisticsChartVO = new BGStatisticsChartVO();
			BGStatisticsChartVO pcBGBgStatisticsChartVO = new BGStatisticsChartVO();
			
			double totalACTotalValue = 0;
			double totalPCTotalValue = 0;
			double totalGenTotalValue = 0;
			double totalValue = 0;
			for (BGRecordVO bgRecordVO : bgRecordVOs) {
				// A reading below 20 or above 600 is skipped before the slot switch, so it reaches
				// no bucket, no count, no sum and no average.
				if (bgRecordVO.getGlucose() < 20 || bgRecordVO.getGlucose() > 600)
					continue;
				// Only AC, General and PC readings are summed, counted and bucketed. Any other slot
				// lands in no bucket, no count and no sum.
				switch (bgRecordVO.getSlot()) {
				case AC:
					totalACTotalValue += bgRecordVO.getGlucose();
					defineTargetRange(acTargetLow, acTargetHigh, bgRecordVO.getGlucose(), acBGBgStatisticsChartVO);
					break;
				case General:
					totalGenTotalValue += bgRecordVO.getGlucose();
					defineTargetRange(genTargetLow, genTargetHigh, bgRecordVO.getGlucose(), genBGBgStatisticsChartVO);
					break;
				case PC:
					totalPCTotalValue += bgRecordVO.getGlucose();
					defineTargetRange(pcTargetLow, pcTargetHigh, bgRecordVO.getGlucose(), pcBGBgStatisticsChartVO);
					break;
				default:
					continue;
				}
				// Only the three break paths reach this line, so totalValue always equals the sum
				// of the three slot totals.
				totalValue += bgRecordVO.getGlucose();
			}
			
			// The overall counts are summed from the three slot buckets instead of being counted
			// inside the loop, so the All entry always agrees with AC + PC + General.
			int totalCount = (int) (acBGBgStatisticsChartVO.getTotalCount() + pcBGBgStatisticsChartVO.getTotalCount() + genBGBgStatisticsChartVO.getTotalCount());
			int lowCount = (int) (acBGBgStatisticsChartVO.getLowCount() + pcBGBgStatisticsChartVO.getLowCount() + genBGBgStatisticsChartVO.getLowCount());
			int normalCount = (int) (acBGBgStatisticsChartVO.getNormalCount() + pcBGBgStatisticsChartVO.getNormalCount() + genBGBgStatisticsChartVO.getNormalCount());
			int highCount = (int) (acBGBgStatisticsChartVO.getHighCount() + pcBGBgStatisticsChartVO.getHighCount() + genBGBgStatisticsChartVO.getHighCount());
			
			totalBGBgStatisticsChartVO.setTotalCount(totalCount);
			totalBGBgStatisticsChartVO.setLowCount(lowCount);
			totalBGBgStatisticsChartVO.setNormalCount(normalCount);
			totalBGBgStatisticsChartVO.setHighCount(highCount);
			
			// Avg
			acBGBgStatisticsChartVO.setAvg(acBGBgStatisticsChartVO.getTotalCount() > 0 ? calAvg(totalACTotalValue, acBGBgStatisticsChartVO.getTotalCount(), 1) : 0);
			pcBGBgStatisticsChartVO.setAvg(pcBGBgStatisticsChartVO.getTotalCount() > 0 ? calAvg(totalPCTotalValue, pcBGBgStatisticsChartVO.getTotalCount(), 1) : 0);
			genBGBgStatisticsChartVO.setAvg(genBGBgStatisticsChartVO.getTotalCount() > 0 ? calAvg(totalGenTotalValue, genBGBgStatisticsChartVO.getTotalCount(), 1) : 0);
			// Example: one AC reading of 100 and one PC reading of 151 give totalValue 251 and
			// totalCount 2, so the overall average is 125.5.
			totalBGBgStatisticsChartVO.setAvg(totalCount > 0 ? calAvg(totalValue, totalCount, 1) : 0);
			
			HashMap<SlotType, BGStatisticsChartVO> statisticsMap = new HashMap<SlotType, BGStatisticsChartVO>();
			statisticsMap.put(TDLinkEnum.SlotType.AC, acBGBgStatisticsChartVO);
			statisticsMap.put(TDLinkEnum.SlotType.PC, pcBGBgStatisticsChartVO);
			// The General bucket is stored under the Gen key, and the combined figures are stored
			// under All.
			statisticsMap.put(TDLinkEnum.SlotType.Gen, genBGBgStatisticsChartVO);
			statisticsMap.put(TDLinkEnum.SlotType.All, totalBGBgStatisticsChartVO);
			return statisticsMap;
		}
		return null;
	}
	
	/**
	 * Unlike glucose, no plausibility range is applied here: every reading in range is classified
	 * and added to the sums. Returns null only when the range holds no readings.
	 */
	public BPStatisticsChartVO findBPStatisticsChartInformation(Date startDateTime, Date endDateTime, Context context, boolean isDemo) {
		List<BPRecordVO> bpRecordVOs = findPressureRecords(startDateTime, endDateTime, isDemo);
		if (bpRecordVOs.size() != 0) {
			int sysTargetLow = (int) SharePreferencesUtils.getValueFromSharedPreferences(context, "SYS_TARGET_LOW", PreferenceDefaultValue.SYS_TARGET_LOW);
			int sysTargetHigh = (int) SharePreferencesUtils.getValueFromSharedPreferences(context, "SYS_TARGET_HIGH", PreferenceDefaultValue.SYS_TARGET_HIGH);
			int diaTargetLow = (int) SharePreferencesUtils.getValueFromSharedPreferences(context, "DIA_TARGET_LOW", PreferenceDefaultValue.DIA_TARGET_LOW);
			int diaTargetHigh = (int) SharePreferencesUtils.getValueFromSharedPreferences(context, "DIA_TARGET_HIGH", PreferenceDefaultValue.DIA_TARGET_HIGH);
			
			BPStatisticsChartVO bpStatisticsChartVO = new BPStatisticsChartVO();
			
			double allSysTotalValue = 0;
			double allDiaTotalValue = 0;
			double allPulseTotalValue = 0;
			for (BPRecordVO bpRecordVO : bpRecordVOs) {
				// The overload that takes both systolic and diastolic values classifies each
				// reading once as low, normal or high, and raises the total count by one.
				defineTargetRange(sysTargetLow, sysTargetHigh, bpRecordVO.getSystolic(), diaTargetLow, diaTargetHigh, bpRecordVO.getDiastolic(), bpStatisticsChartVO);
				allSysTotalValue += bpRecordVO.getSystolic();
				allDiaTotalValue += bpRecordVO.getDiastolic();
				allPulseTotalValue += bpRecordVO.getPulse();
			}
			
			// Blood pressure averages are rounded to whole numbers (digit 0). The count guard
			// returns 0 when no readings were classified.
			bpStatisticsChartVO.setAvgSystolic(bpStatisticsChartVO.getTotalCount() > 0 ? calAvg(allSysTotalValue, bpStatisticsChartVO.getTotalCount(), 0) : 0);
			bpStatisticsChartVO.setAvgDiastolic(bpStatisticsChartVO.getTotalCount() > 0 ? calAvg(allDiaTotalValue, bpStatisticsChartVO.getTotalCount(), 0) : 0);
			bpStatisticsChartVO.setAvgPulse(bpStatisticsChartVO.getTotalCount() > 0 ? calAvg(allPulseTotalValue, bpStatisticsChartVO.getTotalCount(), 0) : 0);
			
			return bpStatisticsChartVO;
		}
		return null;
	}
	
	/**
	 * Divides num1 by num2. When digit is above 0, it scales the quotient by digit * 10, rounds,
	 * and divides back. Example with digit 1: 123.456 scales to 1234.56, rounds to 1235, and
	 * divides back to 123.5. When digit is 0 or less, it rounds to the nearest whole number.
	 * Math.round returns a long, which widens back to double.
	 */
	private double calAvg(double num1, double num2, int digit) {
		double rtnValue = num1 / num2;
		if (digit > 0) {
			rtnValue = Math.round(rtnValue * (digit * 10));
			rtnValue = rtnValue / (digit * 10);
		} else
			rtnValue = Math.round(rtnValue);
		
		return rtnValue;
	}
	
	/**
	 * Both bounds count as normal. Example with targets 70 and 130: 69 is low, 70 and 130 are
	 * normal, and 131 is high. Every call raises the bucket's total count by one, whatever the
	 * outcome.
	 */
	private void defineTargetRange(double targetLow, double targetHigh, double value, BGStatisticsChartVO bgStatisticsChartVO) {
		if (value < targetLow) {
			bgStatisticsChartVO.setLowCount(bgStatisticsChartVO.getLowCount() + 1);
			
			
		} else if (value > targetHigh) {
			bgStatisticsChartVO.setHighCount(bgStatisticsChartVO.getHighCount() + 1);
		} else {
			bgStatisticsChartVO.setNormalCount(bgStatisticsChartVO.getNormalCount() + 1);
		}
		bgStatisticsChartVO.setTotalCount(bgStatisticsChartVO.getTotalCount() + 1);
	}
	
	/**
	 * A reading is low only when systolic and diastolic are both below their low targets. It is
	 * high when either value is at or above its high target, so reaching the high bound is enough.
	 * Example with a diastolic high of 85: 110/85 is high. 80/70 with a diastolic low of 60 is
	 * normal, because only systolic is low.
	 */
	private void defineTargetRange(double sysTargetLow, double sysTargetHigh, double sysValue, 
 double diaTargetLow, double diaTargetHigh, double diaValue, BPStatisticsChartVO bpStatisticsChartVO) {
		if (sysValue < sysTargetLow && diaValue < diaTargetLow) {
			bpStatisticsChartVO.setLowCount(bpStatisticsChartVO.getLowCount() + 1);
		} else if (sysValue >= sysTargetHigh || diaValue >= diaTargetHigh) {
			bpStatisticsChartVO.setHighCount(bpStatisticsChartVO.getHighCount() + 1);
		} else {
			bpStatisticsChartVO.setNormalCount(bpStatisticsChartVO.getNormalCount() + 1);
		}
		bpStatisticsChartVO.setTotalCount(bpStatisticsChartVO.getTotalCount() + 1);
	}
	
	/**
	 * A null type is passed to the DAO as a null string instead of a type code. The records are
	 * converted by convertToVO, so an entry is null for any type other than temperature.
	 */
	public List<MedicalRecordVO> findLastestMedicalRecordByMeasureType(MeasurementType type, boolean isDemo) {
		String s = (type == null ? null : String.valueOf(type.getValue()));
		List<MedicalRecord> medicalRecords = mMedicalRecordDao.findLastestMedicalRecordByMeasureType(s, isDemo);
		return this.convertToVO(medicalRecords);
	}
	
	/**
	 * The bounds are the start and end of the current day taken from the device clock. The raw
	 * MedicalRecord list is returned without any VO conversion.
	 */
	public List<MedicalRecord> findTodayMedicalRecordByMeasureType(MeasurementType type, boolean isDemo) {
		String s = (type == null ? null : String.valueOf(type.getValue()));
		Calendar cal = Calendar.getInstance();

		return mMedicalRecordDao.findMedicalRecordByMeasureType(s, 
 DateUtils.getDayBeginToStringObj(cal.getTime()), DateUtils.getDayEndToStringObj(cal.getTime()), isDemo);
	}
	
	/**
	 * Returns one entry per stored record of the type, in DAO order, and each entry is null unless
	 * the record is a temperature record.
	 */
	public List<MedicalRecordVO> findMedicalRecordByMeasureType(MeasurementType type, boolean isDemo) {
		String s = (type == null ? null : String.valueOf(type.getValue()));
		List<MedicalRecord> medicalRecords = mMedicalRecordDao.findMedicalRecordByMeasureType(s, isDemo);
		return this.convertToVO(medicalRecords);
	}
	
	/**
	 * The id is passed to the DAO as a string. The result is null unless the record is a
	 * temperature record.
	 */
	public MedicalRecordVO findMedicalRecordByMedicalRecordId(int id, boolean isDemo) {
		MedicalRecord medicalRecord = mMedicalRecordDao.findMedicalRecordByMedicalRecordId(String.valueOf(id), isDemo);
		return convertToMedicalRecordVO(medicalRecord);
	}
	
	public int findMedicalRecordCount(boolean isDemo) {
		// Null type and null date bounds are passed to the shared count query, so the count covers
		// every stored record for the given isDemo flag.
		return mMedicalRecordDao.findMedicalRecordCountByMTypeAndStartDateAndEndDate(null, null, null, isDemo);
	}
	
	public int findMedicalRecordCountByMeasureType(MeasurementType type, boolean isDemo) {
		String s = (type == null ? null : String.valueOf(type.getValue()));
		return mMedicalRecordDao.findMedicalRecordCountByMTypeAndStartDateAndEndDate(s, null, null, isDemo);
	}
	
	/**
	 * Maps 0 to General, 1 to AC, 2 to PC and 3 to QC. Any other value keeps the General default.
	 */
	private BloodGlucoseType convertBGSlot(int slotValue) {
		BloodGlucoseType slot = BloodGlucoseType.General;
		switch (slotValue) {
		case 0:
			slot = BloodGlucoseType.General;
			break;
		case 1:
			slot = BloodGlucoseType.AC;
			break;
		case 2:
			slot = BloodGlucoseType.PC;
			break;
		case 3:
			slot = BloodGlucoseType.QC;
			break;
		}
		return slot;
	}
	
	/**
	 * The output keeps the input's order and size, because each record adds exactly one entry,
	 * which may be null.
	 */
	private List<MedicalRecordVO> convertToVO(List<MedicalRecord> medicalRecords) {
		List<MedicalRecordVO> medicalRecordVOs = new ArrayList<MedicalRecordVO>();
		for (MedicalRecord medicalRecord : medicalRecords) {
			 medicalRecordVOs.add(convertToMedicalRecordVO(medicalRecord));
		}
		return medicalRecordVOs;
	}
	
	/**
	 * Only measurement type 60 builds a VO. Any other type leaves medicalRecordVO at its initial
	 * null, which is what the method returns.
	 */
	private MedicalRecordVO convertToMedicalRecordVO(MedicalRecord medicalRecord) {
		MedicalRecordVO medicalRecordVO = null;
		switch (medicalRecord.getMeasurementType()) {
		case 60:
			// temperature record
			medicalRecordVO = new TMRecordVO();
			medicalRecordVO.setMedicalRecordId(medicalRecord.getId());
			medicalRecordVO.setMeasureDate(new Date(medicalRecord.getMeasureDateTime()));
			medicalRecordVO.setStartDate(new Date(medicalRecord.getStartDateTime()));
			medicalRecordVO.setRecStatus(medicalRecord.getRecStatus());
			medicalRecordVO.setDataSysId(medicalRecord.getDataSysId());
			((TMRecordVO) medicalRecordVO).setTemperature(medicalRecord.getValue1());
			break;
		}
		return medicalRecordVO;
	}
}
