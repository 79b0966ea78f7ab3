/*
 * Home-screen widget provider with two tap targets: one opens MainActivity and the other sends a
 * "Start" action to RecordService. The record button's image and caption show whether recording is
 * in progress. onUpdate reads that state from the "STATUS_PLAY" preference, while refreshWidget
 * takes it from the caller. buildRemoteViews is the shared builder for both.
 */
package com.example.vutha.audiorecord.utils;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.example.vutha.audiorecord.service.RecordService;
import com.example.vutha.audiorecord.view.activity.MainActivity;
import com.recorder.music.soundrecorder.R;

public class MyWidget extends AppWidgetProvider {
    /**
     * Stores the widget id under "WidgetId", overwriting any earlier one, and always draws the
     * idle record image without setting the caption.
     */
    static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetID) {
        AppPreferences.getInstance().put("WidgetId", appWidgetID);
        Intent openIntent = new Intent(context, MainActivity.class);
        PendingIntent pending = PendingIntent.getActivity(context, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // FLAG_CANCEL_CURRENT replaces any earlier matching pending intent with request code 0, so
        // only the newest one fires.
        PendingIntent pendingService = PendingIntent.getService(context, 0, new Intent(context, RecordService.class).setAction("Start"), PendingIntent.FLAG_CANCEL_CURRENT);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_record);
        views.setImageViewResource(R.id.imgStartRecord, R.drawable.ic_btn_play_record_0);
        views.setOnClickPendingIntent(R.id.imgOpenApp, pending);
        views.setOnClickPendingIntent(R.id.imgStartRecord, pendingService);
        appWidgetManager.updateAppWidget(appWidgetID, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // If "STATUS_PLAY" is neither "Start", "" nor "Stop", views keeps its value from the
        // previous widget id, or null for the first one.
        RemoteViews views = null;
        for (int appWidgetID : appWidgetIds) {
            // Defaults to "", which is treated the same as "Stop" and draws the idle state.
            String statusPlay = AppPreferences.getInstance().get("STATUS_PLAY", String.class, "");

                if (statusPlay.equals("Start")) {
                views = buildRemoteViews(context, true);
            } else if (statusPlay.equals("") || statusPlay.equals("Stop")) {
                views = buildRemoteViews(context, false);

            }
            appWidgetManager.updateAppWidget(appWidgetID, views);
        }
    }

    /**
     * When recording is true, the button shows the save icon and the "recording" caption;
     * otherwise it shows the play icon and the "record" caption. Both states attach the same two
     * click intents, so the button always sends the "Start" action and RecordService decides what
     * it means.
     */
    public static RemoteViews buildRemoteViews(Context context, boolean recording) {
        RemoteViews views;
        Intent openIntent = new Intent(context, MainActivity.class);
        PendingIntent openPendingIntent = PendingIntent.getActivity(context, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent playRecordPending = PendingIntent.getService(context,0,new Intent(context, RecordService.class).setAction("Start"),PendingIntent.FLAG_CANCEL_CURRENT);
        views = new RemoteViews(context.getPackageName(), R.layout.widget_record);
        //update layout here
        if(recording){
            views.setImageViewResource(R.id.imgStartRecord,R.drawable.ic_save_0);
            views.setTextViewText(R.id.tvTitle1, context.getResources().getString(R.string.recording));
        }else{
            views.setTextViewText(R.id.tvTitle1, context.getResources().getString(R.string.record));
            views.setImageViewResource(R.id.imgStartRecord,R.drawable.ic_btn_play_record_0);

        }
        views.setOnClickPendingIntent(R.id.imgOpenApp, openPendingIntent);
        views.setOnClickPendingIntent(R.id.imgStartRecord, playRecordPending);

        return views;
    }

    /**
     * Updates every placed instance of this provider through its ComponentName, unlike onUpdate,
     * which updates only the ids it is given.
     */
    public static void refreshWidget(Context context, boolean isRecording) {
        RemoteViews views = MyWidget.buildRemoteViews(context, isRecording);
        ComponentName thisWidget = new ComponentName(context, MyWidget.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.updateAppWidget(thisWidget, views);
    }

    @Override
    public void onEnabled(Context context) {

    }

    @Override
    public void onDisabled(Context context) {
    }
}
