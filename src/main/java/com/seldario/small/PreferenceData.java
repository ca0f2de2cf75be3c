/*
 * Wraps the app context's default SharedPreferences in a lazily created singleton. Callers read
 * through getBoolean or getSp and write through edit(), committing or applying the editor
 * themselves.
 */
package com.seldario.small;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, kept in the default shared preferences.
 */
public class PreferenceData {
    private static PreferenceData instance;
    private final SharedPreferences sp;

    private PreferenceData() {
        sp = PreferenceManager.getDefaultSharedPreferences(IApplication.getContext());
    }

    /**
     * Synchronized so that two threads making the first call cannot create two instances.
     */
    public static synchronized PreferenceData getInstance() {
        if (instance == null) {
            instance = new PreferenceData();
        }
        return instance;
    }

    public SharedPreferences getSp() {
        return sp;
    }

    public boolean getBoolean(String key, boolean defValue) {
        return sp.getBoolean(key, defValue);
    }

    public SharedPreferences.Editor edit() {
        return sp.edit();
    }
}
