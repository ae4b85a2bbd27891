/*
 * Default values for user preferences, each sharing its name with the key of the same name in
 * PreferenceKey. Unit, interval and alert settings are held as numeric text in Strings, while
 * height, targets and birthday parts are numbers.
 */
package com.velveria.tdlink.grx_ctm.constant;

public class PreferenceDefaultValue {
	public final static int USER_NO = 0;
	public final static boolean NEED_INIT = true;
	/**
	 * Same 170 that the HEIGHT row of DbConst.DEFAULT_SETTING_SQL stores.
	 */
	public final static int HEIGHT = 170;
	public final static String GENDER_TYPE = "0";
	public final static String WEIGHT_UNIT = "0";
	public final static String GLUCOSE_UNIT = "0";
	public final static String PRESSURE_UNIT = "0";
	public final static int WEIGHT_TARGET = 72;
	public final static int AGE = 0;
	/*
	 * target goal
	 */
	public final static Float TM_TARGET_LOW = 35.5f;
	/**
	 * In every target pair here LOW is below HIGH, for example 35.5 under 37.0 and 90 under 119;
	 * keep that ordering when editing.
	 */
	public final static Float TM_TARGET_HIGH = 37.0f;

	public final static Integer AC_TARGET_LOW = 70;
	public final static Integer AC_TARGET_HIGH = 100;

	public final static Integer PC_TARGET_LOW = 70;
	public final static Integer PC_TARGET_HIGH = 140;

	public final static Integer GEN_TARGET_LOW = 70;
	public final static Integer GEN_TARGET_HIGH = 100;

	public final static Integer SYS_TARGET_LOW = 90;
	public final static Integer SYS_TARGET_HIGH = 119;
	public final static Integer DIA_TARGET_LOW = 60;
	public final static Integer DIA_TARGET_HIGH = 79;

	/**
	 * Held as text like the unit values, whereas RINGTONE_SECOND below is an int.
	 */
	public final static String INTERVAL = "5";
	public final static boolean IS_DIFF_PROFILE = true;
	public final static boolean AUTO_UPLOAD = false;
	public final static boolean AUTO_DELETE = false;
	public final static boolean DEMO_MODE = false;
	public final static String TELEHEALTH_URL = "";
	public final static boolean IS_CUSTOM_TELEHEALTH_URL = false;
	public static final int RINGTONE_SECOND = 10;

	/*
	 * birthday
	 */
	public static final Integer BIRTHDAY_YEAR = 1978;
	public static final Integer BIRTHDAY_MONTH = 0;
	public static final Integer BIRTHDAY_DAY = 20;
	
	public static final String INTERVAL_FOR_BACKGROUND = "60";
	public static final String TM_ALERT_MIN = "0";
	public static final String TM_BATTERY_ALERT_SEC = "30";
}
