/*
 * Drives the main activity's settings screen through Robolectric and checks what each choice
 * changes: the save folder picked through the document tree picker, the auto-delete period, the
 * language and the about dialog. The nested provider answers the external storage documents
 * authority from real files under external storage, so a tree URI returned from the picker
 * resolves to a folder the record service can write into. The helpers open settings from the
 * options menu, pick an item from a row's list dialog, and restart the activity so that stored
 * preferences are read again. They also run the record service with each intent the app started.
 */
package com.example.vutha.audiorecord;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import com.example.vutha.audiorecord.model.Record;
import com.example.vutha.audiorecord.service.DeleteService;
import com.example.vutha.audiorecord.service.RecordService;
import com.example.vutha.audiorecord.utils.AppPreferences;
import com.example.vutha.audiorecord.utils.StorageRecordDatabase;
import com.recorder.music.soundrecorder.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestCase {

    /**
     * Serves documents from plain files: an id such as "primary:Music/a.mp3" names the path after
     * its first colon, relative to the external storage directory.
     */
    public static class ExternalStorageProvider extends DocumentsProvider {
        /**
         * An id without a colon gives indexOf -1, so the whole id is used as the relative path.
         */
        private static File file(String id) {
            return new File(Environment.getExternalStorageDirectory(), id.substring(id.indexOf(':') + 1));
        }

        private static MatrixCursor add(MatrixCursor cursor, String id) {
            // Every entry that is not a directory is reported as audio/mpeg, whatever the file
            // holds; name and type are read from disk at query time.
            cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, file(id).getName())
                    .add(Document.COLUMN_MIME_TYPE, file(id).isDirectory() ? Document.MIME_TYPE_DIR : "audio/mpeg");
            return cursor;
        }

        private static MatrixCursor cursor(String[] projection) {
            // A null projection falls back to the three columns that add fills.
            return new MatrixCursor(projection != null ? projection : new String[] {Document.COLUMN_DOCUMENT_ID,
                    Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE});
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor queryRoots(String[] projection) {
            // No roots are listed; the test reaches documents only through a tree URI it builds
            // itself.
            return new MatrixCursor(new String[] {DocumentsContract.Root.COLUMN_ROOT_ID});
        }

        @Override
        public Cursor queryDocument(String id, String[] projection) {
            return add(cursor(projection), id);
        }

        @Override
        public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder) {
            MatrixCursor cursor = cursor(projection);
            // Child ids are the parent id plus "/" and the file name, which keeps
            // isChildDocument's prefix test true for them.
            for (String name : file(parentId).list()) {
                add(cursor, parentId + "/" + name);
            }
            return cursor;
        }

        @Override
        public boolean isChildDocument(String parentId, String id) {
            // The trailing "/" keeps "primary:Music2" from counting as a child of "primary:Music".
            return id.startsWith(parentId + "/");
        }

        @Override
        public String createDocument(String parentId, String mimeType, String name) throws FileNotFoundException {
            try {
                // The MIME type is ignored and an empty file is created; if the file already
                // exists, the same id is still returned.
                file(parentId + "/" + name).createNewFile();
            } catch (IOException e) {
                // The overridden signature allows only FileNotFoundException, so the IO failure is
                // rethrown as one with the same message.
                throw new FileNotFoundException(e.getMessage());
            }
            return parentId + "/" + name;
        }

        @Override
        public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal) throws FileNotFoundException {
            // The mode string, such as "w" or "rw", is turned into ParcelFileDescriptor flags; a
            // missing file opened read-only fails with FileNotFoundException.
            return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode));
        }
    }

    /**
     * Opens settings as the options menu would, then idles so the settings views exist before text
     * or click looks them up.
     */
    private void openSettings() {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.itemSetting));
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Clicks a settings row, which must open an AlertDialog with a list, then clicks list position
     * item, passing the same value as the row id.
     */
    private void choose(int row, int item) {
        click(row);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(null, item, item);
        idle();
    }

    /**
     * Tears the activity down fully and starts it again; preferences survive, so this is how the
     * tests reach "the next start".
     */
    private void restart() {
        controller.pause().stop().destroy();
        startMain();
    }

    /**
     * The first call builds and creates the service and delivers the start with startId 1; a later
     * call reuses that instance and delivers the next started intent with startId 2, as a second
     * startService would.
     */
    private ServiceController<RecordService> runService(ServiceController<RecordService> service) {
        Intent intent = shadowOf(app).getNextStartedService();
        return service == null ? Robolectric.buildService(RecordService.class, intent).create().startCommand(0, 1)
                : service.withIntent(intent).startCommand(0, 2);
    }

    @Test
    public void theChosenTreeIsShownAndStoredAndNewRecordingsFollowIt() throws Exception {
        ProviderInfo info = new ProviderInfo();
        // The platform's external storage documents authority, so the tree URI built below is
        // handed to the provider registered here.
        info.authority = "com.android.externalstorage.documents";
        info.exported = info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(ExternalStorageProvider.class).create(info);
        startMain();
        openSettings();
        click(R.id.lnOpenFolder);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The folder picker must be an open-tree request sent with request code 12.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        assertEquals(12, picker.requestCode);
        File music = new File(sdcard, "Music");
        music.mkdirs();
        // Document id "primary:Music" maps, through file(), to the Music folder made just above.
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Music");
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
        idle();
        // The chosen tree is shown and stored as an absolute path with a trailing slash.
        assertEquals(music + "/", text(R.id.tvSaveFile));
        assertEquals(music + "/", AppPreferences.getInstance().get("LocalSaveFile", String.class));

        // A source that overrides nothing, so AudioRecord reads use the interface defaults.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {});
        // Tab 1 is the record tab; this click queues the first RecordService start, and the save
        // click below queues the second.
        click(tab(1).getView().findViewById(R.id.imgRecord));
        ServiceController<RecordService> service = runService(null);
        // Lets 1.2 s of recording pass before saving.
        idleFor(1200);
        click(tab(1).getView().findViewById(R.id.imgSave));
        runService(service);
        // The .nomedia file appearing in the chosen folder shows that the save was written there.
        await(() -> new File(music, ".nomedia").exists());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        List<Record> records = StorageRecordDatabase.getInstance(app).getAllRecords();
        assertEquals(1, records.size());
        // The record keeps the tree URI string, and its file path lies inside the chosen folder
        // and is named after its title.
        assertEquals(tree.toString(), records.get(0).getUriFile());
        File file = new File(records.get(0).getFilePath());
        assertEquals(new File(music, records.get(0).getTitle()), file);
        assertTrue(file.getName().endsWith(".mp3"));
        byte[] head = Files.readAllBytes(file.toPath());
        // The top 11 bits of the first two bytes must all be set, the MPEG audio frame sync, so
        // the file opens with a frame header.
        assertTrue(head.length > 0 && (head[0] & 0xff) == 0xff && (head[1] & 0xe0) == 0xe0);
        // Once a tree is chosen, nothing is written to the AudioRecorder folder on external
        // storage.
        assertFalse(new File(sdcard, "AudioRecorder/" + file.getName()).exists());
        assertTrue(new File(music, ".nomedia").exists());
    }

    @Test
    public void aPeriodSetRemovesOlderRecordingsAtTheNextStart() throws Exception {
        startMain();
        openSettings();
        // List position 1 is stored as TimeDeleteFile1 = 1 and labelled "after 1 day".
        choose(R.id.lnAutoDelete, 1);
        assertEquals(1, (int) AppPreferences.getInstance().get("TimeDeleteFile1", Integer.class));
        assertEquals(app.getString(R.string.after_1_day), text(R.id.tvAutoDelete));
        long now = System.currentTimeMillis();
        // One recording is three days old (3 × 86,400,000 ms) and one is a minute old; with a
        // one-day period only the first is past it.
        File old = new File(addRecording("old.mp3", now - 3 * 86_400_000L, 0).getFilePath());
        File fresh = new File(addRecording("fresh.mp3", now - 60_000L, 0).getFilePath());
        restart();
        // The restart starts DeleteService with the stored period in the checktime extra.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(DeleteService.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("checktime", 0));
        // Robolectric only records the start, so the service is run by hand and the test waits for
        // it to stop itself.
        ServiceController<DeleteService> service = Robolectric.buildService(DeleteService.class, intent).create().startCommand(0, 1);
        await(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertFalse(old.exists());
        assertTrue(fresh.exists());
        List<Record> records = StorageRecordDatabase.getInstance(app).getAllRecords();
        assertEquals(1, records.size());
        assertEquals("fresh.mp3", records.get(0).getTitle());
    }

    @Test
    public void aLanguageChosenAppliesAtTheNextStart() {
        startMain();
        openSettings();
        // Position 1 of the language list is stored as "de", and the toast says the change needs a
        // restart.
        choose(R.id.lnLanguage, 1);
        assertEquals("de", AppPreferences.getInstance().get("Language", String.class));
        assertEquals(app.getString(R.string.restart_app_apply_change), latestToast());
        restart();
        // After the restart the toolbar title is German, so the stored language is applied at
        // startup.
        assertEquals("Sprachrekorder", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        openSettings();
        assertEquals("Deutsch", text(R.id.tvLanguage));
    }

    @Test
    public void aboutShowsVersionTwo() {
        startMain();
        openSettings();
        click(R.id.lnAbout);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Version: 2.0", message.getText().toString());
    }
}
