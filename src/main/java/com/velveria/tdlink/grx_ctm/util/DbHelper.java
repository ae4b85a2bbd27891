/*
 * Singleton SQLiteOpenHelper for the app's version-5 database. On first creation it runs the
 * CREATE statements from DbConst and seeds the setting and tele_health_system_url tables. On
 * upgrade it applies each step for every version the stored database predates, in ascending order,
 * then calls onCreate again. Each seeding step first checks whether its table already has rows, so
 * running it again leaves existing rows alone. Callers take the shared instance from getDbHelper
 * and a writable handle from openDb.
 */
package com.velveria.tdlink.grx_ctm.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.velveria.tdlink.grx_ctm.constant.DbConst;

public final class DbHelper extends SQLiteOpenHelper { //SQLiteOpenHelper是一個幫助類，用來管理數據庫創建和版本管理
	private static final String TAG = "DbHelper";
	/**
	 * Shared instance, created lazily inside the synchronized getDbHelper.
	 */
	private static DbHelper sDbHelper;

	public static synchronized DbHelper getDbHelper(Context context) {
		if (sDbHelper == null) {
			sDbHelper = new DbHelper(context);
		}

		return sDbHelper;
	}

	private DbHelper(Context context) {
		// Raising this version number makes the framework run onUpgrade on existing databases the
		// next time one is opened.
		super(context, "TDLink_BM.db", null, 5);
	}

	public void closeDb() {
		close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			createTables(db);
			insertDefaultSettings(db);
			insertDefaultTeleHealthSystemUrls(db);
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage(), e);
			// Rethrows after logging, so a failed create aborts opening the database.
			throw e;
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			if (oldVersion < 2) {
				upgradeToVersion2(db);
			}
			if (oldVersion < 3) {
				upgradeToVersion3(db);
			}
			if (oldVersion < 4) {
				upgradeToVersion4(db);
			}
			if (oldVersion < 5) {
				// A database older than version 5 has its site URL table cleared and reseeded from
				// DbConst again.
				upgradeToVersion2(db);
			}
            // Re-runs table creation and seeds any table that is still empty after the upgrade
            // steps.
            onCreate(db);
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage(), e);
			throw e;
		}
	}
	
	/**
	 * 開啟資料庫
	 * @return 回傳為SQLiteDatabase對象
	 */
	public SQLiteDatabase openDb() throws SQLException {
		// The first call can trigger onCreate or onUpgrade before the handle is returned.
		return getWritableDatabase();
	}
	
	// 創建資料表
	private void createTables(SQLiteDatabase db) {
		for (String sql : DbConst.CREATE_TABLES_SQL) {
			// Blank entries in DbConst are skipped.
			if (TextUtils.isEmpty(sql.trim()) == false) {
				db.execSQL(sql);
			}
		}
	}

	//預設值設定
	private void insertDefaultSettings(SQLiteDatabase db) {
		// The query is only used to test whether the table is empty.
		Cursor cursor = db.query("setting", new String[] { "_id" }, null, null, null, null, null);
		cursor.moveToFirst();

		if (cursor.getCount() <= 0) {
			StringBuilder sb = new StringBuilder();
			
			sb.append(" INSERT INTO setting ( conf_name, conf_value_type, conf_int_value) ");
			sb.append(" VALUES(  'HEIGHT', 0, '170'); ");

			sb.append(" INSERT INTO setting ( conf_name, conf_value_type, conf_str_value) ");
			sb.append(" VALUES('GENDER_TYPE', 1, '0'); ");

			sb.append(" INSERT INTO setting ( conf_name, conf_value_type, conf_str_value) ");
			sb.append(" VALUES('WEIGHT_UNIT', 1, '0'); ");

			sb.append(" INSERT INTO setting ( conf_name, conf_value_type, conf_str_value) ");
			sb.append(" VALUES('USER_PHOTO', 1, ''); ");
			
			sb.append(" INSERT INTO setting ( conf_name, conf_value_type, conf_int_value) ");
			sb.append(" VALUES('WEIGHT_TARGET', 0, '0'); ");

			// execSQL runs a single statement, so the script is split on ';' and blank pieces are
			// skipped.
			String[] adhSqls = sb.toString().split(";");

			for (String adhSql : adhSqls) {
				if (!"".equals(adhSql.trim())) {
					db.execSQL(adhSql);
				}
			}
		}

		cursor.close();
	}

	private void insertDefaultTeleHealthSystemUrls(SQLiteDatabase db) {
		Cursor cursor = db.query("tele_health_system_url", new String[] { "_id" }, null, null, null, null, null);
		cursor.moveToFirst();

		if (cursor.getCount() <= 0) {
			// The four DbConst sequences are read in parallel by index, and the site-name count
			// drives the loop.
			int teleHealthSites = DbConst.TELE_HEALTH_SITE_NAMES.length;

			for (int i = 0; i < teleHealthSites; i++) {
				ContentValues values = new ContentValues();
				values.put("site_name", DbConst.TELE_HEALTH_SITE_NAMES[i]);
				values.put("url", DbConst.TELE_HEALTH_URLS[i]);
				values.put("encryption", DbConst.TELE_HEALTH_ENCRYPTIONS[i]);
				values.put("encryption_key", DbConst.TELE_HEALTH_ENCRYPTION_KEYS.get(i));
				// insertOrThrow raises SQLException on failure, which onCreate and onUpgrade log
				// and rethrow.
				db.insertOrThrow("tele_health_system_url", null, values);
			}
		}

		cursor.close();
	}
	
	private void upgradeToVersion2(SQLiteDatabase db) {
		// Deleting all rows makes the empty check in insertDefaultTeleHealthSystemUrls pass, so
		// the defaults are inserted again.
		db.delete("tele_health_system_url", null, null);
		insertDefaultTeleHealthSystemUrls(db);
	}
	
	private void updateVersion3(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		sb.append(" SELECT * FROM medical_record;");
		Cursor cursor = db.rawQuery(sb.toString(), null);
		
		while (cursor.moveToNext()) {
			int rowId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
			ContentValues values = new ContentValues();
			// Sets the new column to an empty string on every existing row, one update per row.
			values.put("data_sys_id", "");
			db.update("medical_record", values, "_id = " + rowId, null);
		}
		
		cursor.close();
	}
	
	private void upgradeToVersion3(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		// The column is added without a default, so updateVersion3 fills it afterwards.
		sb.append(" ALTER TABLE medical_record ADD data_sys_id TEXT;");
		db.execSQL(sb.toString());
		updateVersion3(db);
	}
	
	//v4
	private void updateVersion4(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		sb.append(" SELECT * FROM medical_record_note;");
		Cursor cursor = db.rawQuery(sb.toString(), null);
		
		while (cursor.moveToNext()) {
			int rowId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
			ContentValues values = new ContentValues();
			values.put("m_datetime", 0);
			db.update("medical_record_note", values, "_id = " + rowId, null);
		}
		
		cursor.close();
	}
	//v4
	private void upgradeToVersion4(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		// SQLite requires a non-null default when adding a NOT NULL column
		sb.append(" ALTER TABLE medical_record_note ADD m_datetime INTEGER NOT NULL DEFAULT 0;");
		db.execSQL(sb.toString());
		updateVersion4(db);
	}
}
