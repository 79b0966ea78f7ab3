/*
 * Handles a "STARTSERVICE" broadcast by starting RecordService with a "Start" action, unless the
 * saved "STATUS_PLAY" says a recording is already running.
 */
package com.example.vutha.audiorecord.service;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.example.vutha.audiorecord.utils.AppPreferences;

public class TimerReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()){
            case "STARTSERVICE":
                Log.d("marlo","wwtf");
                String status = AppPreferences.getInstance().get("STATUS_PLAY",String.class,"");
                // Because "Start" toggles a running service off, starting only on an empty or
                // "Stop" status keeps this broadcast from ending a recording; "TimeRecord" is
                // cleared in these cases.
                if(status.equals("") || status.equals("Stop")) {
                    // From Android O a start from the background needs startForegroundService, and
                    // RecordService then calls startForeground.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        AppPreferences.getInstance().remove("TimeRecord");
                        context.startForegroundService(new Intent(context, RecordService.class).setAction("Start"));
                    } else {
                        AppPreferences.getInstance().remove("TimeRecord");
                        context.startService(new Intent(context, RecordService.class).setAction("Start"));
                    }
                }else if(status.equals("Start"))
                    AppPreferences.getInstance().remove("TimeRecord");
                break;
        }
    }
}
