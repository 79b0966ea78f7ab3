// Stand-in for the ads helper's AdDialogs: plain exit and "more apps" dialogs, never an ad.
package com.ads.helper;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

public final class AdDialogs {

    public static final String TAG_EXIT = "exit";
    public static final String TAG_MORE_APPS = "more_apps";

    private AdDialogs() {
    }

    /** Asks whether to exit; "Yes" runs onExit. */
    public static void showExitDialog(FragmentManager fragmentManager, Runnable onExit) {
        ExitDialog dialog = new ExitDialog();
        dialog.onExit = onExit;
        dialog.show(fragmentManager, TAG_EXIT);
    }

    /** There is no exit ad: shows nothing and does not run onClosed. */
    public static void showExitAd(Activity activity, Runnable onClosed) {
    }

    /** Shows a dialog that lists no apps. */
    public static void showMoreApps(FragmentManager fragmentManager) {
        new MoreAppsDialog().show(fragmentManager, TAG_MORE_APPS);
    }

    public static class ExitDialog extends DialogFragment {

        /** Lost if the dialog is recreated; "Yes" then only closes the dialog. */
        Runnable onExit;

        public ExitDialog() {
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(requireContext())
                    .setMessage("Exit the app?")
                    .setPositiveButton("Yes", (dialog, which) -> {
                        if (onExit != null) {
                            onExit.run();
                        }
                    })
                    .setNegativeButton("No", null)
                    .create();
        }
    }

    public static class MoreAppsDialog extends DialogFragment {

        public MoreAppsDialog() {
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(requireContext())
                    .setTitle("More apps")
                    .setMessage("No other apps to show.")
                    .setPositiveButton("OK", null)
                    .create();
        }
    }
}
