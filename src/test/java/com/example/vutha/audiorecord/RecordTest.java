/*
 * Exercises recording end to end under Robolectric. A fake microphone feeds a tone, the activity
 * or the home-screen widget starts RecordService, and the tests wait on the service's recording
 * loop as it writes files under AudioRecorder. Robolectric does not run started services itself,
 * so runStartedService takes the intent the app sent and delivers it to a service controller.
 * stopped checks that the service ended itself and waits for the .nomedia marker before destroying
 * it. idleFor advances the main looper's clock, which drives the shown time and size.
 */
package com.example.vutha.audiorecord;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.vutha.audiorecord.model.Record;
import com.example.vutha.audiorecord.service.RecordService;
import com.example.vutha.audiorecord.utils.MyWidget;
import com.example.vutha.audiorecord.utils.StorageRecordDatabase;
import com.recorder.music.soundrecorder.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.LockSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecordTest extends AppTestCase {

    @Test
    public void recordThenSaveWritesAnMp3ListedInAll() throws Exception {
        feedTone();
        startMain();
        click(R.id.imgRecord);
        // The record button only sends an intent, and the service is created here from that
        // intent.
        ServiceController<RecordService> service = runStartedService(null);
        // The file is written off the main thread, so the test waits until it exists and has
        // content.
        assertTrue(await(() -> recordings(sdcard).length == 1 && recordings(sdcard)[0].length() > 0));
        File file = recordings(sdcard)[0];
        TextView time = activity.findViewById(R.id.tvTime);
        TextView size = activity.findViewById(R.id.tvKbs);
        // 1100 ms of looper time moves the clock to 00:01.
        idleFor(1100);
        assertEquals("00:01", time.getText().toString());
        String firstSize = size.getText().toString();
        long length = file.length();
        // The test waits for the file to grow, so the next size reading can be larger than the
        // first.
        await(() -> file.length() > length);
        idleFor(1000);
        assertEquals("00:02", time.getText().toString());
        // Only the number before the unit is compared.
        assertTrue(Double.parseDouble(size.getText().toString().split(" ")[0]) > Double.parseDouble(firstSize.split(" ")[0]));

        // Save sends another intent, and runStartedService delivers it to the running service.
        click(R.id.imgSave);
        stopped(runStartedService(service));
        assertTrue(file.getName().endsWith("_128kbs.mp3"));
        byte[] mp3 = Files.readAllBytes(file.toPath());
        // An MP3 file begins either with a frame sync, which is 0xFF followed by a byte with its
        // top three bits set, or with an ID3 tag.
        assertTrue(mp3.length > 0 && (mp3[0] == (byte) 0xFF && (mp3[1] & 0xE0) == 0xE0 || new String(mp3, 0, 3, "ISO-8859-1").equals("ID3")));
        List<Record> records = StorageRecordDatabase.getInstance(app).getAllRecords();
        assertEquals(file.getAbsolutePath(), records.get(0).getFilePath());
        RecyclerView list = tab(0).getView().findViewById(R.id.lvRecord);
        assertEquals(1, list.getAdapter().getItemCount());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The toolbar's navigation button is an ImageButton, and clicking it opens the drawer.
            if (toolbar.getChildAt(i) instanceof ImageButton) click(toolbar.getChildAt(i));
        }
        // The drawer slides open as frames are drawn.
        idleFor(1000);
        activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)));
        idle();
        assertTrue(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void aRecordingUnderTheMinimumIsDeletedWithItsMessage() throws Exception {
        feedTone();
        startMain();
        click(R.id.imgRecord);
        ServiceController<RecordService> service = runStartedService(null);
        assertTrue(await(() -> recordings(sdcard).length == 1));
        File file = recordings(sdcard)[0];
        // A recording of only 150 ms is too short, so saving deletes the file, shows the message
        // and adds no record.
        idleFor(150);
        click(R.id.imgSave);
        stopped(runStartedService(service));
        assertFalse(file.exists());
        assertEquals(app.getString(R.string.file_is_too_small), latestToast());
        assertTrue(StorageRecordDatabase.getInstance(app).getAllRecords().isEmpty());
    }

    @Test
    public void aNameTakenThisSecondGivesWayToALaterOne() throws Exception {
        grantAll();
        feedTone();
        File folder = new File(sdcard, "AudioRecorder");
        folder.mkdirs();
        long now = System.currentTimeMillis();
        // Files named for this second and the next already exist, so the service must choose a
        // third name.
        for (int i = 0; i < 2; i++) {
            new File(folder, new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US).format(new Date(now + i * 1000)) + "_128kbs.mp3").createNewFile();
        }
        ServiceController<RecordService> service = Robolectric.buildService(RecordService.class,
                new Intent(app, RecordService.class).setAction("Start")).create().startCommand(0, 1);
        assertTrue(await(() -> recordings(sdcard).length == 3));
        // Stop goes to the same service as its second command.
        service.withIntent(new Intent(app, RecordService.class).setAction("Stop")).startCommand(0, 2);
        stopped(service);
    }

    @Test
    public void withoutTheMicrophoneTheServiceOnlyShowsItsMessage() {
        // Storage is granted but the microphone is not, so the service shows its message, starts
        // no foreground notification and writes no file.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ServiceController<RecordService> service = Robolectric.buildService(RecordService.class,
                new Intent(app, RecordService.class).setAction("Start")).create().startCommand(0, 1);
        assertEquals(app.getString(R.string.grand_permission), latestToast());
        assertNull(shadowOf(service.get()).getLastForegroundNotification());
        assertEquals(0, recordings(sdcard).length);
    }

    @Test
    public void theWidgetButtonStartsAndStopsARecordingAndShowsTheState() throws Exception {
        grantAll();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(MyWidget.class, R.layout.widget_record);
        assertEquals("Record", title(widgets, id));

        feedTone();
        // The widget button starts the service through an intent, just as the activity's button
        // does.
        click(widgets.getViewFor(id).findViewById(R.id.imgStartRecord));
        ServiceController<RecordService> service = runStartedService(null);
        assertTrue(await(() -> recordings(sdcard).length == 1));
        // The widget shows the new state only after an update is delivered to its provider.
        update(widgets, id);
        assertEquals("Recording", title(widgets, id));
        ImageView button = widgets.getViewFor(id).findViewById(R.id.imgStartRecord);
        // While recording, the button shows the save drawable.
        assertEquals(R.drawable.ic_save_0, shadowOf(button.getDrawable()).getCreatedFromResId());

        // Over two seconds pass, so this recording is kept rather than deleted like the 150 ms one
        // above.
        idleFor(2100);
        click(button);
        stopped(runStartedService(service));
        assertEquals(1, StorageRecordDatabase.getInstance(app).getAllRecords().size());
        update(widgets, id);
        assertEquals("Record", title(widgets, id));
    }

    /** The system's update of the widget, as AppWidgetService sends it to the provider. */
    private void update(ShadowAppWidgetManager widgets, int id) {
        // The update intent names only this widget id.
        widgets.getAppWidgetProviderFor(id).onReceive(app,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
    }

    private static String title(ShadowAppWidgetManager widgets, int id) {
        return ((TextView) widgets.getViewFor(id).findViewById(R.id.tvTitle1)).getText().toString();
    }

    /** The microphone hears a 440 Hz tone, delivered at about the pace of a real one. */
    static void feedTone() {
        // Each read fills the requested samples with a 440 Hz sine at amplitude 8000 out of 32767.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    // Sample i is 8000 times sin(2π · 440 · i / 44100). i restarts at 0 on every
                    // read, so each buffer starts the wave from zero.
                    data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 44100));
                }
                // Parking 50 ms per read keeps the recording loop from filling the file faster
                // than the looper clock advances.
                LockSupport.parkNanos(50_000_000);
                return size;
            }
        });
    }

    /** Runs the service that the app last started, as Android would, or delivers it to the running one. */
    static ServiceController<RecordService> runStartedService(ServiceController<RecordService> running) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // With no running controller a new service is built and created. Otherwise the intent goes
        // to the existing one, as Android does for a service that is already running.
        ServiceController<RecordService> service = running == null
                ? Robolectric.buildService(RecordService.class, intent).create() : running.withIntent(intent);
        service.startCommand(0, 1);
        // Idling runs the main-thread work that the command posted.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** Once the service has stopped itself and its recording loop has closed the file, destroys it. */
    static void stopped(ServiceController<RecordService> service) throws InterruptedException {
        // The service must have stopped itself after handling Stop.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(await(() -> new File(Environment.getExternalStorageDirectory(), "AudioRecorder/.nomedia").exists()));
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static File[] recordings(File sdcard) {
        // Names starting with a dot, such as .nomedia and the .db folder, are left out. listFiles
        // returns null when the folder does not exist, hence the empty array.
        File[] files = new File(sdcard, "AudioRecorder").listFiles((dir, name) -> !name.startsWith("."));
        return files == null ? new File[0] : files;
    }
}
