/*
 * Settings screen that shows the save folder, auto-delete period, language and app-lock state,
 * reads them from AppPreferences when the view is set up, and lets the user change them through
 * row clicks. onClick sends each row to a dialog, to the host's folder chooser, or to a
 * SettingsSubFragment that replaces the main container for app lock and password change. A dialog
 * writes its choice straight to preferences and refreshes its row text. A broadcast receiver
 * registered in setupViews and removed in onDetach refreshes the save path and password switch
 * when "SavePath" or "PASSWORD" broadcasts arrive. The host must be a MainActivity that implements
 * RecordFragment.SettingsChangeListener.
 */
package com.example.vutha.audiorecord.view.custom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.example.vutha.audiorecord.utils.AppPreferences;
import com.example.vutha.audiorecord.view.activity.MainActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.recorder.music.soundrecorder.R;

import java.util.Locale;

public class SettingsFragment extends BaseFragment implements View.OnClickListener {

    private TextView lockAppText;
    private TextView savePathText;
    private TextView languageText;
    private TextView autoDeleteText;
    private TextView changePassText;
    private SwitchCompat passwordSwitch;
    private String password;
    private boolean passwordEnabled = false;

    private AlertDialog.Builder dialogBuilder;
    private View appLockLayout, autoDeleteLayout, changePassLayout, languageLayout, aboutLayout;
    private View openFolderLayout;
    private AlertDialog dialog;
    private Toolbar toolbar;

    private MainActivity mainActivity;
    private SettingsSubFragment subFragment;
    private RecordFragment.SettingsChangeListener listener;
    private AdView adView;

