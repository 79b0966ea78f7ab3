/*
 * Robolectric tests of the audio editor fragment that a row's bottom sheet opens. Each test fixes
 * the file's reported duration through ShadowMediaMetadataRetriever and opens the editor. It then
 * plays on ShadowMediaPlayer's fake clock, turns the pitch and tempo dials by touch or typed
 * value, seeks in five-second steps or saves a copy under a new name. Played positions are in
 * microseconds, so one second of fake time is 1_000_000.
 */
package com.example.vutha.audiorecord;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.vutha.audiorecord.model.Record;
import com.example.vutha.audiorecord.utils.AppPreferences;
import com.example.vutha.audiorecord.utils.StorageRecordDatabase;
import com.example.vutha.audiorecord.view.custom.CustomAudioFragment;
import com.example.vutha.audiorecord.view.custom.RecordListFragment;
import com.recorder.music.soundrecorder.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class EditorTest extends AppTestCase {

    /** Opens row 0's bottom sheet on the All tab and taps one of its buttons. */
    static void clickInSheet(RecordListFragment list, int buttonId) {
        // Row 0 is the first child of the RecyclerView; its menu button opens the sheet that the
        // latest dialog is taken from.
        RecyclerView rows = list.getView().findViewById(R.id.lvRecord);
        rows.getChildAt(0).findViewById(R.id.imgMorevert).performClick();
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
    }

    private CustomAudioFragment openEditor(String title, String millis) throws Exception {
        // The record is stored before startMain, so the All tab lists it once the activity starts.
        Record record = addRecording(title, System.currentTimeMillis(), 0);
        // The shadow reports this duration string for the path, so the editor sees a 5 s or 12 s
        // file although the file holds only 2048 zero bytes.
        ShadowMediaMetadataRetriever.addMetadata(record.getFilePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, millis);
        // A later launch: the first one empties the store of a reinstall.
        AppPreferences.getInstance().put("reinstall_app", 1);
        startMain();
        clickInSheet(tab(0), R.id.btnEdit);
        idle();
        // The editor replaces what lnMainTain holds, so it is read back from that container.
        return (CustomAudioFragment) activity.getSupportFragmentManager().findFragmentById(R.id.lnMainTain);
    }

    private static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // DOWN, MOVE and UP at one point with one timestamp act as a single tap at (x, y).
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    private void typeValue(CustomAudioFragment editor, int buttonId, String value) {
        click(editor.getView().findViewById(buttonId));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_input)).setText(value);
        // OK either applies the typed value or refuses it with a toast; the tests then read the
        // label and the editor's fields.
        click(dialog.findViewById(R.id.tv_ok));
    }

    private void saveAs(CustomAudioFragment editor, String name) {
        Toolbar toolbar = editor.getView().findViewById(R.id.toolbar);
        // Fires the save item through the fragment's own toolbar menu, as tapping it would.
        toolbar.getMenu().performIdentifierAction(R.id.item_save, 0);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_input_name)).setText(name);
        click(dialog.findViewById(R.id.tv_next));
    }

    private String text(CustomAudioFragment editor, int id) {
        return ((TextView) editor.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void dialsTypedValuesPlaySeekAndSaveAsANewFile() throws Exception {
        CustomAudioFragment editor = openEditor("a.mp3", "5000");
        View view = editor.getView();
        assertEquals("a.mp3", ((Toolbar) view.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("00:05", text(editor, R.id.tv_run_end));

        click(view.findViewById(R.id.iv_play));
        idleFor(1000);
        // One second of fake time at normal tempo plays one second.
        assertEquals(1_000_000, editor.player.getPlayedDuration());
        assertEquals("00:01", text(editor, R.id.tv_run_start));

        // A touch at the dial's right (0 degrees) lands on 225 of its 270 degrees.
        View pitchDial = view.findViewById(R.id.seekbar_pitch);
        touch(pitchDial, pitchDial.getWidth(), pitchDial.getHeight() / 2f);
        // 225 of 270 degrees is 5/6 of the dial: 5/6 × 24 − 12 = +8 semitones, on a range of −12
        // to +12.
        assertEquals("Pitch: +8.0", text(editor, R.id.tv_pitch));
        assertEquals(8f, editor.pitchSemitones, 0f);
        View tempoDial = view.findViewById(R.id.seekbar_tempo);
        // A touch at the top lands halfway round the dial, 135 of 270 degrees; halfway along the
        // 25%–250% range is 137.5%, shown as 138%.
        touch(tempoDial, tempoDial.getWidth() / 2f, 0);
        assertEquals("Tempo: 138%", text(editor, R.id.tv_tempo));
        long released = editor.player.getPlayedDuration();
        idleFor(1000);
        // The shown 138% is also the rate played at: one more second of fake time advances
        // playback by 1,380,000 µs.
        assertEquals(released + 1_380_000, editor.player.getPlayedDuration(), 1);

        click(view.findViewById(R.id.iv_fast_next));
        // From 2.38 s, a five-second step would pass the 5 s end, so it stops one second short, at
        // 4 s.
        assertEquals(4_000_000, editor.player.getPlayedDuration());
        SeekBar seekBar = view.findViewById(R.id.seekbar_time_play);
        // A touch left of the bar sets progress 0 and seeks playback back to the start.
        touch(seekBar, -1, 0);
        assertEquals(0, seekBar.getProgress());
        assertEquals(0, editor.player.getPlayedDuration());

        typeValue(editor, R.id.iv_input_pitch, "-3");
        assertEquals("Pitch: -3.0", text(editor, R.id.tv_pitch));
        typeValue(editor, R.id.iv_input_tempo, "150");
        assertEquals("Tempo: 150%", text(editor, R.id.tv_tempo));
        assertEquals(1.5f, editor.tempoRatio, 0f);
        // A lone minus, a blank and a lone dot are each refused, and the earlier value stays in
        // place.
        typeValue(editor, R.id.iv_input_pitch, "-");
        assertEquals(app.getString(R.string.please_input_value), latestToast());
        assertEquals(-3f, editor.pitchSemitones, 0f);
        typeValue(editor, R.id.iv_input_tempo, " ");
        assertEquals(app.getString(R.string.please_input_value), latestToast());
        typeValue(editor, R.id.iv_input_tempo, ".");
        assertEquals(1.5f, editor.tempoRatio, 0f);

        // An empty name and "a" both count as the existing name, and a name containing ? is
        // refused.
        saveAs(editor, "");
        assertEquals(app.getString(R.string.same_name_file), latestToast());
        saveAs(editor, "a");
        assertEquals(app.getString(R.string.same_name_file), latestToast());
        saveAs(editor, "b?c");
        assertEquals(app.getString(R.string.file_can_not_contain_special_character), latestToast());
        saveAs(editor, "b");
        File saved = new File(sdcard, "AudioRecorder/b.mp3");
        // The copy is written off the main thread; await polls until the store holds a second
        // record, and idle then lets the toast post.
        await(() -> StorageRecordDatabase.getInstance(app).getAllRecords().size() >= 2);
        idle();
        // The copy has the source's 2048 bytes and keeps the .mp3 extension, and the toast ends
        // with its full path.
        assertEquals(2048, saved.length());
        assertTrue(latestToast().endsWith(saved.getAbsolutePath()));
        RecyclerView rows = ((RecordListFragment) tab(0)).getView().findViewById(R.id.lvRecord);
        // The All tab now lists both the source and the copy.
        assertEquals(2, rows.getAdapter().getItemCount());

        // A refused name leaves no "Saving..." dialog for the next return to the app.
        saveAs(editor, "");
        // Runs the full pause, stop, restart, start and resume cycle, so the return-to-app path
        // runs before the dialog check.
        controller.pause().stop().restart().start().resume();
        idle();
        Dialog latest = ShadowDialog.getLatestDialog();
        assertFalse(latest instanceof ProgressDialog && latest.isShowing());
        assertTrue(saved.exists());
    }

    @Test
    public void typedValuesAreClampedToTheDialRanges() throws Exception {
        CustomAudioFragment editor = openEditor("a.mp3", "5000");
        // 13 is clamped to 12 and −12.5 to −12 semitones; tempo 251 is clamped to 250% and 24 to
        // 25%, and the stored ratio is percent / 100.
        typeValue(editor, R.id.iv_input_pitch, "13");
        assertEquals(12f, editor.pitchSemitones, 0f);
        assertEquals("Pitch: +12.0", text(editor, R.id.tv_pitch));
        typeValue(editor, R.id.iv_input_pitch, "-12.5");
        assertEquals(-12f, editor.pitchSemitones, 0f);
        assertEquals("Pitch: -12.0", text(editor, R.id.tv_pitch));
        typeValue(editor, R.id.iv_input_tempo, "251");
        assertEquals(2.5f, editor.tempoRatio, 0f);
        assertEquals("Tempo: 250%", text(editor, R.id.tv_tempo));
        typeValue(editor, R.id.iv_input_tempo, "24");
        assertEquals(0.25f, editor.tempoRatio, 0f);
        assertEquals("Tempo: 25%", text(editor, R.id.tv_tempo));
    }

    @Test
    public void seekingStepsFiveSecondsAndStopsASecondFromEitherEnd() throws Exception {
        // A 12 s file leaves room to step in both directions.
        CustomAudioFragment editor = openEditor("a.mp3", "12000");
        View view = editor.getView();
        click(view.findViewById(R.id.iv_play));
        idleFor(3000);
        // From 3 s, a step back would pass the start, so it stops at 1 s. Then +5 gives 6 s, +5
        // gives 11 s (one second before the 12 s end), and a step back gives 6 s.
        click(view.findViewById(R.id.iv_fast_previous));
        assertEquals(1_000_000, editor.player.getPlayedDuration());
        click(view.findViewById(R.id.iv_fast_next));
        assertEquals(6_000_000, editor.player.getPlayedDuration());
        click(view.findViewById(R.id.iv_fast_next));
        assertEquals(11_000_000, editor.player.getPlayedDuration());
        click(view.findViewById(R.id.iv_fast_previous));
        assertEquals(6_000_000, editor.player.getPlayedDuration());
    }

    @Test
    public void aFileThatCannotBeOpenedIsNotPlayed() throws Exception {
        CustomAudioFragment editor = openEditor("a.mp3", "5000");
        // The file is deleted after the editor has opened, so pressing play fails and shows the
        // error toast instead of playing.
        new File(sdcard, "AudioRecorder/a.mp3").delete();
        click(editor.getView().findViewById(R.id.iv_play));
        assertEquals(app.getString(R.string.error_xiaomi), latestToast());
    }
}
