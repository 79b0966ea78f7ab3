/*
 * Robolectric tests of the drawer's recording settings. They choose rows from the latest
 * AlertDialog's list and press the limit dialog's plus, minus and confirm buttons. They then check
 * toasts, the LIMITED_TIME preference and, in the first test, a real recording through
 * RecordService, using RecordTest's feedTone, runStartedService and stopped helpers.
 */
package com.example.vutha.audiorecord;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.vutha.audiorecord.service.RecordService;
import com.example.vutha.audiorecord.utils.AppPreferences;
import com.example.vutha.audiorecord.utils.StorageRecordDatabase;
import com.recorder.music.soundrecorder.R;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DrawerTest extends AppTestCase {

    @Test
    public void formatBitrateAndLimitShapeTheNextRecording() throws Exception {
        startMain();
        click(R.id.itemFormat);
        // Row 1 of the format list is M4A, as the toast confirms.
        choose(1);
        assertEquals("File type: M4A", latestToast());
        click(R.id.itemBitrate);
        ListView bitrates = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Three bitrates are offered; row 1, 192 kbps, reappears in the file name as _192kbs.
        assertEquals(3, bitrates.getAdapter().getCount());
        assertEquals("192 kbps", bitrates.getAdapter().getItem(1));
        choose(1);
        click(R.id.itemLimited);
        // A single plus press before confirming gives the one-minute limit that the toast reports.
        click(dialogView(R.id.btnAdd));
        click(dialogView(R.id.btnYesLimited));
        assertEquals("Limited time: 1 minutes", latestToast());

        RecordTest.feedTone();
        click(R.id.imgRecord);
        ServiceController<RecordService> service = RecordTest.runStartedService(null);
        // await polls because the recording file is created on the service's own thread.
        assertTrue(await(() -> RecordTest.recordings(sdcard).length == 1));
        File file = RecordTest.recordings(sdcard)[0];
        // At 59 s of fake time the one-minute limit has not been reached, so the service has not
        // stopped itself.
        idleFor(59_000);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        // 1.2 s more passes the limit, and the record screen must be back at rest: timer 00:00,
        // save button hidden and the screen not locked.
        idleFor(1_200);
        assertEquals("00:00", ((TextView) activity.findViewById(R.id.tvTime)).getText().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.imgSave).getVisibility());
        assertFalse(activity.isLocked);
        RecordTest.stopped(service);
        // The file name carries the chosen bitrate and format, and the store's first record is
        // titled with that same name.
        assertTrue(file.getName().endsWith("_192kbs.m4a"));
        assertEquals(file.getName(), StorageRecordDatabase.getInstance(app).getAllRecords().get(0).getTitle());
    }

    @Test
    public void theLimitStaysBetweenUnlimitedAndThreeHundredMinutes() {
        // Starting from one minute means two minus presses try to go below zero.
        AppPreferences.getInstance().put("LIMITED_TIME", 1);
        startMain();
        click(R.id.itemLimited);
        TextView text = (TextView) dialogView(R.id.tvTime);
        assertEquals("1 minutes", text.getText().toString());
        click(dialogView(R.id.btnMinus));
        click(dialogView(R.id.btnMinus));
        // Zero is the seek bar's floor and means unlimited; the second minus press does not go
        // past it.
        assertEquals(0, ((SeekBar) dialogView(R.id.seekBar)).getProgress());
        assertEquals("Unlimited time", text.getText().toString());
        click(dialogView(R.id.btnYesLimited));
        assertEquals("No time limit set", latestToast());
        assertEquals(0, (int) AppPreferences.getInstance().get("LIMITED_TIME", Integer.class));

        click(R.id.itemLimited);
        // 301 plus presses try to pass the top; both the label and the saved value stop at 300.
        for (int i = 0; i < 301; i++) {
            // Plain performClick with no idle, since only the count matters here and the label is
            // read once afterwards.
            dialogView(R.id.btnAdd).performClick();
        }
        assertEquals("300 minutes", ((TextView) dialogView(R.id.tvTime)).getText().toString());
        click(dialogView(R.id.btnYesLimited));
        assertEquals(300, (int) AppPreferences.getInstance().get("LIMITED_TIME", Integer.class));
    }

    private View dialogView(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    /**
     * Clicks a list row by position without a row view, then idles so the handler and its toast
     * run.
     */
    private void choose(int position) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, position);
        idle();
    }
}
