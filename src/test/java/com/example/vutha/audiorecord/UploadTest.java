/*
 * Checks uploads of a recording to Drive, with the drive folder mapped to a directory under target
 * through the "drive.root" system property. Each test adds a recording and starts the upload,
 * either from row 0 of the list tab after the main activity starts or through DriveService's
 * static helper. It then runs the started DriveService by hand and waits for the file to appear in
 * the expected folder. A picked folder that is missing, or no stored folder at all, leads to
 * "DriveSample", which is then stored as DRIVE_FOLDER_RES_ID.
 */
package com.example.vutha.audiorecord;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import com.example.vutha.audiorecord.service.DriveService;
import com.example.vutha.audiorecord.utils.AppPreferences;
import com.example.vutha.audiorecord.view.activity.MainActivity;
import com.google.android.gms.drive.DriveId;
import com.recorder.music.soundrecorder.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UploadTest extends AppTestCase {
    private final File drive = new File("target/drive-test").getAbsoluteFile();
    private ServiceController<DriveService> service;

    @Before
    public void pointDriveAtTarget() {
        // Emptied before each test so that files from an earlier run cannot satisfy the wait for
        // the expected file.
        deleteTree(drive);
        System.setProperty("drive.root", drive.getPath());
    }

    @After
    public void clearDrive() {
        // service is set only once run has been called; the property is cleared so that later
        // tests do not see it.
        if (service != null) {
            service.destroy();
        }
        System.clearProperty("drive.root");
    }

    /** Uploads row 0 to the picked folder and waits (up to 5 s) for the file in the drive folder. */
    private File upload(String folder, File expected) throws Exception {
        // Marks the app as already installed so the start does not clear the store as on a
        // reinstall, which keeps the recording added beforehand.
        AppPreferences.getInstance().put("reinstall_app", 1);
        startMain();
        // Drops services started during startup, so that getNextStartedService in run returns the
        // one the upload starts.
        shadowOf(app).clearStartedServices();
        EditorTest.clickInSheet(tab(0), R.id.btnUpload);
        idle();
        ShadowActivity.IntentSenderRequest picker = shadowOf(activity).getLastIntentSenderRequest();
        // The folder picker must be sent as an IntentSender request with the activity's
        // REQUEST_CODE_OPENER.
        assertEquals(MainActivity.REQUEST_CODE_OPENER, picker.requestCode);
        // The result carries the picked folder as a DriveId under response_drive_id, as the picker
        // returns it.
        shadowOf(activity).callOnActivityResult(picker.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("response_drive_id", new DriveId(folder)));
        return run(expected);
    }

    /** Runs the DriveService that was started, as Android would, and waits (up to 5 s) for the file. */
    private File run(File expected) throws Exception {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DriveService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(DriveService.class, started);
        // Android queues the start command along with the create, ahead of what onCreate posts.
        new Handler(Looper.getMainLooper()).post(() -> service.get().onStartCommand(started, 0, 1));
        service.create();
        await(expected::exists);
        // Waits about 1 s at most (50 rounds of idle plus 20 ms) for the service to stop itself;
        // not stopping does not fail here, and the tests check it where it matters.
        for (int i = 0; i < 50 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
            idle();
            Thread.sleep(20);
        }
        return expected;
    }

    @Test
    public void aRecordingUploadsIntoThePickedDriveFolder() throws Exception {
        // The picked folder exists under the drive root, so the file is expected inside it.
        new File(drive, "SomeFolder").mkdirs();
        addRecording("up.mp3", System.currentTimeMillis(), 0);
        File uploaded = upload("SomeFolder", new File(drive, "SomeFolder/up.mp3"));
        // The uploaded file must be 2048 bytes long, and the toast must report the upload as done.
        assertEquals(2048, uploaded.length());
        assertEquals(app.getString(R.string.upload_done), latestToast());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void aPickedFolderThatIsGoneIsReplacedByANewOne() throws Exception {
        addRecording("up.mp3", System.currentTimeMillis(), 0);
        // No "Gone" folder exists, so the upload is expected in a new DriveSample folder instead.
        File uploaded = upload("Gone", new File(drive, "DriveSample/up.mp3"));
        assertEquals(2048, uploaded.length());
        assertEquals("DriveSample", AppPreferences.getInstance().get("DRIVE_FOLDER_RES_ID", String.class, null));
        assertEquals(app.getString(R.string.upload_done), latestToast());
    }

    @Test
    public void theServiceHelperUploadsToANewFolderWhenNoneIsStored() throws Exception {
        File recording = new File(addRecording("up.mp3", System.currentTimeMillis(), 0).getFilePath());
        // Starts the service through its static helper, with no folder stored from a picker.
        DriveService.startDriveService(app, recording.getPath());
        assertEquals(2048, run(new File(drive, "DriveSample/up.mp3")).length());
        assertEquals("DriveSample", AppPreferences.getInstance().get("DRIVE_FOLDER_RES_ID", String.class, null));
    }

    @Test
    public void withoutANetworkTheUploadAsksForTheInternet() throws Exception {
        addRecording("up.mp3", System.currentTimeMillis(), 0);
        AppPreferences.getInstance().put("reinstall_app", 1);
        startMain();
        // A null active network makes the app see no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        EditorTest.clickInSheet(tab(0), R.id.btnUpload);
        idle();
        assertEquals(app.getString(R.string.turnon_internet), latestToast());
        // Offline, no folder picker is requested.
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
    }
}
