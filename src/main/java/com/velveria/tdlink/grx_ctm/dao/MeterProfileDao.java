/*
 * Keeps one profile row per meter MAC with its type, its id and a last-import marker. The table is
 * chosen once from the demo flag, and every query and write of the instance then uses that table
 * name. Callers can check by count whether a MAC is known, insert new profiles, and rewrite only
 * the marker by MAC.
 */
package com.velveria.tdlink.grx_ctm.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velveria.tdlink.grx_ctm.model.MeterProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes meter_profile, or demo_meter_profile in demo mode. Neither table has an isdemo
 * column.
 */
public class MeterProfileDao extends AbstractDao {

    public MeterProfileDao(SQLiteDatabase db, boolean isDemo) {
        super(db, isDemo ? "demo_meter_profile" : "meter_profile");
    }

    /**
     * Never null: an unknown MAC gives a new profile with that MAC and id 0.
     */
    public MeterProfile findMeterProfileByDeviceMac(String deviceMac) {
        List<String> param = new ArrayList<>();
        param.add(deviceMac);

        // The table name is concatenated into the SQL because it cannot be a bound parameter; the
        // MAC is bound.
        Cursor cursor = findByRawQuery(" SELECT _id, device_type, device_id, device_mac, last_import FROM "
                + mTableName + " WHERE device_mac = ? ", param);

        MeterProfile meterProfile = new MeterProfile();
        meterProfile.setDeviceMac(deviceMac);
        try {
            // If several rows share one MAC, only the first is read.
            if (cursor.moveToFirst()) {
                meterProfile.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
                meterProfile.setDeviceType(cursor.getString(cursor.getColumnIndexOrThrow("device_type")));
                meterProfile.setDeviceId(cursor.getString(cursor.getColumnIndexOrThrow("device_id")));
                // The marker is stored as a blob and returned as raw bytes.
                meterProfile.setLastImport(cursor.getBlob(cursor.getColumnIndexOrThrow("last_import")));
            }
        } finally {
            cursor.close();
        }
        return meterProfile;
    }

    public int findMeterProfileCountByDeviceMac(String deviceMac) {
        List<String> param = new ArrayList<>();
        param.add(deviceMac);

        return findCount(findByRawQuery(" SELECT COUNT(*) AS _count FROM " + mTableName + " WHERE device_mac = ? ", param));
    }

    public long insertMeterProfile(MeterProfile meterProfile) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("device_type", meterProfile.getDeviceType());
        data.put("device_id", meterProfile.getDeviceId());
        data.put("device_mac", meterProfile.getDeviceMac());
        data.put("last_import", meterProfile.getLastImport());

        // Returns the new row id, or -1 when the insert fails.
        return this.insert(data);
    }

    /**
     * Writes the last-import marker of the profile with this MAC.
     */
    public int updateMeterProfile(MeterProfile meterProfile) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("last_import", meterProfile.getLastImport());

        Map<String, String> whereMap = new HashMap<String, String>();
        whereMap.put("device_mac", meterProfile.getDeviceMac());

        // A MAC without a row changes nothing and returns 0.
        return this.update(data, whereMap);
    }

    /**
     * Empties the table of the given mode, whichever mode this DAO was made for.
     */
    public void deleteAll(boolean isDemo) {
        mDb.delete(isDemo ? "demo_meter_profile" : "meter_profile", null, null);
    }
}
