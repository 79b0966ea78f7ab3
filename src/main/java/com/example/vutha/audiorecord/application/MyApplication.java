/*
 * Keeps the running Application object in a static field set in onCreate, so getInstance and
 * getAppContext return null before that point. getTreeUri reads the "TreeUri1" string from
 * AppPreferences, passing null as the default.
 */
package com.example.vutha.audiorecord.application;

import android.app.Application;
import android.content.Context;

import com.example.vutha.audiorecord.utils.AppPreferences;

public class MyApplication extends Application {

    private static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static Context getAppContext() {
        return instance;
    }
    public static String getTreeUri(){
        return AppPreferences.getInstance().get("TreeUri1", String.class, null);
    }
}