    /**
     * "SavePath" carries the new folder as the "PATH" string extra and shows it as is. For
     * "PASSWORD", an "ON" extra of 1 turns the switch on and the change-password text white. Any
     * other value, including a missing extra (read as 0), turns the switch off and uses the
     * textview_clickable colour.
     */
    private BroadcastReceiver settingsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Only the two actions registered in setupViews are delivered here, so the switch has
            // no default branch.
            switch (intent.getAction()) {
                case "SavePath":
                    String path = intent.getStringExtra("PATH");
                    savePathText.setText(path);
                    break;
                case "PASSWORD":
                    int data = intent.getIntExtra("ON", 0);
                    if (data == 1) {
                        passwordSwitch.setChecked(true);
                        changePassText.setTextColor(Color.WHITE);
                    } else {
                        passwordSwitch.setChecked(false);
                        changePassText.setTextColor(getResources().getColor(R.color.textview_clickable));
                    }

                    break;
            }

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting, container, false);
    }

    @Override
    public int getMenuId() {
        return R.menu.setting_menu;
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        // The cast throws ClassCastException if the host does not implement the listener; the
        // listener is used again in onDetach.
        listener = ((RecordFragment.SettingsChangeListener) context);
    }

    private void initAdView() {
        // The ad view comes from the inflated layout and is sent a default ad request.
        adView = findView(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // The ad view is hidden when loading fails and made visible again when onAdLoaded runs.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                Log.e("xxxx", "failed");
                adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.e("xxxx", "onAdLoaded");
                adView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void setupViews() {

        initAdView();

        // getContext() returns the context pinned in BaseFragment.onAttach, so onDetach
        // unregisters from the same context it registered with here.
        getContext().registerReceiver(settingsReceiver, new IntentFilter("SavePath"));
        getContext().registerReceiver(settingsReceiver, new IntentFilter("PASSWORD"));
        setHasOptionsMenu(true);
        toolbar = findView(R.id.toolbar);

        mainActivity = (MainActivity) getActivity();
        lockAppText = findView(R.id.tvLockApp);
        savePathText = findView(R.id.tvSaveFile);
        languageText = findView(R.id.tvLanguage);
        autoDeleteText = findView(R.id.tvAutoDelete);
        changePassText = findView(R.id.tvChangePass);

        aboutLayout = findView(R.id.lnAbout);
        appLockLayout = findView(R.id.lnAppLock);
        autoDeleteLayout = findView(R.id.lnAutoDelete);
        changePassLayout = findView(R.id.lnChangePass);
        languageLayout = findView(R.id.lnLanguage);
        openFolderLayout = findView(R.id.lnOpenFolder);
        passwordSwitch = findView(R.id.switchPass);
        // The switch only mirrors the stored state; taps go to the row layouts instead.
        passwordSwitch.setClickable(false);

        aboutLayout.setOnClickListener(this);
        appLockLayout.setOnClickListener(this);
        autoDeleteLayout.setOnClickListener(this);
        changePassLayout.setOnClickListener(this);
        languageLayout.setOnClickListener(this);
        openFolderLayout.setOnClickListener(this);

        // This shows the language of the configuration in effect, not the stored "Language"
        // preference, so a choice that has not been applied yet is not reflected here.
        languageText.setText(getResources().getConfiguration().locale.getDisplayLanguage());

        updateSavePath();
        updateAutoDeleteText();
        updatePasswordState();

        toolbar.setTitle(getResources().getString(R.string.setting));
        toolbar.setNavigationIcon(R.drawable.ic_back);
        // Back navigation pops the fragment back stack, returning to whatever screen added this
        // one.
        toolbar.setNavigationOnClickListener(view -> getFragmentManager().popBackStack());

    }

    private void updatePasswordState() {
        // No default is passed, so this relies on "PASSWORD" always holding a string; an empty
        // string means no password is set.
        String storedPassword = AppPreferences.getInstance().get("PASSWORD", String.class);
        if (!storedPassword.equals("")) {
            passwordSwitch.setChecked(true);
            changePassText.setTextColor(Color.WHITE);
        } else {
            passwordSwitch.setChecked(false);
            changePassText.setTextColor(getResources().getColor(R.color.textview_clickable));
        }
    }


    private void updateSavePath() {
        // A null default tells an unset path apart from a stored one; unset falls back to the
        // fixed path string shown below.
        String path = AppPreferences.getInstance().get("LocalSaveFile", String.class, null);
        if (path == null) {
            savePathText.setText("/storage/emulated/0/AudioRecorder");
        } else {
            savePathText.setText(path);
        }
    }

    private void updateAutoDeleteText() {
        // "TimeDeleteFile1" stores a day count from the set 0, 1, 2, 7, 14, 30; any other number
        // is shown as no auto delete, the same as 0.
        int days = AppPreferences.getInstance().get("TimeDeleteFile1", Integer.class, 0);
        switch (days) {
            case 0:
                autoDeleteText.setText(getResources().getString(R.string.no_auto_delete));
                break;
            case 1:
                autoDeleteText.setText(getResources().getString(R.string.after_1_day));
                break;
            case 2:
                autoDeleteText.setText(getResources().getString(R.string.after_2_day));
                break;

            case 7:
                autoDeleteText.setText(getResources().getString(R.string.after_1_week));
                break;

            case 14:
                autoDeleteText.setText(getResources().getString(R.string.after_2_week));
                break;

            case 30:
                autoDeleteText.setText(getResources().getString(R.string.after_1_month));
                break;
            default:
                autoDeleteText.setText(getResources().getString(R.string.no_auto_delete));
                break;

        }
    }

    /**
     * The result is tagged with this class's name and added to the back stack, so Back returns to
     * this screen; the "Check" argument tells the sub-fragment which mode to show.
     */
    private void showSettingFragment() {
        subFragment = new SettingsSubFragment();
        Bundle bundle = new Bundle();
        bundle.putString("Check", "Setting");
        subFragment.setArguments(bundle);
        getActivity().getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.animation_left_to_right
                        , R.anim.animation_right_to_left
                        , R.anim.animation_left_to_right
                        , R.anim.animation_right_to_left)
                .replace(R.id.lnMainTain, subFragment, SettingsFragment.class.getName()).addToBackStack(null).commit();
    }

    /**
     * The only difference from showSettingFragment is the "Check" value "ChangePass".
     */
    private void showChangePassFragment() {
        subFragment = new SettingsSubFragment();
        Bundle bundle = new Bundle();
        bundle.putString("Check", "ChangePass");
        subFragment.setArguments(bundle);
        getActivity().getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.animation_left_to_right
                        , R.anim.animation_right_to_left
                        , R.anim.animation_left_to_right
                        , R.anim.animation_right_to_left)
                .replace(R.id.lnMainTain, subFragment, SettingsFragment.class.getName()).addToBackStack(null).commit();
    }

    // Maps the stored day count to its position in the auto-delete choice list.
    private int getAutoDeleteIndex() {
        // Unknown day counts keep index 0, so the dialog preselects "no auto delete"; for example,
        // 14 days gives index 4.
        int index = 0;
        int days = AppPreferences.getInstance().get("TimeDeleteFile1", Integer.class, 0);
        switch (days) {
            case 0:
                index = 0;
                break;
            case 1:
                index = 1;
                break;
            case 2:
                index = 2;
                break;

            case 7:
                index = 3;
                break;

            case 14:
                index = 4;
                break;

            case 30:
                index = 5;
                break;
        }
        return index;
    }

    private void showAutoDeleteDialog() {
        dialogBuilder = new AlertDialog.Builder(getContext(), R.style.AppCompatAlertDialogStyle);

        // Position i here must match the day counts in getAutoDeleteIndex and onClick: 0, 1, 2, 7,
        // 14, 30.
        String[] listItems = {getResources().getString(R.string.no_auto_delete),
                getResources().getString(R.string.after_1_day),
                getResources().getString(R.string.after_2_day),
                getResources().getString(R.string.after_1_week),
                getResources().getString(R.string.after_2_week),
                getResources().getString(R.string.after_1_month)};

        int pos = getAutoDeleteIndex();

        // A tap saves the choice at once, with no confirm step; for example, which 3 stores 7 days
        // and shows the after_1_week text.
        dialogBuilder.setSingleChoiceItems(listItems, pos, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case 0:
                        AppPreferences.getInstance().put("TimeDeleteFile1", 0);
                        // dialog is the field assigned in showAutoDeleteDialog before show(), so
                        // it is set by the time an item can be tapped.
                        dialog.dismiss();
                        autoDeleteText.setText(getResources().getString(R.string.no_auto_delete));
                        break;
                    case 1:
                        AppPreferences.getInstance().put("TimeDeleteFile1", 1);
                        dialog.dismiss();
                        autoDeleteText.setText(getResources().getString(R.string.after_1_day));
                        break;
                    case 2:
                        AppPreferences.getInstance().put("TimeDeleteFile1", 2);
                        dialog.dismiss();
                        autoDeleteText.setText(getResources().getString(R.string.after_2_day));
                        break;

                    case 3:
                        AppPreferences.getInstance().put("TimeDeleteFile1", 7);
                        dialog.dismiss();
                        autoDeleteText.setText(getResources().getString(R.string.after_1_week));
                        break;
                    case 4:
                        AppPreferences.getInstance().put("TimeDeleteFile1", 14);
                        dialog.dismiss();
                        autoDeleteText.setText(getResources().getString(R.string.after_2_week));
                        break;
                    case 5:
                        AppPreferences.getInstance().put("TimeDeleteFile1", 30);
                        dialog.dismiss();
                        autoDeleteText.setText(getResources().getString(R.string.after_1_month));
                        break;

                }
            }
        });

        addCancelButton();

        dialog = dialogBuilder.create();
        dialog.show();
    }

    private void addCancelButton() {
        // The positive button is labelled cancel and only closes the dialog; a selected item has
        // already been saved by then.
        dialogBuilder.setPositiveButton(getResources().getText(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialog.dismiss();
            }
        });
    }

    private void showLanguageDialog() {

        try {
            // An empty stored value means no language was chosen, so the device's default language
            // code is used to pick the preselected row.
            String defaultLanguage = AppPreferences.getInstance().get("Language", String.class, "");
            if (defaultLanguage.equals("")) {
                defaultLanguage = Locale.getDefault().getLanguage();
            }

            // The array holds language codes; each code is turned into a Locale only to get its
            // display name for the list.
            final String[] listLanguage = getResources().getStringArray(R.array.entries_list_language);

            String[] listItems = new String[listLanguage.length];
            int selectedIndex = 0;
            for (int i = 0; i < listLanguage.length; i++) {
                Locale locale = new Locale(listLanguage[i]);
                listItems[i] = locale.getDisplayLanguage();

                // The match ignores case. If no entry matches, the first entry stays preselected;
                // for example, a device default "fr" at array position 2 preselects row 2.
                if (defaultLanguage.equalsIgnoreCase(listLanguage[i])) {
                    selectedIndex = i;
                }
            }
            dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                    .setSingleChoiceItems(
                            listItems, selectedIndex, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int item) {

                                    // Only the code is stored. languageText is not refreshed here;
                                    // the toast asks for a restart to apply the change.
                                    AppPreferences.getInstance().put("Language", listLanguage[item]);
                                    Log.d("language1", listLanguage[item]);
                                    Toast.makeText(getContext(), getResources().getString(R.string.restart_app_apply_change), Toast.LENGTH_SHORT).show();
                                    dialogInterface.dismiss();
                                }
                            }
                    )
                    .setNegativeButton(R.string.cancel, null);

            dialog = dialogBuilder.create();
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void openSaveFolder() {
        mainActivity.openDirChooser();
    }

    private void showAboutDialog() {
        try {
            // The message reads as the version label, then ": ", then the package versionName; an
            // unknown package name throws NameNotFoundException, which is caught below.
            String versionName = getString(R.string.version) + ": " + getActivity()
                    .getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;


            dialogBuilder = new AlertDialog.Builder(getContext(), R.style.AppCompatAlertDialogStyle);
            dialogBuilder.setTitle(getResources().getString(R.string.record));
            dialogBuilder.setMessage(versionName);
            dialogBuilder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // This parameter shadows the field and is the dialog whose button was pressed.
                    dialog.dismiss();
                }
            });
            dialog = dialogBuilder.create();
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.lnOpenFolder:

                // A "STATUS_PLAY" value of "Start" blocks the chooser and makes the row
                // unclickable. It stays unclickable until setupViews sets its click listener
                // again, which makes it clickable. An empty value or any other value opens the
                // chooser.
                String check = AppPreferences.getInstance().get("STATUS_PLAY", String.class, "");
                if (!check.equals("")) {
                    if (check.equals("Start")) {
                        openFolderLayout.setClickable(false);
                    } else {
                        openSaveFolder();
                    }
                } else {
                    openSaveFolder();
                }
                break;

            case R.id.lnAutoDelete:
                showAutoDeleteDialog();
                break;

            case R.id.lnLanguage:
                showLanguageDialog();
                break;


            case R.id.lnAbout:
                showAboutDialog();
                break;

            case R.id.lnAppLock:
                showSettingFragment();
                break;

            case R.id.lnChangePass:
                // The change-password screen opens only when a password is stored; with an empty
                // one the tap does nothing.
                password = AppPreferences.getInstance().get("PASSWORD", String.class);

                if (!password.equals("")) {
                    passwordSwitch.setChecked(true);
                    showChangePassFragment();
                }
                break;
        }
    }

    @Override
    public void onDetach() {
        // The receiver is removed from the same pinned context it was registered on, and the
        // host's drawer is re-enabled before the fragment detaches.
        getContext().unregisterReceiver(settingsReceiver);
        listener.setDrawerEnabled(true);
        super.onDetach();
    }

}
