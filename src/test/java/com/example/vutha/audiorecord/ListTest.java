/*
 * Tests the recording list tabs: newest-first order with day headers, the play, pause, skip and
 * seek controls, files that cannot play, long-press selection with delete, and search. It also
 * supplies the DAY and NOON constants and the list, row and title helpers that ItemSheetTest
 * imports. Each test runs with the default zone set to UTC and puts the JVM's zone back afterward.
 * The row helper forces a measure and layout, so the RecyclerView has bound view holders to
 * return.
 */
package com.example.vutha.audiorecord;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.vutha.audiorecord.utils.AppPreferences;
import com.example.vutha.audiorecord.view.custom.RecordListFragment;
import com.recorder.music.soundrecorder.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ListTest extends AppTestCase {
    /**
     * Milliseconds in one day.
     */
    static final long DAY = 86400000L;
    static final long NOON = 1710072000000L; // 2024-03-10 12:00 UTC

    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void notTheFirstStartInUtc() {
        // The first start after an install empties the store; these tests start later.
        AppPreferences.getInstance().put("reinstall_app", 1);
        // In UTC, NOON is noon local time, so the header dates match the dates written in the
        // tests.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** The row at a position, after the list has laid its rows out. */
    static View row(RecyclerView list, int position) {
        // Without a measure and layout the RecyclerView has no bound holders. A height of 4000 px
        // leaves room to lay out every row of these short lists.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String title(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.tvTitle)).getText().toString();
    }

    static RecyclerView list(RecordListFragment fragment) {
        // The fragment's own view holds the list, so each tab or page gives its own RecyclerView.
        return fragment.getView().findViewById(R.id.lvRecord);
    }

    /** The row that shows the playing mark, or -1. */
    private static int marked(RecyclerView list) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // The visible wave bar is the playing mark, and at most one row is expected to show
            // it.
            if (row(list, i).findViewById(R.id.wave_bar).getVisibility() == View.VISIBLE) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void listsNewestFirstWithDayHeadersAndPlaysPausesSkipsSeeksAndPlaysATappedRow() throws Exception {
        // Two recordings share March 10 an hour apart, and the third is a day earlier.
        addRecording("old.mp3", NOON - DAY, 0);
        addRecording("morning.mp3", NOON - 3600000, 0);
        addRecording("noon.mp3", NOON, 0);
        startMain();
        RecordListFragment all = tab(0);
        RecyclerView list = list(all);
        assertEquals("noon.mp3", title(list, 0));
        assertEquals("morning.mp3", title(list, 1));
        assertEquals("old.mp3", title(list, 2));
        // A header shows only on the first row of each day. Noon shows Mar 10 2024, morning shares
        // that day and hides its header, and old starts the day before.
        TextView header = row(list, 0).findViewById(R.id.tvDateTimeInput);
        assertTrue(header.isShown() && header.getText().toString().contains("Mar 10 2024"));
        assertFalse(row(list, 1).findViewById(R.id.tvDateTimeInput).isShown());
        assertTrue(row(list, 2).findViewById(R.id.tvDateTimeInput).isShown());

        View play = all.getView().findViewById(R.id.btnPlay);
        // With nothing playing, play starts the first row. A second tap pauses and a third
        // resumes.
        click(play);
        assertEquals(0, marked(list));
        assertTrue(all.mediaPlayer.isPlaying());
        click(play);
        assertFalse(all.mediaPlayer.isPlaying());
        click(play);
        assertTrue(all.mediaPlayer.isPlaying());
        // Next moves the mark to row 1 while playback continues, and previous brings it back to
        // row 0.
        click(all.getView().findViewById(R.id.btnNext));
        assertEquals(1, marked(list));
        assertTrue(all.mediaPlayer.isPlaying());
        click(all.getView().findViewById(R.id.btnPrevious));
        assertEquals(0, marked(list));

        SeekBar seekBar = all.getView().findViewById(R.id.seekbar);
        // A down and an up at the bar's middle seek playback, and the check allows a position
        // between 2 and 3 seconds.
        touch(seekBar, MotionEvent.ACTION_DOWN);
        touch(seekBar, MotionEvent.ACTION_UP);
        int position = all.mediaPlayer.getCurrentPosition();
        assertTrue("at " + position, position > 2000 && position < 3000);

        // Tapping a row plays that row directly, even when it is not next in line.
        click(row(list, 2));
        assertEquals(2, marked(list));
        assertTrue(all.mediaPlayer.isPlaying());

        // The current player is kept: after a Stop broadcast and another tap on play, that player
        // must have been released, which ShadowMediaPlayer reports as END.
        MediaPlayer stopped = all.mediaPlayer;
        broadcast("Stop");
        click(play);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(stopped).getState());
    }

    @Test
    public void aDayHeaderFollowsTheDateInThePhonesTimeZone() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+07:00"));
        long midnight = NOON - 19 * 3600000; // 2024-03-10 00:00 at UTC+7
        // Local midnight is 17:00 UTC on March 9. late.mp3 is at 15:30 UTC, which is 22:30 on
        // March 9 local time. early.mp3 is at 18:00 UTC, which is 01:00 on March 10 local time. In
        // UTC both fall on March 9, so only the phone's zone splits them into two days.
        addRecording("late.mp3", midnight - 5400000, 0);
        addRecording("early.mp3", midnight + 3600000, 0);
        startMain();
        RecyclerView list = list(tab(0));
        // early.mp3 is newer and comes first, so late.mp3 is row 1 and heads its own day.
        assertEquals("late.mp3", title(list, 1));
        TextView header = row(list, 1).findViewById(R.id.tvDateTimeInput);
        assertTrue(header.isShown() && header.getText().toString().contains("Mar 09 2024"));
    }

    private void touch(SeekBar seekBar, int action) {
        // The event lands at the bar's center, and idle then runs whatever the touch posted to the
        // main looper.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                action, seekBar.getWidth() / 2f, seekBar.getHeight() / 2f, 0));
        idle();
    }

    @Test
    public void aFileThatCannotPlayShowsItsMessageAndPlaybackMovesOnWhileANextOneExists() throws Exception {
        // By time the rows are bad at 0, good at 1 and last at 2. Both bad and last are refused.
        refuse(addRecording("last.mp3", NOON - 2 * DAY, 0).getFilePath());
        addRecording("good.mp3", NOON - DAY, 0);
        refuse(addRecording("bad.mp3", NOON, 0).getFilePath());
        startMain();
        RecordListFragment all = tab(0);
        RecyclerView list = list(all);
        // bad.mp3 fails, so its message shows and playback moves on to good.mp3 in row 1.
        click(row(list, 0));
        assertEquals("This file can't be played", latestToast());
        assertEquals(1, marked(list));
        assertTrue(all.mediaPlayer.isPlaying());
        // last.mp3 fails with no row after it, so the fragment is left without a player.
        click(row(list, 2));
        assertNull(all.mediaPlayer);
    }

    private void refuse(String path) {
        // ShadowMediaPlayer throws this IOException when that data source is set, just as an
        // unreadable file would.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(path)), new IOException("unreadable"));
    }

    @Test
    public void aLongPressStartsSelectionAndTheSelectedRecordingsAreDeleted() throws Exception {
        addRecording("a.mp3", NOON - DAY, 0);
        addRecording("b.mp3", NOON, 0);
        startMain();
        RecyclerView list = list(tab(0));
        // A long press enters action mode with that row checked, and the bar's title counts the
        // selected rows.
        row(list, 1).performLongClick();
        idle();
        CheckBox box = row(list, 1).findViewById(R.id.checkBox);
        assertTrue(box.isShown() && box.isChecked());
        ActionBarContextView bar = find(activity.getWindow().getDecorView(), ActionBarContextView.class);
        assertEquals("1", bar.getTitle().toString());
        // Select all raises the count to 2. Delete then asks first, and confirming removes both
        // rows and both files.
        clickAction(bar, R.id.itemClickAll);
        assertEquals("2", bar.getTitle().toString());
        clickAction(bar, R.id.itemDelete);
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(0, list.getAdapter().getItemCount());
        assertFalse(new File(sdcard, "AudioRecorder/a.mp3").exists() || new File(sdcard, "AudioRecorder/b.mp3").exists());
    }

    private void clickAction(ActionBarContextView bar, int id) {
        ActionMenuView menu = find(bar, ActionMenuView.class);
        // This looks through the action-mode menu for the item view with the id and clicks it.
        // Every child is taken to be an ActionMenuItemView.
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (((ActionMenuItemView) menu.getChildAt(i)).getItemData().getItemId() == id) {
                click(menu.getChildAt(i));
            }
        }
    }

    /**
     * A depth-first search that returns the first view of the type, the given view included, or
     * null when none is found.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void searchFiltersTheListByTitleAndPlaysAMatch() throws Exception {
        addRecording("Meeting.mp3", NOON - DAY, 0);
        addRecording("song.mp3", NOON - 3600000, 0);
        // team meeting.mp3 is the newest and cannot play, so it is the first match and its tap
        // shows the message.
        refuse(addRecording("team meeting.mp3", NOON, 0).getFilePath());
        startMain();
        // The search option places a RecordListFragment page in the lnMainTain container, with its
        // own toolbar and search field.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.itemSearch));
        idle();
        RecordListFragment search = (RecordListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.lnMainTain);
        Toolbar toolbar = search.getView().findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.itemSearch).getActionView()).setQuery("meeting", false);
        idle();
        // The query meeting matches Meeting.mp3 and team meeting.mp3 whatever their case, and
        // leaves out song.mp3.
        RecyclerView list = list(search);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("team meeting.mp3", title(list, 0));
        assertEquals("Meeting.mp3", title(list, 1));

        click(row(list, 0));
        assertEquals("This file can't be played", latestToast());
        click(row(list, 1));
        assertTrue(search.mediaPlayer.isPlaying());
        // Leaving the search page ends its progress updates.
        TextView time = search.getView().findViewById(R.id.tvTimeRun);
        activity.getSupportFragmentManager().popBackStackImmediate();
        // Two seconds of looper time must leave the shown time unchanged once the page is gone.
        String shown = time.getText().toString();
        idleFor(2000);
        assertEquals(shown, time.getText().toString());
    }
}
