/*
 * Launches the app as a user would and records what appears, without asserting anything: the
 * package's launch intent first, then, if a permission activity was started, both storage
 * permissions granted and reported as granted to it. Native graphics mode makes the decor view
 * draw real pixels. The qualifiers fix the screen at 360×640 dp at xhdpi, which is twice as dense
 * as mdpi, so the screen is 720×1280 px. The main looper is idled after the grant so the app's
 * reaction runs before anything is read or drawn.
 */
package com.example.vutha.audiorecord;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.example.vutha.audiorecord.view.activity.MainActivity;
import com.karumi.dexter.DexterActivity;
import com.recorder.music.soundrecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user does, with Robolectric as the host: the launcher intent, then Allow on
 * the storage permission screen. Prints the toolbar title and the tabs and leaves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Intent permissionScreen = shadowOf(app).getNextStartedActivity();
        // getNextStartedActivity returns null when the activity started nothing, and then the
        // grant step is skipped.
        if (permissionScreen != null) {
            DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, permissionScreen).setup().get();
            String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            // The permissions are also granted on the application shadow, so the app's later
            // permission checks agree with the result sent to the permission activity.
            shadowOf(app).grantPermissions(permissions);
            dexter.onRequestPermissionsResult(42, permissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Toolbar: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("Tab " + i + ": " + tabs.getTabAt(i).getText());
        }
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a view with zero width or height would
        // make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and its target folder must already exist
        // or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/start.png");
    }
}
