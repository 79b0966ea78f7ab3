/*
 * Exercises the drawer's timer. A time picked in the picker schedules an alarm and is stored as
 * "TimeRecord", and firing that alarm starts a recording that is then saved. Times that are not
 * later than the app's now are refused with a toast and no alarm, and a set timer can be cancelled
 * through two confirmation dialogs. "Now" is read from the picker's starting time, so each branch,
 * 23:59 included, is chosen from the same clock the app uses.
 */
package com.example.vutha.audiorecord;

import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.example.vutha.audiorecord.service.RecordService;
import com.example.vutha.audiorecord.utils.AppPreferences;
import com.example.vutha.audiorecord.utils.StorageRecordDatabase;
import com.recorder.music.soundrecorder.R;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTimePickerDialog;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TimerTest extends AppTestCase {

    @Test
    public void aTimeSetStartsARecordingAtThatTime() throws Exception {
        startMain();
        int[] now = openPicker();
        if (now[0] == 23 && now[1] == 59) {
            // No later minute is left today: the picker can only refuse.
            pick(0, 0);
            assertEquals("Could not set the timer", latestToast());
            assertNull(alarms().peekNextScheduledAlarm());
            return;
        }
        // Next minute, carried into the hour: 10:59 gives hour 10 + 60/60 = 11 and minute 0, so
        // 11:00; 23:59 was handled above, so the hour stays below 24.
        int hour = now[0] + (now[1] + 1) / 60, minute = (now[1] + 1) % 60;
        pick(hour, minute);
        // The hour is unpadded and the minute has two digits, e.g. 9:05, the form the toast and
        // the stored value use.
        String time = hour + ":" + (minute < 10 ? "0" : "") + minute;
        assertEquals("Recording will start at " + time, latestToast());
        assertEquals(time, AppPreferences.getInstance().get("TimeRecord", String.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        // The alarm's trigger time, read in local time, must fall on the chosen hour and minute.
        assertEquals(time, at.get(Calendar.HOUR_OF_DAY) + ":" + String.format("%02d", at.get(Calendar.MINUTE)));

        RecordTest.feedTone();
        // Sends the alarm's PendingIntent as AlarmManager would when the time comes.
        alarm.operation.send();
        idle();
        ServiceController<RecordService> service = RecordTest.runStartedService(null);
        // The stored time is cleared once the timed recording starts.
        assertEquals("", AppPreferences.getInstance().get("TimeRecord", String.class));
        assertTrue(await(() -> RecordTest.recordings(sdcard).length == 1));
        // Lets 2.1 s of recording pass before saving.
        idleFor(2100);
        click(R.id.imgSave);
        RecordTest.stopped(RecordTest.runStartedService(service));
        assertEquals(1, StorageRecordDatabase.getInstance(app).getAllRecords().size());
    }

    @Test
    public void pastTimesAreRefusedAndCancelRemovesTheTimer() {
        startMain();
        int[] now = openPicker();
        // Candidates that are not later than now: now itself, one minute earlier and one hour
        // earlier.
        for (int[] time : new int[][]{{now[0], now[1]}, {now[0], now[1] - 1}, {now[0] - 1, now[1]}}) {
            // At minute 0 or hour 0 the earlier candidate would be negative, so it is skipped
            // rather than wrapped.
            if (time[0] < 0 || time[1] < 0) continue;
            pick(time[0], time[1]);
            assertEquals("Could not set the timer", latestToast());
            assertNull(alarms().peekNextScheduledAlarm());
            // The picker is reopened after each refusal so the next pick has a dialog to act on,
            // and now is read again in case the minute has turned.
            now = openPicker();
        }
        // At 23:59 no timer can be set today, and the item opens the picker again instead of the cancel dialog.
        pick((now[0] + (now[1] + 1) / 60) % 24, (now[1] + 1) % 60);
        click(R.id.itemTimer);
        if (now[0] == 23 && now[1] == 59) {
            assertTrue(ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
            return;
        }
        AlertDialog timed = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView title = timed.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        // With a timer set, the item opens a dialog whose title ends with the stored time.
        assertTrue(title.getText().toString().endsWith(AppPreferences.getInstance().get("TimeRecord", String.class)));
        // The first positive click asks to cancel and the second confirms it; afterwards no alarm
        // remains and the stored time is empty.
        timed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(alarms().peekNextScheduledAlarm());
        assertEquals("", AppPreferences.getInstance().get("TimeRecord", String.class));
    }

    /** Opens the drawer's timer picker and returns the hour and minute it starts at, the app's now. */
    private int[] openPicker() {
        click(R.id.itemTimer);
        ShadowTimePickerDialog picker = shadowOf((TimePickerDialog) ShadowDialog.getLatestDialog());
        return new int[]{picker.getHourOfDay(), picker.getMinute()};
    }

    private void pick(int hour, int minute) {
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The picker is moved to the time and confirmed with its positive button, as a user would.
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private ShadowAlarmManager alarms() {
        // The shadowed alarm service records scheduled alarms, which lets the tests inspect them
        // and fire them.
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }
}
