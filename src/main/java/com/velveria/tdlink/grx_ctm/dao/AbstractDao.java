package com.velveria.tdlink.grx_ctm.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base of the DAOs. insert, update and delete act on the table given to the constructor; the
 * where maps become "k1 = ? AND k2 = ?" with the values bound in the same order.
 */
public abstract class AbstractDao {

    protected SQLiteDatabase mDb;
    protected String mTableName;

    public AbstractDao(SQLiteDatabase db, String tableName) {
        mDb = db;
        mTableName = tableName;
    }

    /**
     * The parameters bind in list order. The caller closes the cursor.
     */
    protected Cursor findByRawQuery(String sql, List<String> param) {
        return mDb.rawQuery(sql, param.toArray(new String[param.size()]));
    }

    /**
     * Reads the "_count" column of a COUNT query and closes the cursor.
     */
    protected int findCount(Cursor cursor) {
        try {
            return cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndexOrThrow("_count")) : 0;
        } finally {
            cursor.close();
        }
    }

    protected String convertColumns(List<String> col) {
        return TextUtils.join(", ", col);
    }

    /**
     * Returns the new row id, or -1 when the insert fails.
     */
    protected long insert(Map<String, Object> data) {
        return mDb.insert(mTableName, null, toContentValues(data));
    }

    /**
     * Returns the number of changed rows, or -1 when the update fails.
     */
    protected int update(Map<String, Object> data, Map<String, String> whereMap) {
        List<String> args = new ArrayList<String>();
        String where = toWhereClause(whereMap, args);

        try {
            return mDb.update(mTableName, toContentValues(data), where, args.toArray(new String[args.size()]));
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * An empty or null where map deletes every row.
     */
    protected int delete(Map<String, String> whereMap) {
        List<String> args = new ArrayList<String>();
        String where = toWhereClause(whereMap, args);

        return mDb.delete(mTableName, where, args.toArray(new String[args.size()]));
    }

    private String toWhereClause(Map<String, String> whereMap, List<String> args) {
        if (whereMap == null || whereMap.isEmpty()) {
            return null;
        }

        List<String> conditions = new ArrayList<String>();
        for (Map.Entry<String, String> entry : whereMap.entrySet()) {
            conditions.add(entry.getKey() + " = ?");
            args.add(entry.getValue());
        }
        return TextUtils.join(" AND ", conditions);
    }

    private ContentValues toContentValues(Map<String, Object> data) {
        ContentValues values = new ContentValues();

        for (Map.Entry<String, Object> entry : data.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            if (value == null) {
                values.putNull(key);
            } else if (value instanceof Integer) {
                values.put(key, (Integer) value);
            } else if (value instanceof Long) {
                values.put(key, (Long) value);
            } else if (value instanceof Double) {
                values.put(key, (Double) value);
            } else if (value instanceof Float) {
                values.put(key, (Float) value);
            } else if (value instanceof Boolean) {
                values.put(key, (Boolean) value);
            } else if (value instanceof byte[]) {
                values.put(key, (byte[]) value);
            } else {
                values.put(key, value.toString());
            }
        }
        return values;
    }
}
