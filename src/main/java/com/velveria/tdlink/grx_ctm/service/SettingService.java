/*
 * Manages app settings, demo readings and bulk deletes over one SQLite database through five DAOs.
 * Settings move between a map of preference-style values and Setting rows. A value-type code picks
 * the column: 0 int (booleans stored as 1/0), 1 string, 2 float, 3 bytes. Demo readings are built
 * from the preference target range and inserted in one batch, and demo rows are later removed by
 * the demo flag. The tele-health site list is read from the database and filtered by site name and
 * device locale.
 */
package com.velveria.tdlink.grx_ctm.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.tdlink.grx_ctm.constant.DbConst;
import com.velveria.tdlink.grx_ctm.constant.PreferenceDefaultValue;
import com.velveria.tdlink.grx_ctm.dao.MedicalRecordDao;
import com.velveria.tdlink.grx_ctm.dao.MedicalRecordNoteDao;
import com.velveria.tdlink.grx_ctm.dao.MeterProfileDao;
import com.velveria.tdlink.grx_ctm.dao.SettingDao;
import com.velveria.tdlink.grx_ctm.dao.TeleHealthSystemURLDao;
import com.velveria.tdlink.grx_ctm.model.MedicalRecord;
import com.velveria.tdlink.grx_ctm.model.Setting;
import com.velveria.tdlink.grx_ctm.model.TeleHealthSystemUrl;
import com.velveria.tdlink.grx_ctm.util.DateUtils;
import com.velveria.tdlink.grx_ctm.util.SharePreferencesUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class SettingService {

	private SettingDao mSettingDao;
	private TeleHealthSystemURLDao mTeleHealthSystemURLDao;
	private MedicalRecordDao mMedicalRecordDao;
	private MedicalRecordNoteDao mMedicalRecordNoteDao;
	private MeterProfileDao mMeterProfileDao;

	private static SettingService sSettingService = null;
	private Context mContext;

	public SettingService(SQLiteDatabase sqLiteDatabase, boolean isDemo){
		this.mSettingDao = new SettingDao(sqLiteDatabase);
		this.mTeleHealthSystemURLDao = new TeleHealthSystemURLDao(sqLiteDatabase);
		this.mMedicalRecordDao = new MedicalRecordDao(sqLiteDatabase);
		this.mMedicalRecordNoteDao = new MedicalRecordNoteDao(sqLiteDatabase);
		this.mMeterProfileDao = new MeterProfileDao(sqLiteDatabase, isDemo);
	}

	/**
	 * Only the first call builds the instance; later calls return it and ignore their database and
	 * demo arguments.
	 */
	public static synchronized SettingService newInstance(SQLiteDatabase sqLiteDatabase, boolean isDemo){
		if(sSettingService == null){
			sSettingService = new SettingService(sqLiteDatabase, isDemo);
		}
		return sSettingService;
	}

	/**
	 * Builds five sessions placed 150, 90, 60, 5 and 0 days back. Each session starts at 01:00:00
	 * and holds one reading per following minute. Session lengths cycle through 8, 4 and 1 hours,
	 * giving 480, 240, 60, 480 and 240 readings, all inserted with one DAO call at the end.
	 */
	public void createDemoData(Context context){
		this.mContext = context;

		float alert_min = Float.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(this.mContext, "TM_TARGET_LOW", PreferenceDefaultValue.TM_TARGET_LOW).toString());
		float alert_max = Float.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(this.mContext, "TM_TARGET_HIGH", PreferenceDefaultValue.TM_TARGET_HIGH).toString());

		List<Integer> deltaY = new ArrayList<Integer>();
		deltaY.add(150);deltaY.add(90);deltaY.add(60);deltaY.add(5);deltaY.add(0);
		List<Integer> deltaHour = new ArrayList<Integer>();
		deltaHour.add(8);deltaHour.add(4);deltaHour.add(1);

		// Readings start at the middle of the target range and move by a tenth of its width each
		// minute; with low 36 and high 38 they start at 37 and step by 0.2. The value and the step
		// carry over between sessions, so each session continues the previous wave.
		float tempVal = alert_min +((alert_max - alert_min)/2);
		float uprisingTemp = tempVal;
		float range = (alert_max - alert_min)/10;

		float increaseTemp=range;

		List<MedicalRecord> medicalList = new ArrayList<MedicalRecord>();
		for(int idx=0, didx=0; idx<deltaY.size(); idx++) {
			int y = deltaY.get(idx);
			Calendar c=Calendar.getInstance();
			// The session of index y is y days before today.
			c.add(Calendar.DATE, (-y));
			c.set(Calendar.HOUR_OF_DAY, 1);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			Calendar cStart = Calendar.getInstance();
			cStart.setTime(c.getTime());

			List<MedicalRecord> sessionRecords = new ArrayList<MedicalRecord>();
			int hours = deltaHour.get(didx);
			int durationTimeUnit = hours*60;
			// didx runs 0, 1, 2, 0, 1 over the five sessions.
			if(++didx>2)
				didx=0;
			for(int i=0; i<durationTimeUnit; i++){
				c.add(Calendar.MINUTE, 1);
				MedicalRecord medicalRecord = new MedicalRecord();
				medicalRecord.setMeasureDateTime(c.getTimeInMillis());
				medicalRecord.setStartDateTime(cStart.getTimeInMillis());
				medicalRecord.setMeasurementType(PCLinkLibraryEnum.MeasurementType.Ear.getValue());
				// The value is stored before it is stepped, so the first reading of the whole set
				// is the midpoint.
				medicalRecord.setValue1(tempVal);
				medicalRecord.setIsDemo(1);
				sessionRecords.add(medicalRecord);

				// out of the target range: restart from the center value
				if(tempVal < alert_min || tempVal > alert_max){
					tempVal = uprisingTemp;
					continue;
				}
				tempVal=tempVal+increaseTemp;

				// Crossing a bound flips the step and undoes the overshoot. Ignoring float
				// rounding, 38.2 falls back to 38.0, so the bound value is stored twice at each
				// turn.
				if(tempVal>alert_max){
					increaseTemp=-1*increaseTemp;
					tempVal=tempVal+increaseTemp;
				} else if(tempVal<alert_min){
					increaseTemp=-1*increaseTemp;
					tempVal=tempVal+increaseTemp;
				}
			}

			medicalList.addAll(sessionRecords);

			try{
				Thread.sleep(1);
			} catch(Exception e){
				//no operate action
			}
		}

		this.mMedicalRecordDao.insertMedicalRecords(medicalList);
	}

	/**
	 * Deletes the records, notes and meter profiles for the given demo flag and keeps settings.
	 */
	public void clearDemoData(Context context, boolean isDemo){
		this.mContext = context;

		this.mMedicalRecordDao.deleteAllRecord(isDemo);
		this.mMedicalRecordNoteDao.deleteAllRecord(isDemo);
		this.mMeterProfileDao.deleteAll(isDemo);
	}
	
	/**
	 * DEMO_UPDATED_DATE defaults to -1 when unset, so any stored time counts as created.
	 */
	private boolean isCreatedDemo(Context context){
		return Long.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(context, "DEMO_UPDATED_DATE", -1l).toString()) != -1 ? true : false;
	}
	
	/**
	 * Element 0 places the last update in a 30-day cycle counted from the creation date: a
	 * reported 45-day gap gives (44 % 30) + 1 = 15, and a 30-day gap gives 30. Element 1 is the
	 * day count from the update to today minus one. It is raised to 1 when that count is 0 but
	 * today's day of month is later. With no recorded update, the update is taken as 30 days ago.
	 */
	private int[] getInsertDemoStartPos(Context context){
		int[] rtn_num = new int[2];
		Calendar updateDate = Calendar.getInstance();
		Calendar createDate = Calendar.getInstance();
		Calendar today = Calendar.getInstance();

		long demoUpdatedDate = Long.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(context, "DEMO_UPDATED_DATE", -1l).toString());
		if(demoUpdatedDate == -1)
			updateDate.add(Calendar.DAY_OF_MONTH, -30);
		else
			updateDate.setTimeInMillis(demoUpdatedDate);
		long demoCreatedDate = Long.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(context, "DEMO_CREATE_DATE", -1l).toString());
		createDate.setTimeInMillis(demoCreatedDate);

		rtn_num[0] = ((int)DateUtils.calculateDifferenceDays(createDate.getTime(), updateDate.getTime())-1)%30+1;
		rtn_num[1] = (int)DateUtils.calculateDifferenceDays(updateDate.getTime(), today.getTime()) - 1;
		if(rtn_num[1] == 0 && 
				updateDate.get(Calendar.DAY_OF_MONTH) < today.get(Calendar.DAY_OF_MONTH))
			rtn_num[1] = 1;
		
		return rtn_num;
	}
	
	public int findMedicalRecordCount(boolean isDemo){
		return this.mMedicalRecordDao.findMedicalRecordCountByMTypeAndStartDateAndEndDate(null, null, null, isDemo);
	}
	
	/**
	 * Unlike clearDemoData, this removes every note and every setting regardless of the demo flag;
	 * records and meter profiles are removed only for the given flag.
	 */
	public void resetDataBase(Context context, boolean isDemo){
		this.mMedicalRecordNoteDao.deleteAll();
		this.mMedicalRecordDao.deleteAllRecord(isDemo);
		this.mMeterProfileDao.deleteAll(isDemo);
		this.mSettingDao.deleteAll();
	}
	
	/**
	 * Each entry becomes one Setting, and all are saved in one updateSetting call. Booleans and
	 * Integers share type 0, so true comes back later as the Integer 1. A value of any other
	 * class, such as Long or null, is still saved, with only its name set.
	 */
	public void updateSettingConfig(Map<String,?> updateSharedPreferenceMap){
		List<Setting> settingList = new ArrayList<Setting>();
		Set<String> setStr = updateSharedPreferenceMap.keySet();  
		for (String key : setStr) { 
			Object object = updateSharedPreferenceMap.get(key); 
			Setting setting = new Setting();
			setting.setConfName(key);
			if(object instanceof Boolean){
				setting.setConfValueType(0);
				setting.setConfIntValue((Boolean)object == true ? 1 : 0);
			}else if(object instanceof Integer){
				setting.setConfValueType(0);
				setting.setConfIntValue((Integer)object);
			}else if(object instanceof String){
				setting.setConfValueType(1);
				setting.setConfStrValue((String)object);
			}else if(object instanceof Float){
				setting.setConfValueType(2);
				setting.setConfFtValue((Float)object);
			}
			settingList.add(setting);
		}
		this.mSettingDao.updateSetting(settingList);
	}
	
	/**
	 * Reads the six keys as strings (type 1) and copies them into SharedPreferences; a key with no
	 * setting row is passed on as null.
	 */
	public void updateSettingConfigToPreference(Context context){
		List<String> keys = new ArrayList<String>();
		keys.add("TELEHEALTH_URL");
		keys.add("PRESSURE_UNIT");
		
		keys.add("TM_ALERT_MIN");
		keys.add("TM_TARGET_HIGH");
		keys.add("TM_TARGET_LOW");
		
		keys.add("USER_PHOTO");
		
		Map<String, Object> tmpMap = this.findSettings(keys, 1);
		SharePreferencesUtils.setValueToSharedPreferences(context, "TELEHEALTH_URL", tmpMap.get("TELEHEALTH_URL"));
		SharePreferencesUtils.setValueToSharedPreferences(context, "PRESSURE_UNIT", tmpMap.get("PRESSURE_UNIT"));
		SharePreferencesUtils.setValueToSharedPreferences(context, "TM_ALERT_MIN", tmpMap.get("TM_ALERT_MIN"));
		SharePreferencesUtils.setValueToSharedPreferences(context, "TM_TARGET_HIGH", tmpMap.get("TM_TARGET_HIGH"));
		SharePreferencesUtils.setValueToSharedPreferences(context, "TM_TARGET_LOW", tmpMap.get("TM_TARGET_LOW"));
		SharePreferencesUtils.setValueToSharedPreferences(context, "USER_PHOTO", tmpMap.get("USER_PHOTO"));
	}
	
	/**
	 * Each setting is read from the column its own type names, and a type outside 0 to 3 stores a
	 * bare Object. If a name repeats, the last row wins.
	 */
	public Map<String, Object> findAllSettingAndUserProfileConfig(){
		List<Setting> settingList = this.mSettingDao.findAllSetting();
		Map<String, Object> sharedPreferencesMap = new HashMap<String, Object>();
		for(Setting setting : settingList){
			Object o = new Object();
			switch(setting.getConfValueType()){
			case 0:
				o = setting.getConfIntValue();
				break;
			case 1:
				o = setting.getConfStrValue();
				break;
			case 2:
				o = setting.getConfFtValue();
				break;
			case 3:
				o = setting.getConfByteValue();
				break;
			}
			sharedPreferencesMap.put(setting.getConfName(), o);
		}
		
		return sharedPreferencesMap;
	}
	
	/**
	 * Keys with no matching row are absent from the result.
	 */
	public Map<String, Object> findSettings(List<String> keys, int value_type){
		List<Setting> settingList = this.mSettingDao.findAllSetting();
		Map<String, Object> sharedPreferencesMap = new HashMap<String, Object>();
		for(Setting setting : settingList){
			if(keys.contains(setting.getConfName())){
				int type = value_type;
				if(type == -1)
					type = setting.getConfValueType();
				Object o = new Object();
				// The type chooses which column is read: 0 for int, 1 for string, 2 for float
				// and 3 for bytes. -1 takes each setting's own type.
				switch(type){
				case 0:
					o = setting.getConfIntValue();
					break;
				case 1:
					o = setting.getConfStrValue();
					break;
				case 2:
					o = setting.getConfFtValue();
					break;
				case 3:
					o = setting.getConfByteValue();
					break;
				}
				sharedPreferencesMap.put(setting.getConfName(), o);
			}
		}
		
		return sharedPreferencesMap;
	}
	
	/**
	 * Removes the site at TELE_HEALTH_SITE_NAMES index 3 in all cases, and the sites at indices 5,
	 * 6 and 7 unless the device locale is exactly Locale.TAIWAN. Names are lower-cased with the US
	 * locale on both sides, so matching ignores case and does not depend on the device language.
	 */
	public List<TeleHealthSystemUrl> findForaCareTeleHealthServiceList(Context context){
		Locale currentLocale = context.getResources().getConfiguration().locale;
		
		List<TeleHealthSystemUrl> teleHealthSystemUrls = this.mTeleHealthSystemURLDao.findTeleHealthInfo();
		Iterator<TeleHealthSystemUrl> itr = teleHealthSystemUrls.iterator();
		while (itr.hasNext()) {
			TeleHealthSystemUrl teleHealthSystemUrl = itr.next();
			String siteName = teleHealthSystemUrl.getSiteName().toLowerCase(Locale.US);
			if(DbConst.TELE_HEALTH_SITE_NAMES[3].toLowerCase(Locale.US).equals(siteName))
				itr.remove();
			else if(!currentLocale.equals(Locale.TAIWAN)){
				if(DbConst.TELE_HEALTH_SITE_NAMES[5].toLowerCase(Locale.US).equals(siteName) ||
						DbConst.TELE_HEALTH_SITE_NAMES[6].toLowerCase(Locale.US).equals(siteName) ||
						DbConst.TELE_HEALTH_SITE_NAMES[7].toLowerCase(Locale.US).equals(siteName))
					itr.remove();
			}
		}
		
		return teleHealthSystemUrls;
	}
}
