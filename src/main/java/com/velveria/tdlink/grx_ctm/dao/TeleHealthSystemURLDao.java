/*
 * Reads every row of the tele_health_system_url table into TeleHealthSystemUrl objects. The table
 * name goes to the base class, and the query runs through its findByRawQuery. The cursor is walked
 * once, mapping each row's columns by name into a new object, and is closed before the list is
 * returned.
 */
package com.velveria.tdlink.grx_ctm.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velveria.tdlink.grx_ctm.model.TeleHealthSystemUrl;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the tele-health sites that DbHelper seeds.
 */
public class TeleHealthSystemURLDao extends AbstractDao {

    public TeleHealthSystemURLDao(SQLiteDatabase db) {
        super(db, "tele_health_system_url");
    }

    /**
     * Every site in seed order, in a list the caller may change.
     */
    public List<TeleHealthSystemUrl> findTeleHealthInfo() {
        // No selection arguments are needed, so an empty list is passed. ORDER BY _id ASC returns
        // ids 1, 3 and 2 as 1, 2, 3.
        Cursor cursor = findByRawQuery(" SELECT _id, site_name, url, encryption, encryption_key"
                + " FROM tele_health_system_url ORDER BY _id ASC ", new ArrayList<String>());

        List<TeleHealthSystemUrl> list = new ArrayList<TeleHealthSystemUrl>();
        // The finally closes the cursor even when getColumnIndexOrThrow throws for a missing
        // column, so the exception reaches the caller with the cursor already closed.
        try {
            while (cursor.moveToNext()) {
                TeleHealthSystemUrl url = new TeleHealthSystemUrl();
                url.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
                url.setSiteName(cursor.getString(cursor.getColumnIndexOrThrow("site_name")));
                url.setUrl(cursor.getString(cursor.getColumnIndexOrThrow("url")));
                // The flag is stored as an integer and only exactly 1 maps to true, so both 0 and
                // 2 become false.
                url.setEncryption(cursor.getInt(cursor.getColumnIndexOrThrow("encryption")) == 1);
                url.setEncryptionKey(cursor.getBlob(cursor.getColumnIndexOrThrow("encryption_key")));
                list.add(url);
            }
        } finally {
            cursor.close();
        }
        return list;
    }
}
