/*
 * Checks the main activity's first start: the toolbar title and tabs once storage is allowed, the
 * move of rows from the old record database into the new store, and the dialog shown when storage
 * is refused. The first two tests go through the shared startMain. The denial test builds the
 * activity itself so that it can answer the permission activity with a refusal.
 */
package com.example.vutha.audiorecord;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.example.vutha.audiorecord.utils.RecordDatabaseHelper;
import com.example.vutha.audiorecord.utils.StorageRecordDatabase;
import com.example.vutha.audiorecord.view.activity.MainActivity;
import com.karumi.dexter.DexterActivity;
import com.recorder.music.soundrecorder.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestCase {

    @Test
    public void opensWithThreeTabsOnRecordOnceStorageIsAllowed() {
        startMain();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Voice Recorder", toolbar.getTitle().toString());
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        assertEquals(3, tabs.getTabCount());
        // Tab labels carry a leading space, and the record tab at index 1 is the one selected on
        // start.
        assertEquals(" ALL", tabs.getTabAt(0).getText().toString());
        assertEquals(" RECORD", tabs.getTabAt(1).getText().toString());
        assertEquals(1, tabs.getSelectedTabPosition());
    }

    @Test
    public void movesRecordsOfTheOldDatabaseIntoTheNewStore() throws Exception {
        // The old row points at a real file on external storage.
        java.io.File file = new java.io.File(sdcard, "old.mp3");
        file.createNewFile();
        RecordDatabaseHelper old = new RecordDatabaseHelper(app);
        old.addRecord("old.mp3", file.getAbsolutePath(), 3000, "1 Kb");
        // The first start clears the store of a reinstall; the migration is for a later start.
        com.example.vutha.audiorecord.utils.AppPreferences.getInstance().put("reinstall_app", 1);
        startMain();
        // After the start the old database is empty and the new store holds the row, so the row is
        // moved rather than copied.
        assertEquals(0, old.getAllRecords().size());
        assertEquals("old.mp3", StorageRecordDatabase.getInstance(app).getAllRecords().get(0).getTitle());
        // Tab 0 lists recordings, and its adapter must show the moved row.
        RecyclerView list = ((com.example.vutha.audiorecord.view.custom.RecordListFragment) tab(0)).getView().findViewById(R.id.lvRecord);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void deniedStorageShowsTheDialogThatLeadsToSettings() {
        // Built directly rather than through startMain, so the permission activity it starts can
        // be answered here.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Intent permissionScreen = shadowOf(app).getNextStartedActivity();
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, permissionScreen).setup().get();
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Both storage permissions are reported denied, and they are not granted on the
        // application.
        dexter.onRequestPermissionsResult(42, permissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's positive button must open the app details screen in system settings.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    }
}
