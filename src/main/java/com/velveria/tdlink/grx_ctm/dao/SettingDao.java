/*
 * Loads every setting row in _id order and saves a batch of settings inside one transaction. Each
 * setting carries a type code that selects which of the int, string, float or byte columns holds
 * its value. Saving first tries an update by conf_name and inserts a row when no row was changed.
 */
package com.velveria.tdlink.grx_ctm.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velveria.tdlink.grx_ctm.constant.TDLinkConst;
import com.velveria.tdlink.grx_ctm.model.Setting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes the setting table, one row per conf_name.
 */
public class SettingDao extends AbstractDao {

    public SettingDao(SQLiteDatabase db) {
        super(db, "setting");
    }

    public List<Setting> findAllSetting() {
        Cursor cursor = findByRawQuery(" SELECT _id, conf_name, conf_value_type, conf_int_value, conf_str_value,"
                + " conf_ft_value, conf_byte_value FROM setting ORDER BY _id ASC ", new ArrayList<String>());

        // Every value column is read whatever the type, so the caller has to pick the one that
        // matches conf_value_type.
        List<Setting> settings = new ArrayList<Setting>();
        try {
            while (cursor.moveToNext()) {
                Setting setting = new Setting();
                setting.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
                setting.setConfName(cursor.getString(cursor.getColumnIndexOrThrow("conf_name")));
                setting.setConfValueType(cursor.getInt(cursor.getColumnIndexOrThrow("conf_value_type")));
                setting.setConfIntValue(cursor.getInt(cursor.getColumnIndexOrThrow("conf_int_value")));
                setting.setConfStrValue(cursor.getString(cursor.getColumnIndexOrThrow("conf_str_value")));
                setting.setConfFtValue(cursor.getFloat(cursor.getColumnIndexOrThrow("conf_ft_value")));
                setting.setConfByteValue(cursor.getBlob(cursor.getColumnIndexOrThrow("conf_byte_value")));
                settings.add(setting);
            }
        } finally {
            cursor.close();
        }
        return settings;
    }

    /**
     * Updates the row of each setting's name, writing only the column of its type, so a value of
     * another type stays; a name without a row is inserted.
     */
    public void updateSetting(List<Setting> settingList) {
        try {
            mDb.beginTransaction();

            for (Setting setting : settingList) {
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("conf_value_type", setting.getConfValueType());
                // The default branch uses the int column both for the int type and for any type
                // code not listed.
                switch (setting.getConfValueType()) {
                    case TDLinkConst.SETTING_CONF_VALUE_TYPE_STRING:
                        data.put("conf_str_value", setting.getConfStrValue());
                        break;
                    case TDLinkConst.SETTING_CONF_VALUE_TYPE_FLOAT:
                        data.put("conf_ft_value", setting.getConfFtValue());
                        break;
                    case TDLinkConst.SETTING_CONF_VALUE_TYPE_BYTE:
                        data.put("conf_byte_value", setting.getConfByteValue());
                        break;
                    default:
                        data.put("conf_int_value", setting.getConfIntValue());
                        break;
                }

                Map<String, String> whereMap = new HashMap<String, String>();
                whereMap.put("conf_name", setting.getConfName());

                // A result of 0 (no row with that name) and a result of -1 (update failed) both
                // lead to an insert; for example, a new string setting gets a row with its name,
                // type code and string value.
                if (this.update(data, whereMap) <= 0) {
                    // The name is added only for the insert, because the update already matched it
                    // through the where map.
                    data.put("conf_name", setting.getConfName());
                    this.insert(data);
                }
            }

            // Without this call endTransaction rolls back, so if any update or insert throws, none
            // of the batch's changes are kept.
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }

    public void deleteAll() {
        // An empty where map removes every setting row.
        this.delete(new HashMap<String, String>());
    }
}
