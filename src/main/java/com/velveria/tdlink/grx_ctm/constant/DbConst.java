/*
 * Defines the local SQLite schema as constants: file name and version, six table create scripts,
 * ALTER steps that bring older medical_record and medical_record_note tables up to those scripts,
 * seed rows for setting, and four parallel eight-entry arrays describing telehealth sites. Nothing
 * here runs SQL; callers decide when each script executes.
 */
package com.velveria.tdlink.grx_ctm.constant;

import java.util.Arrays;
import java.util.List;

public class DbConst {

	public final static String DATABASE_NAME = "TDLink_BM.db";
	/**
	 * Version 5; the V3 and V4 steps below are the only upgrade scripts defined here.
	 */
	public final static int DATABASE_VERSION = 5;

	/**
	 * The current create script already declares data_sys_id, and SQLite rejects ADD for an
	 * existing column, so this step suits only tables built before that column existed.
	 */
	public final static String UPGRADE_V3_SQL_SCRIPTS_STEP_1 = " ALTER TABLE medical_record ADD data_sys_id TEXT;";

	public final static String UPGRADE_V3_SQL_SCRIPTS_STEP_2 = " SELECT * FROM medical_record;";

	/**
	 * Only for older medical_record_note tables; fresh ones get m_datetime from the create script.
	 * SQLite adds a NOT NULL column only with a non-null default.
	 */
	public final static String UPGRADE_V4_SQL_SCRIPTS_STEP_1 = " ALTER TABLE medical_record_note ADD m_datetime INTEGER NOT NULL DEFAULT 0;";

	/**
	 * Like the V3 step 2, this reads every row and changes no schema.
	 */
	public final static String UPGRADE_V4_SQL_SCRIPTS_STEP_2 = " SELECT * FROM medical_record_note;";

	/**
	 * One statement per element; IF NOT EXISTS lets any of them rerun on an existing database
	 * without error or change. NOT NULL columns with no DEFAULT, such as medical_record.m_datetime
	 * and meter_profile_id, must be given on every insert. device_mac is UNIQUE per table, so one
	 * MAC can appear once in meter_profile and once more in demo_meter_profile.
	 */
	public final static String[] CREATE_TABLES_SQL = {
			" CREATE TABLE IF NOT EXISTS medical_record ( "
					+ "_id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, "
					+ "m_type INTEGER          NOT NULL DEFAULT 0,                        "
					+ "m_datetime INTEGER          NOT NULL,                                  "
					+ "start_datetime INTEGER          NOT NULL,                                  "
					+ "value_1 REAL             NOT NULL DEFAULT 0,                        "
					+ "value_2 REAL             NOT NULL DEFAULT 0,                        "
					+ "value_3 REAL             NOT NULL DEFAULT 0,                        "
					+ "value_4 REAL             NOT NULL DEFAULT 0,                        "
					+ "value_5 REAL             DEFAULT 0,                                 "
					+ "measure_slot INTEGER,                                                    "
					+ "meter_profile_id INTEGER          NOT NULL,                                  "
					+ "raw_data TEXT,                                                       "
					+ "rec_status INTEGER          NOT NULL DEFAULT 0,\t\t                   "
					+ "data_sys_id TEXT,\t\t\t\t\t\t\t\t\t\t\t\t\t   "
					+ "isdemo INTEGER          NOT NULL DEFAULT 0 );                      ",
			" CREATE TABLE IF NOT EXISTS setting ( "
					+ "_id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, "
					+ "conf_name TEXT             NOT NULL UNIQUE,                           "
					+ "conf_value_type INTEGER          NOT NULL,                                  "
					+ "conf_int_value INTEGER,                                                    "
					+ "conf_str_value TEXT,                                                       "
					+ "conf_ft_value REAL,                                                       "
					+ "conf_byte_value BLOB );                                                     ",
			" CREATE TABLE IF NOT EXISTS meter_profile ( "
					+ "_id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, "
					+ "device_type TEXT             NOT NULL,                                  "
					+ "device_id TEXT             NOT NULL,                                  "
					+ "device_mac TEXT             NOT NULL UNIQUE,                           "
					+ "last_import BLOB );                                                     ",
			" CREATE TABLE IF NOT EXISTS demo_meter_profile ( "
					+ "_id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, "
					+ "device_type TEXT             NOT NULL,                                  "
					+ "device_id TEXT             NOT NULL,                                  "
					+ "device_mac TEXT             NOT NULL UNIQUE,                           "
					+ "last_import BLOB );                                                     ",
			" CREATE TABLE IF NOT EXISTS medical_record_note ( "
					+ "_id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, "
					+ "medical_record_id INTEGER          NOT NULL,                                  "
					+ "m_datetime INTEGER          NOT NULL,                                  "
					+ "category INTEGER          NOT NULL,                                  "
					+ "content TEXT             NOT NULL,\t                                "
					+ "isdemo INTEGER          NOT NULL DEFAULT 0 );                      ",
			" CREATE TABLE IF NOT EXISTS tele_health_system_url ( "
					+ "_id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, "
					+ "site_name TEXT             NOT NULL,                                  "
					+ "url TEXT             NOT NULL,                                  "
					+ "encryption INTEGER          NOT NULL DEFAULT 1,                        "
					+ "encryption_key BLOB );" };

