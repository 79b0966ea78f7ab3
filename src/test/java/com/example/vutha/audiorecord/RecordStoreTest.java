/*
 * Tests StorageRecordDatabase and AppPreferences directly, without starting the activity. It
 * covers how listing prunes rows and files, the upgrade of a version 1 database file, and the
 * defaults that preferences give for missing keys. Records are read both through getAllRecords and
 * by raw SQL on the Record table, so a test can tell a row removed from the table from one only
 * left out of the list.
 */
package com.example.vutha.audiorecord;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.DocumentsContract;

import com.example.vutha.audiorecord.model.Record;
import com.example.vutha.audiorecord.utils.AppPreferences;
import com.example.vutha.audiorecord.utils.StorageRecordDatabase;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class RecordStoreTest extends AppTestCase {

    private static final long DAY = 86_400_000L;
    /**
     * A document tree URI for the Music folder of primary storage. The files below are written
     * under AudioRecorder instead, outside that tree.
     */
    private static final String TREE = DocumentsContract.buildTreeDocumentUri(
            "com.android.externalstorage.documents", "primary:Music").toString();

    private StorageRecordDatabase store() {
        return StorageRecordDatabase.getInstance(app);
    }

    private List<String> titles(List<Record> records) {
        List<String> titles = new ArrayList<>();
        for (Record record : records) {
            titles.add(record.getTitle());
        }
        return titles;
    }

    private List<String> rows() {
        List<String> titles = new ArrayList<>();
        // Ordering by id gives the rows in insertion order.
        try (Cursor cursor = store().getReadableDatabase().rawQuery("SELECT Title FROM Record ORDER BY id", null)) {
            while (cursor.moveToNext()) {
                titles.add(cursor.getString(0));
            }
        }
        return titles;
    }

    private File file(String title) throws Exception {
        File file = new File(sdcard, "AudioRecorder/" + title);
        file.getParentFile().mkdirs();
        // Each file holds 1024 zero bytes, so its path exists on disk.
        Files.write(file.toPath(), new byte[1024]);
        return file;
    }

    /** A recording whose row names a tree that doesn't hold it. */
    private File addTreeRecording(String title) throws Exception {
        File file = file(title);
        // The last argument stores the tree URI in the row, while the file itself sits at its own
        // path.
        store().addRecord(title, file.getAbsolutePath(), 5000, "1.00 Kb", TREE);
        return file;
    }

    @Test
    public void listingDropsRowsOfMissingFilesAndRemovesThoseOlderThanThePeriod() throws Exception {
        long now = System.currentTimeMillis();
        // With this period set to 2, a recording three days old is removed with its file, and one
        // a day and a minute old is kept.
        AppPreferences.getInstance().put("TimeDeleteFile1", 2);
        // The row of gone.mp3 names a file that no longer exists.
        new File(addRecording("gone.mp3", now, 0).getFilePath()).delete();
        File old = new File(addRecording("old.mp3", now - 3 * DAY, 0).getFilePath());
        addRecording("recent.mp3", now - DAY - 60_000L, 0);
        addTreeRecording("tree.mp3");
        // This row names a tree but has no file at its path.
        store().addRecord("treegone.mp3", new File(sdcard, "AudioRecorder/treegone.mp3").getPath(), 5000, "1 Kb", TREE);

        // The rows of gone, old and treegone leave both the list and the table. tree.mp3 stays
        // because its file exists.
        assertEquals(List.of("recent.mp3", "tree.mp3"), titles(store().getAllRecords()));
        assertEquals(List.of("recent.mp3", "tree.mp3"), rows());
        assertFalse(old.exists());
    }

    @Test
    public void aVersionOneStoreIsUpgradedWithItsRows() throws Exception {
        File file = file("v1.mp3");
        // The store opens its database at this path, so a file written here first is the one it
        // upgrades.
        File dbFile = new File(sdcard, "AudioRecorder/.db/AudioRecorder");
        dbFile.getParentFile().mkdirs();
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        // This is the version 1 schema, with no column for a tree URI. After the upgrade the row's
        // getUriFile is null and the version reads 2.
        v1.execSQL("CREATE TABLE Record (id INTEGER PRIMARY KEY AUTOINCREMENT, Title TEXT, FilePath TEXT, "
                + "Duaration LONG, Size TEXT, DateTime LONG, AddToFavorite INTEGER)");
        v1.execSQL("INSERT INTO Record (Title, FilePath, Duaration, Size, DateTime, AddToFavorite) VALUES (?, ?, ?, ?, ?, ?)",
                new Object[]{"v1.mp3", file.getAbsolutePath(), 4000, "1 Kb", System.currentTimeMillis(), 1});
        // Version 1 is below the store's version, so opening the store runs its upgrade.
        v1.setVersion(1);
        v1.close();

        List<Record> records = store().getAllRecords();
        assertEquals(1, records.size());
        assertEquals("v1.mp3", records.get(0).getTitle());
        assertEquals(file.getAbsolutePath(), records.get(0).getFilePath());
        assertEquals(4000, records.get(0).getDuration());
        assertEquals(1, records.get(0).getAddFavorite());
        assertNull(records.get(0).getUriFile());
        assertEquals(2, store().getReadableDatabase().getVersion());
    }

    @Test
    public void preferencesGiveTheEmptyValueOfTheirTypeWhenMissing() {
        AppPreferences preferences = AppPreferences.getInstance();
        // A missing key gives the empty value of its type: an empty string, 0 or false. The
        // three-argument get returns the default it was passed, here null.
        assertEquals("", preferences.get("PASSWORD", String.class));
        assertEquals(0, (int) preferences.get("TimeDeleteFile1", Integer.class));
        assertEquals(false, preferences.get("SwitchNotification", Boolean.class));
        assertNull(preferences.get("LocalSaveFile", String.class, null));
        preferences.put("PASSWORD", "1234");
        // After remove, the key reads as missing again.
        preferences.remove("PASSWORD");
        assertEquals("", preferences.get("PASSWORD", String.class));
    }
}
