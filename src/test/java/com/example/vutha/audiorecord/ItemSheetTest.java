/*
 * Drives the action sheet that each list row opens, and checks the dialog, toast, file, intent or
 * list change that each button leads to. Every test starts from two recordings: b.mp3 at NOON and
 * a.mp3 a day earlier. Tab 0 lists the newest first, so b is at position 0 and a at position 1.
 * Only a starts in the favorite tab, so the favorite button adds b on its first tap. The sheet
 * helper returns the dialog a button opens, and rename types into that dialog and confirms it.
 */
package com.example.vutha.audiorecord;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.example.vutha.audiorecord.utils.AppPreferences;
import com.recorder.music.soundrecorder.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.text.SimpleDateFormat;

import static com.example.vutha.audiorecord.ListTest.DAY;
import static com.example.vutha.audiorecord.ListTest.NOON;
import static com.example.vutha.audiorecord.ListTest.list;
import static com.example.vutha.audiorecord.ListTest.row;
import static com.example.vutha.audiorecord.ListTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ItemSheetTest extends AppTestCase {
    /**
     * The app shows this message for a name that is already taken, and the rename test also
     * expects it for a blank name.
     */
    private static final String TAKEN = "A file with this name already exists";
    private File folder;

    @Before
    public void twoRecordings() throws Exception {
        // Marks the app as already started once, so startMain keeps the two recordings added
        // below.
        AppPreferences.getInstance().put("reinstall_app", 1);
        folder = new File(sdcard, "AudioRecorder");
        addRecording("a.mp3", NOON - DAY, 1);
        addRecording("b.mp3", NOON, 0);
    }

    /** Opens the sheet of a row in a tab and taps one of its buttons; returns the dialog that follows. */
    private Dialog sheet(int tab, int position, int button) {
        // The three-dot button opens the sheet as the latest dialog. The tapped button may then
        // open its own dialog, which becomes the latest, so the caller gets that follow-up dialog
        // rather than the sheet.
        click(row(list(tab(tab)), position).findViewById(R.id.imgMorevert));
        click(ShadowDialog.getLatestDialog().findViewById(button));
        return ShadowDialog.getLatestDialog();
    }

    private String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void rename(Dialog dialog, String name) {
        ((EditText) dialog.findViewById(R.id.edtRename)).setText(name);
        // On a refused name the dialog stays open, so the same dialog can be renamed again.
        click(dialog.findViewById(R.id.btnYes));
    }

    @Test
    public void detailsShowTheRecording() {
        startMain();
        // Position 1 in tab 0 is a.mp3, the older of the two recordings.
        Dialog details = sheet(0, 1, R.id.btnDetail);
        assertEquals("Title: a.mp3", text(details, R.id.tvTitle));
        assertEquals("File path: " + new File(folder, "a.mp3").getAbsolutePath(), text(details, R.id.tvFilePath));
        assertEquals("Duration: 00:05", text(details, R.id.tvDuaration));
        assertEquals("Size: 2.00 Kb", text(details, R.id.tvSize));
        // Only the date part is checked exactly. It is formatted in the JVM's default zone, as the
        // app's own text must be.
        assertTrue(text(details, R.id.tvDateTime).matches("Date added: \\d\\d:\\d\\d, " + new SimpleDateFormat("dd/MM/yyyy").format(NOON - DAY)));
    }

    @Test
    public void renameRefusesEmptySpecialAndTakenNamesAndRenamesTheFile() {
        startMain();
        Dialog dialog = sheet(0, 1, R.id.btnRename);
        // A blank name gets the same message as a taken one, and the dialog waits for another try.
        rename(dialog, " ");
        assertEquals(TAKEN, latestToast());
        assertTrue(dialog.isShowing());
        rename(dialog, "a:b");
        assertEquals("The name can't contain special characters", latestToast());
        assertTrue(dialog.isShowing());
        // The name b becomes b.mp3, which exists, so nothing is renamed and a.mp3 is still on
        // disk.
        rename(dialog, "b");
        assertEquals(TAKEN, latestToast());
        assertTrue(new File(folder, "a.mp3").exists());

        // The name c is free, so the file moves to c.mp3 and the row's title follows.
        rename(sheet(0, 1, R.id.btnRename), "c");
        assertFalse(new File(folder, "a.mp3").exists());
        assertTrue(new File(folder, "c.mp3").exists());
        assertEquals("c.mp3", title(list(tab(0)), 1));
    }

    @Test
    public void renameOfAFileThatIsGoneKeepsTheRecord() {
        startMain();
        // The file is removed behind the app's back, so the rename fails and the row keeps its old
        // title.
        new File(folder, "a.mp3").delete();
        rename(sheet(0, 1, R.id.btnRename), "c");
        assertEquals("Could not rename the file", latestToast());
        assertEquals("a.mp3", title(list(tab(0)), 1));
    }

    @Test
    public void deleteAsksThenRemovesFileAndRow() {
        startMain();
        // Position 0 is b.mp3, and its delete button asks first through an AlertDialog.
        AlertDialog confirm = (AlertDialog) sheet(0, 0, R.id.btnDelete);
        click(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
        assertFalse(new File(folder, "b.mp3").exists());
        RecyclerView list = list(tab(0));
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("a.mp3", title(list, 0));
    }

    @Test
    public void shareAndOpenWithHandTheFileToOtherApps() {
        startMain();
        // Both share and open-with hand out this content URI from the app's provider, not a plain
        // file path.
        Uri uri = Uri.parse("content://com.recorder.music.soundrecorder.provider/external/AudioRecorder/b.mp3");
        sheet(0, 0, R.id.btnShare);
        // Share wraps an ACTION_SEND intent, which carries the URI as its stream, inside a
        // chooser.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));

        sheet(0, 0, R.id.btnOpenFileWith);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(uri, view.getData());
        // The viewer is given read permission on the URI, which it needs to open a provider URI.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void favoriteOnAndOffIsFollowedByTheFavoriteTab() {
        startMain();
        // b.mp3 is not a favorite yet, so this tap adds it. The favorite tab then lists b before
        // a, newest first.
        sheet(0, 0, R.id.btnAddFavorite);
        assertEquals("Added to favorites", latestToast());
        RecyclerView favorites = list(tab(2));
        assertEquals(2, favorites.getAdapter().getItemCount());
        assertEquals("b.mp3", title(favorites, 0));
        // The same button toggles the favorite off again and leaves only a.mp3 in the tab.
        sheet(0, 0, R.id.btnAddFavorite);
        assertEquals("Removed from favorites", latestToast());
        assertEquals(1, favorites.getAdapter().getItemCount());
        assertEquals("a.mp3", title(favorites, 0));
    }
}
