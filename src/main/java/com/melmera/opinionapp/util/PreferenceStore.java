/*
 * Wraps one private SharedPreferences file. Reads fall back to null or false when a key is
 * missing, and writes pile up in one lazily created editor until commit writes them synchronously.
 */
package com.melmera.opinionapp.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's SharedPreferences file behind AppStorage. Values put here are written only by commit.
 */
public class PreferenceStore {

    private final SharedPreferences preferences;
    /**
     * Created on the first put or commit and kept afterwards, so several puts share one editor and
     * land together at the next commit.
     */
    private SharedPreferences.Editor editor;

    public PreferenceStore(Context context) {
        preferences = context.getSharedPreferences("opinionapp", Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public void putString(String key, String value) {
        edit().putString(key, value);
    }

    public void putBoolean(String key, boolean value) {
        edit().putBoolean(key, value);
    }

    public void commit() {
        // commit blocks until the file is written; if nothing was put, it still creates the editor
        // and writes no changes.
        edit().commit();
    }

    private SharedPreferences.Editor edit() {
        if (editor == null) {
            editor = preferences.edit();
        }
        return editor;
    }
}
