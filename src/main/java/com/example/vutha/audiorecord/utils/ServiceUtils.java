package com.example.vutha.audiorecord.utils;

import android.app.ActivityManager;
import android.content.Context;

public class ServiceUtils {
    /**
     * Nothing to keep: isServiceRunning asks the context that it is given.
     */
    public static void init(Context context) {
    }

    /**
     * True when the system lists a running service of this class.
     */
    public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
