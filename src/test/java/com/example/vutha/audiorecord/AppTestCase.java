package com.example.vutha.audiorecord;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.example.vutha.audiorecord.model.Record;
import com.example.vutha.audiorecord.utils.StorageRecordDatabase;
import com.example.vutha.audiorecord.view.activity.MainActivity;
import com.recorder.music.soundrecorder.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up for the app's tests: external storage in target/sdcard, emptied before each
 * test; the record store's singleton dropped after each; helpers that start MainActivity as a
 * user would once the permissions are granted.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected Application app;
    protected File sdcard;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    private int nextId = 1;

    @Before
    public void setUpStorage() {
        app = RuntimeEnvironment.getApplication();
        sdcard = new File("target/sdcard").getAbsoluteFile();
        deleteTree(sdcard);
        sdcard.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
        // Every media file plays for five seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    @After
    public void tearDownApp() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        Field instance = StorageRecordDatabase.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        StorageRecordDatabase database = (StorageRecordDatabase) instance.get(null);
        if (database != null) {
            database.close();
        }
        instance.set(null, null);
    }

    protected void grantAll() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.INTERNET);
    }

    /** Starts MainActivity with every permission granted and lets its pages settle. */
    protected MainActivity startMain() {
        grantAll();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected void click(View view) {
        view.performClick();
        idle();
    }

    protected void click(int id) {
        click(activity.findViewById(id));
    }

    /** The fragment of a tab: 0 All, 1 Record, 2 Favorite. */
    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T tab(int position) {
        ViewPager pager = activity.findViewById(R.id.viewPager);
        return (T) ((android.support.v4.app.FragmentStatePagerAdapter) pager.getAdapter()).getItem(position);
    }

    protected String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Sends a broadcast as the system or another part of the app would. */
    protected void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        idle();
    }

    /** A recording file under AudioRecorder with a row in the record store. */
    protected Record addRecording(String title, long dateTime, int favorite) throws IOException {
        File folder = new File(sdcard, "AudioRecorder");
        folder.mkdirs();
        File file = new File(folder, title);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[2048]);
        }
        Record record = new Record();
        record.setId(nextId++);
        record.setTitle(title);
        record.setFilePath(file.getAbsolutePath());
        record.setDuration(5000);
        record.setSize("2.00 Kb");
        record.setDateTime(dateTime);
        record.setAddFavorite(favorite);
        StorageRecordDatabase.getInstance(app).insertRecord(record);
        return record;
    }

    /** Waits up to five seconds for what the app's own threads do, letting the main looper run. */
    protected static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    protected static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
