/*
 * Robolectric tests of the app lock. They press the number pad fragment's digit views and read the
 * stored code from the PASSWORD preference. One test checks that the drawer stays shut while the
 * launch lock is shown; the other walks through setting, confirming, changing and turning off the
 * code from settings. The activity, click and idle helpers come from AppTestCase.
 */
package com.example.vutha.audiorecord;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;

import com.example.vutha.audiorecord.utils.AppPreferences;
import com.example.vutha.audiorecord.view.custom.SettingsSubFragment;
import com.recorder.music.soundrecorder.R;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AppLockTest extends AppTestCase {

    /**
     * Indexed by digit value, so digit - '0' in type maps '7' to R.id.imgN7; the order must stay 0
     * to 9.
     */
    private static final int[] KEYS = {R.id.imgN0, R.id.imgN1, R.id.imgN2, R.id.imgN3, R.id.imgN4,
            R.id.imgN5, R.id.imgN6, R.id.imgN7, R.id.imgN8, R.id.imgN9};

    /**
     * Returns the fragment now in the container, or null when it is empty; the lock screen test
     * checks for null to prove the lock has gone.
     */
    private Fragment in(int container) {
        return activity.getSupportFragmentManager().findFragmentById(container);
    }

    /** Types the digits on the lock pad in the container, then lets its delayed steps run. */
    private void type(int container, String code) {
        Fragment pad = in(container);
        assertTrue(pad instanceof SettingsSubFragment);
        for (char digit : code.toCharArray()) {
            click(pad.getView().findViewById(KEYS[digit - '0']));
        }
        // Advances the fake main-looper clock without a real sleep, so handling posted after the
        // last digit has run before toasts or preferences are read.
        idleFor(600);
    }

    private String password() {
        // The one-argument get turns an unset code into "", which is why the assertions compare
        // against "" and not null.
        return AppPreferences.getInstance().get("PASSWORD", String.class);
    }

    private void openSettings() {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.itemSetting));
        idle();
    }

    private boolean switchOn() {
        return ((SwitchCompat) activity.findViewById(R.id.switchPass)).isChecked();
    }

    /** A finger from the left edge of the screen to its middle. */
    private void swipeFromLeftEdge() {
        View screen = activity.getWindow().getDecorView();
        long start = SystemClock.uptimeMillis();
        float y = screen.getHeight() / 2f;
        // Eleven events 20 ms apart: DOWN at x = 1, nine MOVE steps of 30 px, then UP at x = 301.
        for (int step = 0; step <= 10; step++) {
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(start, start + step * 20, action, 1 + step * 30, y, 0);
            screen.dispatchTouchEvent(event);
            event.recycle();
        }
        // One second of fake time lets the drawer finish settling before isDrawerVisible is read.
        idleFor(1000);
    }

    @Test
    public void theDrawerStaysClosedWhileTheLockScreenAsksForTheCode() {
        AppPreferences.getInstance().put("PASSWORD", "1234");
        startMain();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        swipeFromLeftEdge();
        // While the lock pad is waiting for the code, an edge swipe must not open the drawer; once
        // the right code is typed, the same swipe must.
        assertFalse(drawer.isDrawerVisible(GravityCompat.START));
        type(R.id.view_lock_app, "1234");
        swipeFromLeftEdge();
        assertTrue(drawer.isDrawerVisible(GravityCompat.START));
    }

    @Test
    public void aCodeIsSetAskedAtStartChangedAndTurnedOff() {
        startMain();
        openSettings();
        click(R.id.lnAppLock);
        type(R.id.lnMainTain, "1234");
        // A confirmation that does not match stores nothing and starts again, so two more entries
        // are needed to set the code.
        type(R.id.lnMainTain, "1235");
        assertEquals(app.getString(R.string.not_same_pass), latestToast());
        assertEquals("", password());
        type(R.id.lnMainTain, "1234");
        type(R.id.lnMainTain, "1234");
        assertEquals("1234", password());
        assertTrue(switchOn());

        click(R.id.lnChangePass);
        type(R.id.lnMainTain, "1234");
        type(R.id.lnMainTain, "4321");
        type(R.id.lnMainTain, "4321");
        assertEquals("4321", password());

        // Destroying and rebuilding the activity acts as a later launch, where the lock must ask
        // for the new code, 4321.
        controller.pause().stop().destroy();
        startMain();
        type(R.id.view_lock_app, "1234");
        assertEquals(app.getString(R.string.fail_password), latestToast());
        // A wrong code shows the failure toast and leaves the lock pad in its container.
        assertTrue(in(R.id.view_lock_app) instanceof SettingsSubFragment);
        type(R.id.view_lock_app, "4321");
        assertNull(in(R.id.view_lock_app));

        openSettings();
        click(R.id.lnAppLock);
        // With a code set, the app lock row asks once for the current code and then clears it.
        type(R.id.lnMainTain, "4321");
        assertEquals(app.getString(R.string.app_lock_off), latestToast());
        assertEquals("", password());
        assertFalse(switchOn());
    }
}
