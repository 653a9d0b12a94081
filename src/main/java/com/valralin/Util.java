package com.valralin;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the app's stored values. A key that was never set reads as "".
 */
public class Util {

    private final SharedPreferences preferences;

    public Util(Context context) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getSharedPreferences(String key) {
        // A missing key and a stored empty value both read as "".
        return preferences.getString(key, "");
    }

    public void setSharedPreferences(String key, String value) {
        // apply() writes to disk in the background.
        preferences.edit().putString(key, value).apply();
    }
}
