package com.quanovex.gprintnew;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps string values in the app's SharedPreferences. Note the argument order: the value, or the
 * default, comes first and the key second.
 */
public class SharedPreferencesUtil {
    private static SharedPreferencesUtil instantiation;
    private SharedPreferences preferences;

    private SharedPreferencesUtil(Context mContext) {
        preferences = mContext.getApplicationContext().getSharedPreferences("gprint", Context.MODE_PRIVATE);
    }

    public static synchronized SharedPreferencesUtil getInstantiation(Context mContext) {
        if (instantiation == null) {
            instantiation = new SharedPreferencesUtil(mContext);
        }
        return instantiation;
    }

    public String getString(String defaultValue, String key) {
        return preferences.getString(key, defaultValue);
    }

    public void putString(String value, String key) {
        preferences.edit().putString(key, value).apply();
    }
}
