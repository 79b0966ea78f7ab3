/*
 * A lazily created singleton with no cached values: every call reopens the private
 * SharedPreferences named after the package through the application context. Reads choose the
 * typed getter from the requested class and return the default for a missing key. Writes choose
 * the editor method from the value's runtime type and save with apply.
 */
package com.example.vutha.audiorecord.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.example.vutha.audiorecord.application.MyApplication;

/**
 * The app's settings, kept in the SharedPreferences named after the package. Values are String,
 * Integer or Boolean; a missing key gives the default.
 */
public class AppPreferences {

    private static AppPreferences instance;

    public static AppPreferences getInstance() {
        if (instance == null) {
            instance = new AppPreferences();
        }
        return instance;
    }

    private SharedPreferences preferences() {
        // MyApplication.getAppContext must already return a context; if it returns null, every
        // read and write here fails with a NullPointerException.
        Context context = MyApplication.getAppContext();
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * Without a default, a missing key gives the type's empty value: "", 0 or false.
     */
    public <T> T get(String key, Class<T> type) {
        // On a fresh install, get("PASSWORD", String.class) returns ""; any class other than
        // String or Integer gets false, so for Long the type.cast throws ClassCastException.
        Object empty = type == String.class ? "" : type == Integer.class ? (Object) 0 : (Object) false;
        return get(key, type, type.cast(empty));
    }

    public <T> T get(String key, Class<T> type, T defaultValue) {
        SharedPreferences preferences = preferences();
        if (!preferences.contains(key)) {
            return defaultValue;
        }
        // The contains check above means the 0, false and null fallbacks below are never used; a
        // key stored with a type other than the one requested makes the typed getter throw
        // ClassCastException.
        if (type == Integer.class) {
            return type.cast(preferences.getInt(key, 0));
        }
        if (type == Boolean.class) {
            return type.cast(preferences.getBoolean(key, false));
        }
        return type.cast(preferences.getString(key, null));
    }

    public <T> void put(String key, T value) {
        SharedPreferences.Editor editor = preferences().edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            // Anything that is neither Integer nor Boolean is cast to String, so a Long or Float
            // throws here; a null value makes putString remove the key.
            editor.putString(key, (String) value);
        }
        // apply updates memory at once and writes to disk in the background, so a get right after
        // this already sees the new value.
        editor.apply();
    }

    public void remove(String key) {
        preferences().edit().remove(key).apply();
    }
}