	/**
	 * Index i here pairs with index i of the three arrays below; the nulls at 2, 5 and 6 sit where
	 * TELE_HEALTH_ENCRYPTIONS is 0. Arrays.asList gives a fixed-size list, so add or remove throws
	 * UnsupportedOperationException, and getBytes() with no argument uses the platform default
	 * charset.
	 */
	public final static List<byte[]> TELE_HEALTH_ENCRYPTION_KEYS = Arrays.asList("KEY_PLACEHOLDER1".getBytes(),
			"KEY_PLACEHOLDER2".getBytes(), null, "KEY_PLACEHOLDER2".getBytes(), "KEY_PLACEHOLDER3".getBytes(),
			null, null, "KEY_PLACEHOLDER4".getBytes());

	/**
	 * Each 1 meets a non-null key and each 0 a null one, so adding, removing or reordering a site
	 * means editing all four arrays together.
	 */
	public final static int[] TELE_HEALTH_ENCRYPTIONS = { 1, 1, 0, 1, 1, 0, 0, 1 };

	public final static String[] TELE_HEALTH_SITE_NAMES = { "Example Care US", "Example Care Suisse", "Example Care China",
			"test_site", "Example Care Taiwan", "Example Care Taiwan 2", "Example Care Taiwan 3", "Example Care Taiwan 4" };

	/**
	 * Eight entries, one per site name, in the same order.
	 */
	public final static String[] TELE_HEALTH_URLS = {
			"http://telehealth-us.example/DeliverData/GatewayAPI.aspx",
			"http://telehealth-ch.example/DeliverData/GatewayAPI.aspx",
			"http://203.0.113.10/DeliverData/GatewayAPI.aspx",
			"http://203.0.113.20/SiteTest/DeliverData/GatewayAPI.aspx",
			"http://telehealth-tw.example/DeliverData/GatewayAPI.aspx",
			"http://www.care-portal.example/DeliverData/GetGatewayData.aspx",
			"http://www.care-portal.example/center/DeliverData/GetGatewayData.aspx",
			"http://tw-service.example:82/DeliverData/GetGatewayData.aspx" 
	};

	public DbConst() {
	}

	/**
	 * Five semicolon-separated INSERTs in one string. conf_value_type marks the filled column: 0
	 * goes with conf_int_value (HEIGHT, WEIGHT_TARGET), 1 with conf_str_value for the rest. The
	 * quoted '170' is stored as integer 170 under INTEGER column affinity. conf_name is UNIQUE, so
	 * rerunning this on seeded data fails at the first duplicate. These names equal PreferenceKey
	 * constants.
	 */
	public final static String DEFAULT_SETTING_SQL = " INSERT INTO setting ( conf_name, conf_value_type, conf_int_value) "
			+ " VALUES( "
			+ " 'HEIGHT', 0, '170');"
			+ " INSERT INTO setting ( conf_name, conf_value_type, conf_str_value) "
			+ " VALUES('GENDER_TYPE', 1, '0');"
			+ " INSERT INTO setting ( conf_name, conf_value_type, conf_str_value) "
			+ " VALUES('WEIGHT_UNIT', 1, '0');"
			+ " INSERT INTO setting ( conf_name, conf_value_type, conf_str_value) "
			+ " VALUES('USER_PHOTO', 1, '');"
			+ " INSERT INTO setting ( conf_name, conf_value_type, conf_int_value) " + " VALUES('WEIGHT_TARGET', 0, '0');";

}
