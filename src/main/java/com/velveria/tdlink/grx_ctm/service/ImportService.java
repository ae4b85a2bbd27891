/*
 * Stores readings from a meter in the local database and keeps the meter profile table in step
 * with it. A caller looks up or inserts a MeterProfile by device MAC, then passes it to
 * importMedicalRecords. That method converts each record, assigns it to a measuring session and
 * inserts it as its own row. The session start and end live in a two-element date list that the
 * caller owns, so successive imports continue the same session.
 */
package com.velveria.tdlink.grx_ctm.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.TemperatureRecord;
import com.velveria.tdlink.grx_ctm.constant.TDLinkEnum;
import com.velveria.tdlink.grx_ctm.dao.MedicalRecordDao;
import com.velveria.tdlink.grx_ctm.dao.MeterProfileDao;
import com.velveria.tdlink.grx_ctm.model.MedicalRecord;
import com.velveria.tdlink.grx_ctm.model.MeterProfile;
import com.velveria.tdlink.grx_ctm.util.DateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ImportService {

	//variable declare
	private Context mContext;

	private MeterProfileDao mMeterProfileDao;
	private MedicalRecordDao mMedicalRecordDao;

	public ImportService(SQLiteDatabase sqLiteDatabase, boolean isDemo, Context context){
		this.mMeterProfileDao = new MeterProfileDao(sqLiteDatabase, isDemo);
		this.mMedicalRecordDao = new MedicalRecordDao(sqLiteDatabase);
		this.mContext = context;
	}
	
	/**
	 * Returns null for a null or empty MAC without querying the DAO.
	 */
	public MeterProfile findImportMeterProfile(String deviceMac){
		MeterProfile meterProfile = null;
		if(!TextUtils.isEmpty(deviceMac))
			meterProfile = this.mMeterProfileDao.findMeterProfileByDeviceMac(deviceMac);
		return meterProfile;
	}
	
	public int findMeterProfileCount(String deviceMac){
		return this.mMeterProfileDao.findMeterProfileCountByDeviceMac(deviceMac);
	}
	
	/**
	 * listDate must hold at least two entries: index 0 is the current session start and index 1
	 * its last measure time, and a null start means no session is open. Records are walked from
	 * the last index to the first. The list is written back at the end so the next call carries on
	 * the session, and an empty record list leaves it unchanged.
	 */
	public TDLinkEnum.ImportStatus importMedicalRecords(List<AbstractRecord> recordList, MeterProfile meterProfile, boolean isDemo, List<Date> listDate) {
		TDLinkEnum.ImportStatus importStatus = TDLinkEnum.ImportStatus.NoNeedImport;
		
		Date currentStartDateTime = listDate.get(0);
		Date currentEndDateTime = listDate.get(1);
		
		for(int idx = recordList.size()-1; idx >= 0; idx--) {
			AbstractRecord taiDecrectAbstractRecord = recordList.get(idx);
			if(taiDecrectAbstractRecord != null ) {
				MedicalRecord medicalRecord = convertToMedicalRecord(meterProfile, taiDecrectAbstractRecord);
				Calendar calNew = Calendar.getInstance();
				calNew.setTimeInMillis(medicalRecord.getMeasureDateTime());
				// With no open session, the first record starts one at its own time.
				if(currentStartDateTime == null) {
					currentStartDateTime = calNew.getTime();
					currentEndDateTime = calNew.getTime();
				}else {
					int hour_temp = (int) DateUtils.calculateDifferenceHours(currentStartDateTime, calNew.getTime());
					Calendar calTimeSub_oldRecord = Calendar.getInstance();
					Calendar calTimeSub_newRecord = Calendar.getInstance();
					calTimeSub_oldRecord.setTimeInMillis(currentEndDateTime.getTime());
					calTimeSub_newRecord.setTimeInMillis(calNew.getTimeInMillis());
					// The old end's seconds become 0 and the new record's become 1, so 10:05:59
					// and 10:35:00 are compared as 10:05:00 and 10:35:01.
					calTimeSub_oldRecord.set(Calendar.SECOND, 0);
					calTimeSub_newRecord.set(Calendar.SECOND, 1);
					int minute_temp = (int) Math.abs(DateUtils.calculateDefferenceInMinutes(calTimeSub_oldRecord.getTimeInMillis(), calTimeSub_newRecord.getTimeInMillis()));
					// A record opens a new session when it is 12 or more hours after the session
					// start or 30 or more minutes after the previous record; otherwise it joins
					// the current session.
					if(hour_temp >= 12 || minute_temp >= 30){
						currentStartDateTime = calNew.getTime();
					}
				}
				// Every record becomes the latest end time, whether or not it opened a session.
				currentEndDateTime = calNew.getTime();
				medicalRecord.setIsDemo(isDemo? 1 : 0);
				medicalRecord.setStartDateTime(currentStartDateTime.getTime());
				this.mMedicalRecordDao.insertMedicalRecord(medicalRecord);
			}
		}
		
		listDate.set(0, currentStartDateTime);
		listDate.set(1, currentEndDateTime);
		importStatus = TDLinkEnum.ImportStatus.ImportSuccess;
		
		return importStatus;
	}
	
	/**
	 * Inserts only when no profile with this MAC exists, so repeated calls add no duplicates; the
	 * device name is stored as the device type.
	 */
	public void insertMeterProfile(String deviceMac, String deviceName, String deviceId){
		int sameMeterProfileCount = this.mMeterProfileDao.findMeterProfileCountByDeviceMac(deviceMac);
		if(sameMeterProfileCount == 0){
			MeterProfile meterProfile = new MeterProfile();
			meterProfile.setDeviceType(deviceName);
			meterProfile.setDeviceId(deviceId);
			meterProfile.setDeviceMac(deviceMac);
			this.mMeterProfileDao.insertMeterProfile(meterProfile);
		}
	}

	public void updateMeterProfile(MeterProfile meterProfile){
		// Skips the write when there is no profile or no last-import value.
		if(meterProfile != null && meterProfile.getLastImport() != null)
			this.mMeterProfileDao.updateMeterProfile(meterProfile);
	}

	/**
	 * meterProfile must be non-null because its id is read first. Only a TemperatureRecord gets a
	 * measure time, the Ear type and a value; other record types keep what a new MedicalRecord
	 * holds.
	 */
	private MedicalRecord convertToMedicalRecord(MeterProfile meterProfile, AbstractRecord taiDecrectAbstractRecord){
		MedicalRecord medicalRecord = new MedicalRecord();
		medicalRecord.setMeterProfileId(meterProfile.getId());
		medicalRecord.setRawData(taiDecrectAbstractRecord.trimVelveriaBusHeaderAndTailFromrawRxCmdListAndConvertToStringFor1035());
		medicalRecord.setRecStatus(0);
		
		if (taiDecrectAbstractRecord instanceof TemperatureRecord) {
			medicalRecord.setMeasureDateTime(((TemperatureRecord) taiDecrectAbstractRecord).getMeasureTime().getTime());
			medicalRecord.setMeasurementType(PCLinkLibraryEnum.MeasurementType.Ear.getValue());
			medicalRecord.setValue1(((TemperatureRecord) taiDecrectAbstractRecord).getObjectTemperatureValue());
		}
		return medicalRecord;
	}
}
