/*
 * String keys for stored preferences, one per constant; each value is the text under which a
 * setting is saved and looked up, so changing a value leaves anything saved under the old text
 * unreachable. Most keys equal their constant's name, and many pair with a default of the same
 * name in PreferenceDefaultValue.
 */
package com.velveria.tdlink.grx_ctm.constant;

public class PreferenceKey {
	public final static String USER_NO = "USER_NO";
	public final static String NEED_INIT = "NEED_INIT";
	/**
	 * HEIGHT, GENDER_TYPE, WEIGHT_UNIT, USER_PHOTO and WEIGHT_TARGET are also conf_name values in
	 * DbConst.DEFAULT_SETTING_SQL, so the same text names them in both places.
	 */
	public final static String HEIGHT = "HEIGHT";
	public final static String GENDER_TYPE = "GENDER_TYPE";
	public final static String WEIGHT_UNIT = "WEIGHT_UNIT";
	public final static String GLUCOSE_UNIT = "GLUCOSE_UNIT";
	public final static String PRESSURE_UNIT = "PRESSURE_UNIT";
	public final static String USER_PHOTO = "USER_PHOTO";
	public final static String WEIGHT_TARGET = "WEIGHT_TARGET";
	public final static String AGE = "AGE";
	/*
	 * target goal
	 */
	public final static String TM_TARGET_LOW = "TM_TARGET_LOW";
	public final static String TM_TARGET_HIGH = "TM_TARGET_HIGH";

	public final static String AC_TARGET_LOW = "AC_TARGET_LOW";
	public final static String AC_TARGET_HIGH = "AC_TARGET_HIGH";

	public final static String PC_TARGET_LOW = "PC_TARGET_LOW";
	public final static String PC_TARGET_HIGH = "PC_TARGET_HIGH";

	public final static String GEN_TARGET_LOW = "GEN_TARGET_LOW";
	public final static String GEN_TARGET_HIGH = "GEN_TARGET_HIGH";

	public final static String SYS_TARGET_LOW = "SYS_TARGET_LOW";
	public final static String SYS_TARGET_HIGH = "SYS_TARGET_HIGH";
	public final static String DIA_TARGET_LOW = "DIA_TARGET_LOW";
	public final static String DIA_TARGET_HIGH = "DIA_TARGET_HIGH";
	public final static String INTERVAL = "INTERVAL";
	public final static String AUTO_UPLOAD = "AUTO_UPLOAD";
	public final static String AUTO_DELETE = "AUTO_DELETE";

	public final static String DEMO_MODE = "DEMO_MODE";
	/**
	 * DEVICE_TYPE, DEVICE_ID, PATIENT_ID, GROUP_ID, FIRST_NAME and LAST_NAME have no counterpart
	 * in PreferenceDefaultValue.
	 */
	public final static String DEVICE_TYPE = "DEVICE_TYPE";
	public final static String DEVICE_ID = "DEVICE_ID";
	public final static String TELEHEALTH_URL = "TELEHEALTH_URL";
	public final static String IS_CUSTOM_TELEHEALTH_URL = "IS_CUSTOM_TELEHEALTH_URL";
	public final static String PATIENT_ID = "PATIENT_ID";
	public final static String GROUP_ID = "GROUP_ID";
	public final static String FIRST_NAME = "FIRST_NAME";
	public final static String LAST_NAME = "LAST_NAME";
	/**
	 * These two end in an underscore, unlike every other value here; keep that exact text, since
	 * stored entries must match it character for character.
	 */
	public final static String BLE_PAIRED_METER_ADDR_ = "BLE_PAIRED_METER_ADDR_";
	public final static String BLE_PAIRED_METER_NAME_ = "BLE_PAIRED_METER_NAME_";

	public final static String DEMO_CREATE_DATE = "DEMO_CREATE_DATE";
	public final static String DEMO_UPDATED_DATE = "DEMO_UPDATED_DATE";
	public static final String RINGTONE_SECOND = "RINGTONE_SECOND";
	public static final String NOTE_TYPE = "NOTE_TYPE";
	public static final String NOTE_DATE = "NOTE_DATE";
	public static final String NOTE_TIME = "NOTE_TIME";
	public static final String NOTE_CONTENT = "NOTE_CONTENT";
	public static final String RINGTONE_URL = "RINGTONE_URL";
	public static final String LAST_UPLOAD_TIME = "LAST_UPLOAD_TIME";

	public static final String BIRTHDAY_YEAR = "BIRTHDAY_YEAR";
	public static final String BIRTHDAY_MONTH = "BIRTHDAY_MONTH";
	public static final String BIRTHDAY_DAY = "BIRTHDAY_DAY";
	/**
	 * The one key whose value differs from its constant name: SEND_LOG_FILE stores under LOG_FILE.
	 */
	public static final String SEND_LOG_FILE = "LOG_FILE";
	public static final String SEND_CSV_FILE = "SEND_CSV_FILE";
	public static final String SEND_TREND_CHART_FILE = "SEND_TREND_CHART_FILE";
	
	public static final String SEND_CSV_NOTE_FILE = "SEND_CSV_NOTE_FILE";
	
	public static final String HELP_DIALOG_CONFIRMED = "HELP_DIALOG_CONFIRMED";
	public static final String HEIGHT_X_POSITION = "HEIGHT_X_POSITION";
	public static final String TM_ALERT_MIN = "TM_ALERT_MIN";
	public static final String TM_BATTERY_ALERT_SEC = "TM_BATTERY_ALERT_SEC";
	/**
	 * BODY_FAT, HEIGHT_X_POSITION and HELP_DIALOG_CONFIRMED have no default in
	 * PreferenceDefaultValue.
	 */
	public static final String BODY_FAT = "BODY_FAT";
}
