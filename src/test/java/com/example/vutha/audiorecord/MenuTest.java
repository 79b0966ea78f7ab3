/*
 * Tests the main activity's options menu and back key. Rating starts the store listing, or the
 * store web page when only a browser can handle it. More apps shows a dialog kept under the
 * more_apps tag. Back on the main page asks before finishing, while back from an opened page only
 * pops that page.
 */
package com.example.vutha.audiorecord;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.recorder.music.soundrecorder.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MenuTest extends AppTestCase {

    private AlertDialog dialogTagged(String tag) {
        // The dialogs belong to DialogFragments, so each one is found by the tag it was shown
        // under.
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return (AlertDialog) fragment.getDialog();
    }

    @Test
    public void rateOpensTheStorePageMoreAppsShowsItsDialogAndBackExitsAfterAsking() {
        startMain();
        // The item with id itemFavorite is the one that opens the store listing here.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.itemFavorite));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.recorder.music.soundrecorder", store.getDataString());

        click(R.id.itemMoreApp);
        AlertDialog moreApps = dialogTagged("more_apps");
        assertTrue(moreApps.isShowing());
        click(moreApps.getButton(AlertDialog.BUTTON_POSITIVE));

        // Back does not finish the activity at once. The exit dialog must be confirmed first.
        activity.onBackPressed();
        idle();
        assertFalse(activity.isFinishing());
        click(dialogTagged("exit").getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutAStoreAppRateOpensTheStoreWebPage() {
        startMain();
        // With activity checks on, Robolectric throws ActivityNotFoundException for any intent
        // that nothing resolves. The market intent has no handler, so only the web intent,
        // registered below for a browser, can start.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.recorder.music.soundrecorder"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(activity).clickMenuItem(R.id.itemFavorite);
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void anOpenPageCoversTheMainToolbarAndBackReturnsWithoutAskingToExit() {
        startMain();
        // The search page goes on the back stack, so the count is 1.
        shadowOf(activity).clickMenuItem(R.id.itemSearch);
        idle();
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        int[] page = new int[2];
        int[] mainToolbar = new int[2];
        activity.getSupportFragmentManager().findFragmentById(R.id.lnMainTain).getView().getLocationInWindow(page);
        activity.findViewById(R.id.toolbar).getLocationInWindow(mainToolbar);
        // The page's top lines up with the main toolbar's top, so the page covers that toolbar.
        assertEquals(mainToolbar[1], page[1]);
        // Back pops the page, and no exit dialog is shown because there was a page to return from.
        activity.onBackPressed();
        idle();
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("exit"));
        assertFalse(activity.isFinishing());
    }
}
