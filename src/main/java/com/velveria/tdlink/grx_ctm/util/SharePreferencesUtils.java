/*
 * Wraps the default shared preferences with untyped get and set helpers. Reads go through getAll
 * and return the stored object as it is. Writes pick the typed editor method from the value's
 * class and commit synchronously.
 */
package com.velveria.tdlink.grx_ctm.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's preferences. A value keeps the type it was written with; a missing key reads as the
 * caller's default.
 */
public class SharePreferencesUtils {

    private static SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static Object getValueFromSharedPreferences(Context context, String key, Object defaultValue) {
        // Reading through getAll avoids the typed getters, so a type mismatch never throws here.
        // Callers cast or call toString themselves.
        Object value = getSharedPreferences(context).getAll().get(key);
        return value != null ? value : defaultValue;
    }

    /**
     * A null value removes the key.
     */
    public static void setValueToSharedPreferences(Context context, String key, Object value) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();

        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putString(key, value.toString());
        }
        // commit writes before returning, on the calling thread, so a read right afterwards sees
        // the value.
        editor.commit();
    }

    public static boolean checkSharedPreferencesKey(Context context, String key) {
        return getSharedPreferences(context).contains(key);
    }
}
