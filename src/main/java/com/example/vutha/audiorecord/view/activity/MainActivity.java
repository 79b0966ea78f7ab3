/*
 * Main screen of a voice recorder. It asks for storage permissions, then fills a three-tab pager,
 * and most drawer items open dialogs that write recording settings into AppPreferences. Nothing in
 * the pager exists until Dexter reports that both storage permissions are granted. Only then does
 * setupViewPager open the record stores, move old records across, start the timed-deletion service
 * and build the tabs. A password lock screen, an alarm-driven recording timer, a folder picker
 * (local or Drive) and ads run beside this. They share fields such as isLocked, passwordPrompted,
 * currentTab and the single dialog slot. Broadcasts coordinate with other components: "LOCKED" and
 * "StopRecord" come in, and "Stop", "STOP_ACTION", "SavePath" and "update_after_input_pass" go
 * out.
 */
package com.example.vutha.audiorecord.view.activity;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.ads.helper.AdDialogs;
import com.ads.helper.AdStatus;
import com.ads.helper.InterstitialAdLoader;
import com.example.vutha.audiorecord.model.Record;
import com.example.vutha.audiorecord.service.DeleteService;
import com.example.vutha.audiorecord.service.DriveService;
import com.example.vutha.audiorecord.service.RecordService;
import com.example.vutha.audiorecord.service.TimerReceiver;
import com.example.vutha.audiorecord.utils.AppLogger;
import com.example.vutha.audiorecord.utils.AppPreferences;
import com.example.vutha.audiorecord.utils.RecordDatabaseHelper;
import com.example.vutha.audiorecord.utils.ServiceUtils;
import com.example.vutha.audiorecord.utils.StorageRecordDatabase;
import com.example.vutha.audiorecord.utils.UriUtils;
import com.example.vutha.audiorecord.view.adapter.RecordPagerAdapter;
import com.example.vutha.audiorecord.view.custom.RecordFragment;
import com.example.vutha.audiorecord.view.custom.RecordListFragment;
import com.example.vutha.audiorecord.view.custom.SettingsFragment;
import com.example.vutha.audiorecord.view.custom.SettingsSubFragment;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveId;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.recorder.music.soundrecorder.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import net.rdrei.android.dirchooser.DirectoryChooserConfig;
import net.rdrei.android.dirchooser.DirectoryChooserFragment;

/**
 * The activity is itself the listener for drawer rows, the limit dialog's buttons and seek bar,
 * the lock fragment, the recording fragment, the Drive client and the directory chooser. For that
 * reason many callbacks below are plain public overrides and not anonymous classes.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener, SettingsSubFragment.LockListener, RecordFragment.SettingsChangeListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, DirectoryChooserFragment.OnFragmentInteractionListener {

    /**
     * Tag for the Drive and timer log lines; the ad and permission logs use other tags.
     */
    private static final String LOG_TAG = "marlo";
    /**
     * Preference key that holds the chosen file extension string. showFormatDialog writes it, and
     * showBitrateDialog reads it to decide which bitrate list and key to use.
     */
    private static final String FORMAT_KEY = "Format";
    private static final String MP3_EXTENSION = ".mp3";
    private static final String M4A_EXTENSION = ".m4a";
    private static final String OGG_EXTENSION = ".ogg";
    /**
     * Preference key for the M4A bitrate, stored as an Integer in kbps; MP3 and OGG use
     * "FormatMP3" and "FormatOGG" instead.
     */
    private static final String M4A_FORMAT_KEY = "FormatM4A";
    /**
     * Positions in the single-choice lists. showFormatDialog also reuses the first three as format
     * positions (MP3, M4A, OGG).
     */
    private static final int BITRATE_INDEX_0 = 0;
    private static final int BITRATE_INDEX_1 = 1;
    private static final int BITRATE_INDEX_2 = 2;
    private static final int BITRATE_INDEX_3 = 3;
    private static final int BITRATE_INDEX_4 = 4;
    /**
     * Bitrates in kbps, exactly as stored in preferences and shown in the lists.
     */
    private static final int BITRATE_128 = 128;
    private static final int BITRATE_160 = 160;
    private static final int BITRATE_192 = 192;
    private static final int BITRATE_256 = 256;
    private static final int BITRATE_320 = 320;
    /**
     * Both this and REQUEST_CODE_STORAGE_PERMISSION equal 1, but they arrive through different
     * callbacks: onActivityResult for the settings screen and onRequestPermissionsResult for the
     * runtime prompt.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;
    /**
     * Request code used when Play services starts a resolution screen; a RESULT_OK for it makes
     * onActivityResult reconnect the Drive client.
     */
    public static final int REQUEST_CODE_RESOLUTION = 199;
    /**
     * Request code for the Drive folder picker; its result carries the chosen DriveId.
     */
    public static final int REQUEST_CODE_OPENER = 198;
    public static final int REQUEST_CODE_STORAGE_PERMISSION = 1;
    public static final int REQUEST_CODE_AUDIO_PERMISSION = 2;

    /**
     * Static flag set to 1 by updatePasswordState when a non-empty password is stored; this class
     * only ever sets it to 1.
     */
    public static int hasPassword = 0;
    /**
     * 1 after onPause and 0 after onStop. lockScreenIfNeeded shows the lock screen only when it is
     * 0, that is, on a fresh start or after the activity was fully stopped, and not after a brief
     * pause such as a dialog.
     */
    public int backgroundState = 0;
    /**
     * True while a recording holds the screen. The toolbar navigation listener ignores taps while
     * it is set, and the state receiver and onResume keep it in step with the drawer lock.
     */
    public boolean isLocked = false;
    public boolean recordSaved = false;
    public boolean isUpdatingList = false;
    public int lockScreenCounter = 0;
    public static int lockScreenState = 0;

    /**
     * Static handler made on the main thread in initTimerAndReceiver; each new activity instance
     * replaces it.
     */
    public static Handler handler;
    public ViewPager viewPager;
    public Toolbar toolbar;
    public ActionBarDrawerToggle drawerToggle;
    /**
     * Save path handed to DriveService once a Drive folder is picked; setDrivePathAndConnect sets
     * it.
     */
    String drivePath = null;

    private RecordPagerAdapter pagerAdapter;
    private DrawerLayout drawerLayout;
    private SeekBar limitSeekBar;
    /**
     * Recording limit in minutes, 0 to 300, where 0 means unlimited. The seek bar, the plus and
     * minus buttons and confirmLimit all read and write this one field.
     */
    private int limitedMinutes;
    private TextView limitText;
    /**
     * dialogBuilder and dialog form a single slot shared by the format, bitrate and limit dialogs.
     * Each show method overwrites both, and every button handler dismisses whatever dialog is
     * stored there at that moment.
     */
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog dialog;
    /**
     * The legacy record database; migrateRecords empties it into recordStore. Both stay null until
     * setupViewPager runs after permission is granted.
     */
    private RecordDatabaseHelper recordDatabase;
    private StorageRecordDatabase recordStore;
    /**
     * Holds the rows read from the legacy database during migration.
     */
    private List<Record> records = new ArrayList<>();
    private boolean dataLoaded = false;
    /**
     * Days after which DeleteService removes recordings; it stays 0 (no service start) unless the
     * stored setting is one of the accepted values.
     */
    private int deleteDays;
    private AlarmManager alarmManager;
    /**
     * Broadcast to TimerReceiver with action "STARTSERVICE" and request code 0. cancelTimer
     * rebuilds an equal PendingIntent when this is null, so AlarmManager.cancel matches the alarm
     * set here.
     */
    private PendingIntent timerIntent;
    /**
     * Fresh on each picker open. It keeps the current date, seconds and milliseconds, and only the
     * hour and minute are overwritten.
     */
    private Calendar timerCalendar;
    private SettingsSubFragment settingsSubFragment;
    private AdView adView;
    private GoogleApiClient driveClient;
    /**
     * Picks between opening the Drive folder picker (1) and signing out of the Drive account
     * (anything else). It stays 1 within this class.
     */
    private int driveAction = 1;
    /**
     * Only used on devices below Lollipop, where the library chooser replaces the system
     * document-tree picker.
     */
    private DirectoryChooserFragment dirChooser;
    /**
     * menu and menuInflater are captured in onCreateOptionsMenu so the tab listener can swap menu
     * resources directly; they are null until the menu exists, hence the null checks there.
     */
    private Menu menu;
    private MenuInflater menuInflater;
    private InterstitialAdLoader interstitialAd;

    /**
     * Registered in initTimerAndReceiver for exactly these two actions and unregistered in
     * onDestroy. It runs on the main thread, so it can touch the drawer directly.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits only "LOCKED" and "StopRecord", so the action is never null here.
            // "LOCKED" closes and locks the drawer, and "StopRecord" unlocks it.
            switch (intent.getAction()) {
                case "StopRecord":
                    isLocked = false;
                    setDrawerEnabled(true);
                    break;
                case "LOCKED":
                    isLocked = true;
                    setDrawerEnabled(false);
                    break;
            }
        }
    };
    /**
     * Set once the lock screen has been shown, or by the lock fragment through setPasswordPending.
     * While true, lockScreenIfNeeded will not prompt again and the back key goes straight to exit.
     */
    private boolean passwordPrompted = false;
    /**
     * One-based tab id (1 list, 2 recorder, 3 favorites), offset by one from the pager's
     * zero-based positions; onCreateOptionsMenu and onResume test it for 2.
     */
    private int currentTab = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ServiceUtils is initialised before anything else, since onCreate later asks it whether
        // RecordService is running.
        initAppUtils();
        // Applied before setContentView so the layout and every string read afterwards resolve in
        // the chosen language.
        applyLanguage();
        setContentView(R.layout.activity_main);
        // The permission check is asynchronous. setupViewPager runs later from its listener, so
        // the pager, recordStore and recordDatabase are not ready when onCreate returns.
        checkStoragePermission();

        // Load toolbar
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.voice_recorder));

        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // Must come before setupMenuItems, which installs the click listener on the drawerToggle
        // created here.
        setupDrawer();
        updatePasswordState();
        setupMenuItems();
        //Install time and receiver
        initTimerAndReceiver();
        loadAds();

        // Either branch loads an interstitial with auto-show off. It is shown only when the
        // settings screen opens from onOptionsItemSelected.
        if (ServiceUtils.isServiceRunning(RecordService.class, this)) {
            interstitialAd = new InterstitialAdLoader(this).setAdUnitId(getString(R.string.admob_full_id)).setAutoShow(false);
            interstitialAd.load();
        } else {
            interstitialAd = new InterstitialAdLoader(this).setAdUnitId(getString(R.string.admob_full_id)).setAutoShow(false);
            interstitialAd.load();
        }

    }

    /**
     * Tries the store app first through the market scheme. If no activity handles that,
     * ActivityNotFoundException sends the user to the web listing for the same package id.
     */
    public static void openAppPage(Context context, String packageName) {
        Uri uri = Uri.parse("market://details?id=" + packageName);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_DOCUMENT and MULTIPLE_TASK open the store in its own task, and NO_HISTORY drops it
        // from the back stack once the user leaves.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Opens this app's system details page. Whatever the user does there, returning lands in
     * onActivityResult with PERMISSION_REQUEST_CODE, which runs the permission check again.
     */
    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, PERMISSION_REQUEST_CODE);
    }

    /**
     * Shown when storage access is refused. The dialog offers two buttons: one leads to the
     * settings page and a fresh check, the other finishes the activity.
     */
    private void showPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.need_permission));
        builder.setMessage(getString(R.string.message_permission));
        builder.setPositiveButton(getString(R.string.goto_setting), (dialog, i) -> {
            dialog.cancel();
            openAppSettings();
        });
        builder.setNegativeButton(getString(R.string.cancel), (dialog, i) -> {
            dialog.cancel();
            finish();
        });
        builder.show();
    }

    /**
     * Requests read and write external storage together. The pager is built only when the report
     * says every permission was granted, and any refusal leads to showPermissionDialog.
     */
    private void checkStoragePermission() {
        Dexter.withActivity(this)
                .withPermissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                if (report.areAllPermissionsGranted()) {
                    setupViewPager();
                } else {
                    showPermissionDialog();
                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                // Continues straight to the system prompt without showing a custom rationale
                // first.
                token.continuePermissionRequest();
            }
        }).check();
    }

    /**
     * Runs once for the life of the stored preferences. While "reinstall_app" still reads its
     * default 0, it flips to 1 and every record in recordStore is deleted; later launches skip the
     * block.
     */
    private void clearRecordsOnReinstall() {
        int reinstallApp = AppPreferences.getInstance().get("reinstall_app", Integer.class, 0);
        if (reinstallApp == 0) {
            AppPreferences.getInstance().put("reinstall_app", 1);
            if (recordStore.getAllRecords().size() > 0) {
                for (Record record : recordStore.getAllRecords()) {
                    recordStore.deleteRecord(record.getId());
                }
            }
        }
    }

    /**
     * Copies each legacy row into the new store and removes it from the legacy database, so later
     * launches find the old table empty and move nothing.
     */
    private void migrateRecords() {
        records = recordDatabase.getAllRecords();
        if (records.size() != 0) {
            for (Record record : records) {
                recordDatabase.deleteRecord(record.getId());
                recordStore.insertRecord(record);
            }
        }
    }

    /**
     * The banner shows only after an ad loads; a failed load hides it, so the layout does not keep
     * an empty ad slot.
     */
    private void loadAds() {
        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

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

    /**
     * With the drawer indicator turned off, the toggle shows the custom ic_navi icon. Taps then go
     * to the toolbar navigation listener set in setupMenuItems, not to the toggle's own open/close
     * logic.
     */
    private void setupDrawer() {
        drawerLayout = findViewById(R.id.drawer_layout);
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_navi, getTheme());

        drawerToggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerToggle.setDrawerIndicatorEnabled(false);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        drawerToggle.setHomeAsUpIndicator(drawable);
    }

    private void setupMenuItems() {
        // While a recording holds the screen (isLocked), tapping the navigation icon does nothing.
        // Otherwise it toggles the start drawer.
        drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isLocked) {
                    if (drawerLayout.isDrawerVisible(GravityCompat.START)) drawerLayout.closeDrawer(GravityCompat.START);
                    else drawerLayout.openDrawer(GravityCompat.START);
                }
            }
        });
        View itemFormat = findViewById(R.id.itemFormat);
        View itemBitrate = findViewById(R.id.itemBitrate);
        View itemLimited = findViewById(R.id.itemLimited);
        View itemTimer = findViewById(R.id.itemTimer);
        View itemMoreApp = findViewById(R.id.itemMoreApp);

        // All drawer rows route to this activity's onClick, which opens the matching dialog and
        // closes the drawer.
        itemFormat.setOnClickListener(this);
        itemBitrate.setOnClickListener(this);
        itemLimited.setOnClickListener(this);
        itemMoreApp.setOnClickListener(this);
        itemTimer.setOnClickListener(this);

        TextView format = findViewById(R.id.format);
        TextView bitrate = findViewById(R.id.bitrate);
        TextView limited = findViewById(R.id.limited_time);
        TextView moreApp = findViewById(R.id.moreapp);
        TextView timer = findViewById(R.id.timer);

        // Labels are set in code from resources, so they follow the locale applied in
        // applyLanguage.
        format.setText(getResources().getString(R.string.format));
        bitrate.setText(getResources().getString(R.string.bitrate));
        limited.setText(getResources().getString(R.string.limited_time));
        timer.setText(getResources().getString(R.string.timer));
        moreApp.setText(getResources().getString(R.string.more_app));
    }

    private void requestStorageAccess() {
        // Check whether this app has read and write external storage permission or not.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int readExternalStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            // If both permissions are granted, set up the pages.
            if (readExternalStoragePermission == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                setupViewPager();
            } else {
                // Request user to grant external storage permissions.
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_STORAGE_PERMISSION);
            }
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Android version is lesser than 6.0.
            setupViewPager();
        }
    }

    private void requestAudioAccess() {
        // Check whether this app has write external storage permission or not.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // If do not grant write external storage permission.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Request user to grant write external storage and record audio permissions.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, REQUEST_CODE_AUDIO_PERMISSION);
            }
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Android version is lesser than 6.0.
        }
    }

    /**
     * Handles the runtime prompt made with REQUEST_CODE_STORAGE_PERMISSION. Before building the
     * pager it checks read and write access again directly, and any other request code goes to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CODE_STORAGE_PERMISSION) {
            Log.e("xxx", "sdfsdff");
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    setupViewPager();
                } else {
                    Toast.makeText(this, getString(R.string.permission_readexternal), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, getString(R.string.permission_readexternal), Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Sets the static hasPassword flag when the stored "PASSWORD" value is non-empty; an empty
     * string means no password is set.
     */
    private void updatePasswordState() {
        if (!AppPreferences.getInstance().get("PASSWORD", String.class).equals(
                "")) hasPassword = 1;
    }

    @Override
    protected void onPause() {
        // Marks a partial background, such as a dialog or another activity partly covering this
        // one; lockScreenIfNeeded will not prompt from this state.
        backgroundState = 1;
        super.onPause();
    }

    @Override
    protected void onStop() {
        // A full stop resets the state to 0, so the next onResume may show the lock screen again.
        backgroundState = 0;
        super.onStop();
    }

    /**
     * Shows the lock screen only when all of these hold: it has not been prompted yet, the
     * activity is coming from a fresh start or full stop, and a password is stored. Example: after
     * the user leaves with Home, onPause sets 1 and onStop sets 0. Once the lock fragment has
     * cleared passwordPrompted through setPasswordPending(false), the next resume prompts again.
     * Every other path sends "update_after_input_pass".
     */
    private void lockScreenIfNeeded() {
        if (!passwordPrompted) {
            if (backgroundState == 0) {
                if (!AppPreferences.getInstance().get("PASSWORD", String.class).equals("")) {
                    passwordPrompted = true;
                    // Set to 1 at once, so another onResume before onStop cannot stack a second
                    // lock fragment.
                    backgroundState = 1;
                    Bundle bundle = new Bundle();
                    bundle.putString("Check", "Main");
                    settingsSubFragment = new SettingsSubFragment();
                    settingsSubFragment.setArguments(bundle);
                    // The lock fragment replaces whatever is in view_lock_app and is put on the
                    // back stack. The "Check" argument "Main" is what this screen passes to
                    // SettingsSubFragment here.
                    getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.animation_left_to_right, R.anim.animation_right_to_left).replace(R.id.view_lock_app, settingsSubFragment, SettingsSubFragment.class.getName()).addToBackStack(null).commit();
                    // Broadcast sent as the lock screen appears; after it the drawer is locked
                    // shut.
                    sendBroadcast(new Intent("STOP_ACTION"));
                    // Disable drawer when please enter password.
                    setDrawerEnabled(false);
                } else {
                    sendBroadcast(new Intent("update_after_input_pass"));
                }
            } else {
                sendBroadcast(new Intent("update_after_input_pass"));
            }

        } else {
            sendBroadcast(new Intent("update_after_input_pass"));
        }
    }

    @Override
    protected void onResume() {
        super.onPostResume();
        // Only the recorder tab (currentTab 2) has its title restored here; list and favorite
        // titles are set by the tab listener.
        if (currentTab == 2) toolbar.setTitle(getResources().getString(R.string.voice_recorder));
        lockScreenIfNeeded();
        //If state play is OK => The app is recording. => Disable drawer.
        String state = AppPreferences.getInstance().get("STATUS_PLAY", String.class, "");
        if (state.equals("") || state.equals("Stop")) {
            isLocked = false;
            setDrawerLockMode(false);
        } else {
            isLocked = true;
            setDrawerLockMode(true);
        }
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens the store page, a search overlay, or the settings screen. For every item,
        // including ones not listed here, a "Stop" broadcast follows and true is returned.
        switch (item.getItemId()) {
            case R.id.itemFavorite:
                openAppPage(this, getPackageName());
                break;
            case R.id.itemSearch:
                // The search list is added over lnMainTain with "Check" set to "Search" and pushed
                // on the back stack, so the back key pops it before any exit prompt.
                Bundle bundle = new Bundle();
                bundle.putString("Check", "Search");
                RecordListFragment searchFragment = new RecordListFragment();
                searchFragment.setArguments(bundle);
                getSupportFragmentManager().beginTransaction().add(R.id.lnMainTain, searchFragment, SettingsFragment.class.getName()).addToBackStack(null).commit();
                break;
            case R.id.itemSetting:
                // Settings open only when RecordService is not running. The drawer is locked while
                // they show, and the preloaded interstitial is shown at the same time.
                if (!ServiceUtils.isServiceRunning(RecordService.class, this)) {
                    SettingsFragment settingsFragment = new SettingsFragment();
                    setDrawerEnabled(false);
                    getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.animation_left_to_right, R.anim.animation_right_to_left, R.anim.animation_left_to_right, R.anim.animation_right_to_left).add(R.id.lnMainTain, settingsFragment, SettingsFragment.class.getName()).addToBackStack(null).commit();
                    if (interstitialAd != null) interstitialAd.show();
                }
                break;
        }
        sendBroadcast(new Intent("Stop"));
        return true;
    }

    /**
     * Fallback exit prompt; confirming it finishes the activity.
     */
    private void showExitDialog() {
        AdDialogs.showExitDialog(getSupportFragmentManager(), () -> {
            finish();
        });
    }

    /**
     * Asks the ad helper to show an exit ad whose callback finishes the activity. When AdStatus
     * reports no ad available, the plain exit dialog is shown as well.
     */
    private void exitWithConfirm() {
        AdDialogs.showExitAd(this, () -> {
            finish();
        });
        if (!AdStatus.isAvailable(this)) showExitDialog();
    }

    /**
     * Checked in this order: a pending lock screen goes straight to the exit flow, so the back key
     * never pops the lock fragment away. Then an open drawer closes, then one back-stack fragment
     * (search or settings) is popped, and only then does the app offer to exit.
     */
    @Override
    public void onBackPressed() {
        if (passwordPrompted) {
            exitWithConfirm();
        } else {
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            }
            else if (getSupportFragmentManager().getBackStackEntryCount() >= 1) {
                getSupportFragmentManager().popBackStack();
            }
            else {
                exitWithConfirm();
            }
        }
    }

    /**
     * The receiver registered here is unregistered in onDestroy, one pair per activity instance.
     * AlarmManager is fetched here for showTimePicker, and cancelTimer fetches it again if it is
     * missing.
     */
    private void initTimerAndReceiver() {
        handler = new Handler();
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        IntentFilter stateFilter = new IntentFilter("LOCKED");
        stateFilter.addAction("StopRecord");
        registerReceiver(stateReceiver, stateFilter);
    }

    /**
     * Result of the library chooser used below Lollipop. The directory is stored with a trailing
     * slash, broadcast as "SavePath" with the stored value, and then the chooser is closed.
     */
    @Override
    public void onSelectDirectory(@NonNull String dir) {
        AppPreferences.getInstance().put("LocalSaveFile", dir + "/");
        sendBroadcast(new Intent("SavePath").putExtra("PATH", AppPreferences.getInstance().get("LocalSaveFile", String.class, "")));
        dirChooser.dismiss();
    }

    @Override
    public void onCancelChooser() {
        dirChooser.dismiss();
    }

    /**
     * LOCK_MODE_LOCKED_CLOSED closes the drawer and blocks swipes, while LOCK_MODE_UNLOCKED
     * restores them. The state receiver and other screens call this through the listener
     * interfaces.
     */
    @Override
    public void setDrawerEnabled(boolean enable) {
        final int lockMode = enable ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
        drawerLayout.setDrawerLockMode(lockMode);
    }

    // If recording -> Disable drawer.
    public void setDrawerLockMode(boolean lock) {
        // The opposite boolean sense to setDrawerEnabled: lock true here equals
        // setDrawerEnabled(false). onResume uses it from the stored recording status.
        if (lock) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /**
     * Called by the lock fragment to raise or clear the pending-password flag that
     * lockScreenIfNeeded and onBackPressed read; it always returns false.
     */
    @Override
    public boolean setPasswordPending(boolean pending) {
        passwordPrompted = pending;
        return false;
    }

    /**
     * connect only starts an asynchronous connection. drivePath is read much later, when the
     * picker result arrives in onActivityResult, so setting it after connectDrive still leaves it
     * in place in time.
     */
    public void setDrivePathAndConnect(String path) {
        connectDrive();
        this.drivePath = path;
    }

    /**
     * Runs only after storage access is granted. Order matters: both stores are opened first,
     * legacy rows are moved, the one-time clear runs, and the deletion service is started before
     * the pager shows any list.
     */
    private void setupViewPager() {

        recordDatabase = new RecordDatabaseHelper(this);
        recordStore = StorageRecordDatabase.getInstance(this);

        // Move records from the old database to the new store.
        migrateRecords();
        clearRecordsOnReinstall();
        dataLoaded = true;
        applyDeleteFileTime();
        pagerAdapter = new RecordPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(pagerAdapter);
        // Keeps two pages on each side alive; with three tabs, switching never destroys a page.
        viewPager.setOffscreenPageLimit(2);
        final TabLayout tabLayout = findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);
        // getTabAt(0..2) assumes RecordPagerAdapter has exactly three pages. Unselected tabs show
        // the dimmed "50pc" icons.
        tabLayout.getTabAt(0).setIcon(R.drawable.ic_list50pc);
        tabLayout.getTabAt(1).setIcon(R.drawable.ic_mic_white_36px);
        tabLayout.getTabAt(2).setIcon(R.drawable.ic_favorite_white_36px_50pc);
        // Default -> New tab - id 1 -> record.
        tabLayout.setScrollPosition(1, 0f, true);
        viewPager.setCurrentItem(1);
        currentTab = 2;
        // On selection the tab gets its full icon and title, the options menu is swapped in place
        // and "Stop" is broadcast. On unselection the dimmed icon returns. Reselecting the current
        // tab does nothing, so it sends no "Stop".
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                switch (tab.getPosition()) {
                    case 0:
                        tab.setIcon(R.drawable.ic_list);
                        toolbar.setTitle(getResources().getString(R.string.list_record));
                        currentTab = 1;
                        if (menu != null) {
                            // Clearing then inflating into the saved menu replaces the toolbar
                            // items right away, without waiting for onCreateOptionsMenu.
                            menu.clear();
                            menuInflater.inflate(R.menu.list_favorite_menu, menu);
                        }
                        sendBroadcast(new Intent("Stop"));
                        break;
                    case 1:
                        currentTab = 2;
                        tab.setIcon(R.drawable.ic_mic_white_36px);
                        toolbar.setTitle(getResources().getString(R.string.voice_recorder));
                        if (menu != null) {
                            menu.clear();
                            menuInflater.inflate(R.menu.record_menu, menu);
                        }
                        sendBroadcast(new Intent("Stop"));

                        break;
                    case 2:
                        currentTab = 3;
                        tab.setIcon(R.drawable.ic_favorite_white_36px);
                        toolbar.setTitle(getResources().getString(R.string.list_favorite));
                        if (menu != null) {
                            menu.clear();
                            menuInflater.inflate(R.menu.list_favorite_menu, menu);
                        }
                        sendBroadcast(new Intent("Stop"));
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                switch (tab.getPosition()) {
                    case 0:
                        tab.setIcon(R.drawable.ic_list50pc);
                        break;
                    case 1:
                        tab.setIcon(R.drawable.ic_mic_white_36px50pc);
                        break;
                    case 2:
                        tab.setIcon(R.drawable.ic_favorite_white_36px_50pc);
                        break;
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // currentTab 2 gets the recorder menu and every other tab gets the list/favorite menu. The
        // menu and inflater are saved so the tab listener can swap them later.
        if (currentTab == 2) {
            menuInflater = getMenuInflater();
            getMenuInflater().inflate(R.menu.record_menu, menu);
            this.menu = menu;
        } else {
            menuInflater = getMenuInflater();
            getMenuInflater().inflate(R.menu.list_favorite_menu, menu);
            this.menu = menu;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // Drawer rows open a dialog and close the drawer. The limit dialog's own buttons (yes, no,
        // plus, minus) leave the drawer alone because it is already closed by then.
        switch (v.getId()) {
            case R.id.itemFormat:
                showFormatDialog();
                closeDrawer();
                break;
            case R.id.itemBitrate:
                showBitrateDialog();
                closeDrawer();
                break;
            case R.id.itemLimited:
                showLimitDialog();
                closeDrawer();
                break;
            case R.id.btnYesLimited:
                confirmLimit();
                break;
            case R.id.btnNoLimited:
                cancelLimitDialog();
                break;
            case R.id.btnMinus:
                decreaseLimit();
                break;
            case R.id.btnAdd:
                increaseLimit();
                break;
            case R.id.itemMoreApp:
                AdDialogs.showMoreApps(getSupportFragmentManager());
                break;
            case R.id.itemTimer:
                // "TimeRecord" holds "H:MM" while a timer is set and is removed by cancelTimer. An
                // empty value opens the picker; otherwise the current timer is shown with cancel
                // and change options.
                String savedTime = AppPreferences.getInstance().get("TimeRecord", String.class);
                if (!savedTime.equals("")) showTimerDialog(savedTime);
                else showTimePicker();
                closeDrawer();
                break;
        }
    }

    /**
     * Finds the drawer again and closes the start drawer.
     */
    private void closeDrawer() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        return false;
    }

    /**
     * From Lollipop the system document-tree picker is used, and its result returns to
     * onActivityResult under request code 12. Older devices use the library chooser, which reports
     * to onSelectDirectory or onCancelChooser.
     */
    public void openDirChooser() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            startActivityForResult(intent, 12);
            return;
        }

        // Config for the library chooser: it proposes a new folder named "AudioRecord", lets the
        // user rename it, and accepts read-only directories.
        final DirectoryChooserConfig config = DirectoryChooserConfig
                .builder()
                .newDirectoryName("AudioRecord")
                .allowReadOnlyDirectory(true)
                .allowNewDirectoryNameModification(true)
                .build();

        dirChooser = DirectoryChooserFragment.newInstance(config);
        dirChooser.show(getFragmentManager(), null);
    }

    /**
     * Once the client connects, the folder picker (or sign-out, depending on driveAction) runs.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Log.d(LOG_TAG, "connect");
        openDriveFolderPicker();
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    /**
     * With no resolution available, Play services shows its localized error dialog. Otherwise it
     * starts the resolution screen, whose RESULT_OK under REQUEST_CODE_RESOLUTION reconnects the
     * same client in onActivityResult.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(LOG_TAG, "failed connect");
        if (!connectionResult.hasResolution()) {
            // show the localized error dialog.
            GoogleApiAvailability.getInstance().getErrorDialog(this, connectionResult.getErrorCode(), 0).show();
        } else {
            try {
                connectionResult.startResolutionForResult(this, REQUEST_CODE_RESOLUTION);
                Log.i(LOG_TAG, "GoogleApiClient connection failed: REQUEST_CODE_RESOLUTION" + connectionResult.toString());
            } catch (IntentSender.SendIntentException e) {
                Log.e(LOG_TAG, "Exception while starting resolution activity", e);
            }
        }

    }

    /**
     * Each call builds and connects a new client with file and app-folder scopes, replacing the
     * previous reference. This activity receives both connection callbacks.
     */
    private void connectDrive() {
        Log.d(LOG_TAG, "connectDrive");

        driveClient = new GoogleApiClient.Builder(this)
                .addApi(Drive.API)
                .addScope(Drive.SCOPE_FILE)
                .addScope(Drive.SCOPE_APPFOLDER).addConnectionCallbacks(this).addOnConnectionFailedListener(this)
                .build();
        driveClient.connect();
    }

    public GoogleApiClient getDriveClient() {
        return driveClient;
    }

    /**
     * The picker is limited to the Drive folder MIME type, so only a folder can be chosen; its
     * result returns under REQUEST_CODE_OPENER.
     */
    private void openDriveFolderPicker() {
        Log.d(LOG_TAG, "startDirChooser");
        if (driveAction == 1) {
            try {
                IntentSender intentSender = Drive.DriveApi.newOpenFileActivityBuilder()
                        .setMimeType(new String[]{"application/vnd.google-apps.folder"})
                        .build(getDriveClient());
                startIntentSenderForResult(intentSender, REQUEST_CODE_OPENER, null, 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                Log.w(LOG_TAG, "Unable to send intent", e);
            }
        } else {
            driveClient.clearDefaultAccountAndReconnect();
            driveClient.disconnect();
        }

    }


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        // PERMISSION_REQUEST_CODE comes from openAppSettings. Returning from the settings screen
        // re-runs the storage check whatever the result code.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            checkStoragePermission();
        } else if (requestCode == 12 && resultCode == RESULT_OK) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                Uri treeUri = data.getData();
                String realpath = UriUtils.getPathFromTreeUri(treeUri);
                // When the tree resolves to "/", external storage's Download folder is used. A
                // slash is added only if the storage path lacks one, so "/storage/emulated/0"
                // becomes "/storage/emulated/0/Download/".
                if (treeUri != null && realpath != null && realpath.equals("/")) {
                    String pathExt = Environment.getExternalStorageDirectory().getAbsolutePath();
                    String lastChar = pathExt.substring(pathExt.length() - 1);
                    if (lastChar.equals("/")) realpath = pathExt + "Download/";
                    else realpath = pathExt + "/Download/";
                }
                AppPreferences.getInstance().put("TreeUri1", treeUri.toString());
                AppPreferences.getInstance().put("LocalSaveFile", realpath + "/");
                sendBroadcast(new Intent("SavePath").putExtra("PATH", AppPreferences.getInstance().get("LocalSaveFile", String.class, null)));
                // Keeps read and write access to the chosen tree across restarts; without it the
                // granted URI would stop working once the app process ends.
                getContentResolver().takePersistableUriPermission(treeUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }
        // A separate if chain, so Drive results are checked after the code-12 handling above.
        if (requestCode == REQUEST_CODE_RESOLUTION && resultCode == RESULT_OK) {
            Log.d(LOG_TAG, "reconnect");

            if (driveClient != null) {
                driveClient.connect();
            }
        } else if (requestCode == REQUEST_CODE_OPENER && resultCode == RESULT_OK) {
            Log.d(LOG_TAG, "REQUEST_CODE_OPENER");
            // The picker returns the chosen folder in the "response_drive_id" extra.
            DriveId driveId = data.getParcelableExtra("response_drive_id");
            // A folder with a resource id is stored both encoded and by resource id, and
            // DriveService starts with the saved drivePath. Without one, the picker is opened
            // again if the client is still connected, or a new connection is made.
            if (driveId.getResourceId() != null) {
                String lastFolderId = AppPreferences.getInstance().get("DRIVE_FOLDER_RES_ID", String.class, null);
                if (lastFolderId != null) {
                    if (!lastFolderId.equals(driveId.getResourceId())) {
                    }
                }
                AppLogger.debug(LOG_TAG, "encode: " + driveId.encodeToString());
                Log.d(LOG_TAG, "tostring: " + driveId.toString());
                Log.d(LOG_TAG, "getResourceId: " + driveId.getResourceId());

                AppPreferences.getInstance().put("DRIVE_FOLDER_ENCODE_ID", driveId.encodeToString());
                AppPreferences.getInstance().put("DRIVE_FOLDER_RES_ID", driveId.getResourceId());
                startService(new Intent(this, DriveService.class).putExtra("PATH",
                        drivePath));
            } else {
                if (getDriveClient().isConnected()) {
                    openDriveFolderPicker();
                } else {
                    connectDrive();
                }
            }
        }
    }

    /**
     * The title shows the stored time. Positive asks to confirm a cancel, and negative opens the
     * picker, whose new alarm replaces the old one because the PendingIntent is equal.
     */
    private void showTimerDialog(String timer) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this,
                R.style.AppCompatAlertDialogStyle);
        builder.setTitle(getResources().getString(R.string.timed) + " " + timer);
        builder.setPositiveButton(getResources().getString(R.string.cancelTimer),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelTimer();
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(getResources().getString(R.string.changeTimer),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showTimePicker();
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    // Cancel timer.
    private void cancelTimer() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this,
                R.style.AppCompatAlertDialogStyle);
        builder.setTitle(getResources().getString(R.string.sureCancelTimer));
        builder.setPositiveButton(getResources().getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // After the activity is recreated, timerIntent is null. An equal
                        // PendingIntent (same receiver, action, request code 0) is rebuilt so
                        // cancel still matches the alarm set earlier.
                        if (alarmManager != null && timerIntent != null) {
                            alarmManager.cancel(timerIntent);
                        } else {
                            timerIntent = PendingIntent.getBroadcast(
                                    MainActivity.this, 0, new Intent(
                                            MainActivity.this, TimerReceiver.class)
                                            .setAction("STARTSERVICE"),
                                    PendingIntent.FLAG_UPDATE_CURRENT);
                            alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                            alarmManager.cancel(timerIntent);
                        }
                        // After clicking ok. Delete data time store in preferences.
                        AppPreferences.getInstance().remove("TimeRecord");
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(getResources().getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    // Pick a time for the timer.
    private void showTimePicker() {
        // Current time.
        timerCalendar = Calendar.getInstance();
        Log.d(LOG_TAG, "1" + timerCalendar.getTimeInMillis());
        // The current hour and minute are captured when the picker opens. Any chosen time at or
        // before them is rejected with no rollover to the next day. At 14:30, picking 09:00 or
        // 14:30 is refused and 14:31 is accepted.
        final int currentHour = timerCalendar.get(Calendar.HOUR_OF_DAY);
        final int currentMinute = timerCalendar.get(Calendar.MINUTE);
        TimePickerDialog timerPicker = new TimePickerDialog(this,
                new TimePickerDialog.OnTimeSetListener() {
                    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay,
                                          int minute) {
                        // The clock time is less than the current.
                        if (hourOfDay < currentHour) {
                            Toast.makeText(
                                    MainActivity.this,
                                    getResources().getString(
                                            R.string.fail_timer), Toast.LENGTH_SHORT)
                                    .show();
                        } else if (hourOfDay == currentHour && minute < currentMinute) {
                            Toast.makeText(
                                    MainActivity.this,
                                    getResources().getString(
                                            R.string.fail_timer), Toast.LENGTH_SHORT)
                                    .show();
                        } else if (hourOfDay == currentHour
                                && minute == currentMinute) {
                            Toast.makeText(
                                    MainActivity.this,
                                    getResources().getString(
                                            R.string.fail_timer), Toast.LENGTH_SHORT)
                                    .show();
                        }
                        // Set alarm.
                        else {
                            // Only hour and minute change; the seconds and milliseconds from when
                            // the picker opened remain. Opening at 14:30:42 and picking 14:45 sets
                            // the alarm for 14:45:42 today.
                            timerCalendar.set(Calendar.HOUR_OF_DAY,
                                    view.getCurrentHour());
                            timerCalendar.set(Calendar.MINUTE,
                                    view.getCurrentMinute());
                            // FLAG_UPDATE_CURRENT with request code 0 and the same intent reuses
                            // one PendingIntent. Setting a new alarm therefore replaces any
                            // earlier one instead of adding a second.
                            timerIntent = PendingIntent.getBroadcast(
                                    MainActivity.this,
                                    0,
                                    new Intent(MainActivity.this,
                                            TimerReceiver.class)
                                            .setAction("STARTSERVICE"),
                                    PendingIntent.FLAG_UPDATE_CURRENT);
                            // Start timer based on different Android version.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // From Marshmallow, setExactAndAllowWhileIdle lets the alarm fire
                                // on time even in Doze. KitKat and later need setExact for exact
                                // timing, and older releases are exact with plain set.
                                alarmManager.setExactAndAllowWhileIdle(
                                        AlarmManager.RTC_WAKEUP,
                                        timerCalendar.getTimeInMillis(),
                                        timerIntent);
                            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                alarmManager
                                        .setExact(AlarmManager.RTC_WAKEUP,
                                                timerCalendar.getTimeInMillis(),
                                                timerIntent);
                            } else {
                                alarmManager.set(AlarmManager.RTC_WAKEUP,
                                        timerCalendar.getTimeInMillis(),
                                        timerIntent);
                            }
                            // Save time to preferences.
                            String paddedMinute;
                            // Only the minute is zero-padded, so 9:05 is stored and shown as
                            // "9:05" and 14:07 as "14:07"; showTimerDialog shows this string
                            // unchanged.
                            if (minute < 10) {
                                paddedMinute = "0" + minute;
                            } else {
                                paddedMinute = "" + minute;
                            }
                            AppPreferences.getInstance().put("TimeRecord",
                                    hourOfDay + ":" + paddedMinute);
                            Toast.makeText(
                                    MainActivity.this,
                                    getResources().getString(
                                            R.string.notifi_timer)
                                            + " " + hourOfDay + ":" + paddedMinute,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }, currentHour, currentMinute, true);
        timerPicker.show();
    }

    // Show layout limited time record.
    private void showLimitDialog() {
        // The layout goes into the shared dialog slot, and the seek bar range 0–300 matches the
        // cap in increaseLimit. The stored limit (default 0) is loaded into limitedMinutes and the
        // seek bar.
        View viewLimit = getLayoutInflater().inflate(
                R.layout.dialog_limitedtime_record, null);
        showViewDialog(viewLimit);
        limitText = viewLimit.findViewById(R.id.tvTime);
        limitSeekBar = viewLimit.findViewById(R.id.seekBar);
        limitSeekBar.setMax(300);
        // The listener is attached before setProgress. A stored limit such as 45 therefore fires
        // onProgressChanged, which sets limitedMinutes to 45 and the text to "45 minutes", before
        // the text is set again below.
        limitSeekBar.setOnSeekBarChangeListener(this);
        limitedMinutes = AppPreferences.getInstance().get("LIMITED_TIME",
                Integer.class, 0);
        if (limitedMinutes == 0) {
            limitSeekBar.setProgress(limitedMinutes);
            limitText
                    .setText(limitedMinutes
                            + " "
                            + getResources().getString(
                            R.string.minutes));
        } else {
            limitSeekBar.setProgress(limitedMinutes);
            limitText
                    .setText(limitedMinutes
                            + " "
                            + getResources().getString(
                            R.string.minutes));
        }
        // All four buttons route to this activity's onClick, which dispatches on their view ids.
        viewLimit.findViewById(R.id.btnAdd).setOnClickListener(this);
        viewLimit.findViewById(R.id.btnMinus).setOnClickListener(this);
        viewLimit.findViewById(R.id.btnYesLimited).setOnClickListener(this);
        viewLimit.findViewById(R.id.btnNoLimited).setOnClickListener(this);
    }

    /**
     * Replaces the shared builder and dialog, so cancelLimitDialog and confirmLimit dismiss this
     * limit dialog.
     */
    private void showViewDialog(View view) {
        dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(view);
        dialog = dialogBuilder.create();
        dialog.show();
    }

    // Get deleted time.
    private void applyDeleteFileTime() {
        // Get deleted time.
        int timeDelete = AppPreferences.getInstance().get("TimeDeleteFile1", Integer.class, 0);
        // Only 1, 2, 7, 14 and 30 days are copied. 0 or any other stored value leaves deleteDays
        // unchanged, which is 0 on a fresh activity, so DeleteService is not started. Otherwise it
        // starts with "checktime" set to the day count.
        switch (timeDelete) {
            case 0:
                break;
            case 1:
                deleteDays = 1;
                break;
            case 2:
                deleteDays = 2;
                break;
            case 7:
                deleteDays = 7;
                break;
            case 14:
                deleteDays = 14;
                break;
            case 30:
                deleteDays = 30;
                break;
        }
        if (deleteDays != 0) {
            startService(new Intent(this, DeleteService.class).putExtra(
                    "checktime", deleteDays));
        }
    }

    // Cancel limited time.
    private void cancelLimitDialog() {
        // Closes without saving. limitedMinutes keeps the edited value until showLimitDialog
        // reloads it from preferences.
        dialog.dismiss();
    }

    // Accept set limited time.
    private void confirmLimit() {
        // Set limit = 0 -> Don't set limit.
        if (limitedMinutes == 0) {
            // Removing the key makes later reads fall back to 0, which means no limit.
            AppPreferences.getInstance().remove("LIMITED_TIME");
            Toast.makeText(
                    this,
                    getResources().getString(
                            R.string.dont_set_limitted_time),
                    Toast.LENGTH_SHORT).show();
        }
        // If there are settings, save to preferences.
        else {
            // Stored as an Integer in minutes, between 1 and 300.
            AppPreferences.getInstance().put("LIMITED_TIME",
                    limitedMinutes);
            Toast.makeText(
                    MainActivity.this,
                    getResources().getString(R.string.limitted_time)
                            + limitedMinutes
                            + " "
                            + getResources().getString(
                            R.string.minutes),
                    Toast.LENGTH_SHORT).show();
        }
        dialog.dismiss();
    }

    // Minus minute to limit.
    private void decreaseLimit() {
        // Never goes below 0. At 0 the text switches to the unlimited label, and going from 1 to 0
        // does the same.
        if (limitedMinutes < 1) {
            if (limitedMinutes == 0) {
                limitText
                        .setText(getResources()
                                .getString(
                                        R.string.unlimitted_time));
            }
        } else {
            limitedMinutes--;
            // setProgress also fires onProgressChanged, which reads the same value back; the text
            // set below agrees with it.
            limitSeekBar.setProgress(limitedMinutes);
            if (limitedMinutes == 0) {
                limitText
                        .setText(getResources()
                                .getString(
                                        R.string.unlimitted_time));
            } else {
                limitText
                        .setText(limitedMinutes
                                + " "
                                + getResources()
                                .getString(
                                        R.string.minutes));
            }
        }
    }

    // Add minute to limit time.
    private void increaseLimit() {
        // Capped at 300, the seek bar's maximum. At 300 a further tap changes nothing.
        if (limitedMinutes < 300) {
            limitedMinutes++;
            limitSeekBar.setProgress(limitedMinutes);
            limitText
                    .setText(limitedMinutes
                            + " "
                            + getResources().getString(
                            R.string.minutes));
        }
    }

    // Show dialog format.
    private void showFormatDialog() {
        // Get current format.
        int currentIndex;
        // Index order must match formatExtensions and nameFormat below. A stored value that is not one of
        // the three extensions selects MP3.
        switch (AppPreferences.getInstance().get(FORMAT_KEY, String.class)) {
            case MP3_EXTENSION:
                currentIndex = BITRATE_INDEX_0;
                break;
            case M4A_EXTENSION:
                currentIndex = BITRATE_INDEX_1;
                break;
            case OGG_EXTENSION:
                currentIndex = BITRATE_INDEX_2;
                break;
            default:
                currentIndex = BITRATE_INDEX_0;
                break;
        }
        // Format list and form tag.
        final String[] formatExtensions = {MP3_EXTENSION, M4A_EXTENSION, OGG_EXTENSION};
        final String nameFormat[] = {"MP3", "M4A", "OGG"};
        // Show format dialog.
        dialogBuilder = new AlertDialog.Builder(this,
                R.style.AppCompatAlertDialogStyle);
        dialogBuilder.setSingleChoiceItems(nameFormat, currentIndex,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        AppPreferences.getInstance()
                                .put(FORMAT_KEY, formatExtensions[which]);
                        Toast.makeText(
                                MainActivity.this,
                                getResources()
                                        .getString(
                                                R.string.set_type_file)
                                        + nameFormat[which],
                                Toast.LENGTH_SHORT).show();
                        MainActivity.this.dialog.dismiss();
                    }
                });
        // The cancel button has to be added to the builder before create(), or the created dialog
        // would lack it.
        addCancelButton();
        dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * The cancel label sits in the positive button slot and only dismisses the shared dialog, so
     * the current setting stays as it was.
     */
    private void addCancelButton() {
        dialogBuilder.setPositiveButton(getResources().getText(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.this.dialog.dismiss();
                    }
                });
    }

    /**
     * Maps the stored M4A bitrate to the three-entry list: 128→0, 192→1, 256→2. Any other value
     * selects the first entry.
     */
    private int currentBitrateIndex() {
        int currentIndex;
        switch (AppPreferences.getInstance().get(M4A_FORMAT_KEY, Integer.class)) {
            case BITRATE_128:
                currentIndex = BITRATE_INDEX_0;
                break;
            case BITRATE_192:
                currentIndex = BITRATE_INDEX_1;
                break;
            case BITRATE_256:
                currentIndex = BITRATE_INDEX_2;
                break;
            default:
                currentIndex = BITRATE_INDEX_0;
                break;
        }
        return currentIndex;
    }

    /**
     * Maps an MP3 or OGG bitrate to the five-entry list. For example 320 gives 4 ("320 kbps") and
     * 160 gives 1. 128 and any unlisted value give 0.
     */
    private int bitrateToIndex(int bitrate) {
        int currentIndex;
        switch (bitrate) {
            case BITRATE_160:
                currentIndex = BITRATE_INDEX_1;
                break;
            case BITRATE_192:
                currentIndex = BITRATE_INDEX_2;
                break;
            case BITRATE_256:
                currentIndex = BITRATE_INDEX_3;
                break;
            case BITRATE_320:
                currentIndex = BITRATE_INDEX_4;
                break;
            default:
                currentIndex = BITRATE_INDEX_0;
                break;
        }
        return currentIndex;
    }

    private void showBitrateDialog() {
        // The list shown depends on the stored extension: M4A offers three rates under FormatM4A,
        // OGG five under FormatOGG, and anything else, MP3 included, five under FormatMP3.
        final String format = AppPreferences.getInstance().get(FORMAT_KEY, String.class);
        dialogBuilder = new AlertDialog.Builder(this,
                R.style.AppCompatAlertDialogStyle);
        // Depend on type file. They have difference bitrate.
        if (format.equals(M4A_EXTENSION)) {
            final String nameBitrate[] = {"128" + " kbps", "192" + " kbps",
                    "256" + " kbps"};
            dialogBuilder.setSingleChoiceItems(nameBitrate,
                    currentBitrateIndex(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                                DialogInterface dialog, int which) {
                            // value and nameBitrate are parallel, so the tapped index stores the
                            // kbps that matches the label shown.
                            final int value[] = {BITRATE_128, BITRATE_192, BITRATE_256};
                            AppPreferences.getInstance().put(M4A_FORMAT_KEY,
                                    value[which]);
                            Toast.makeText(
                                    MainActivity.this,
                                    getResources()
                                            .getString(R.string.set_bitrate)
                                            + nameBitrate[which],
                                    Toast.LENGTH_SHORT).show();
                            MainActivity.this.dialog.dismiss();
                        }
                    });
        } else if (format.equals(OGG_EXTENSION)) {
            final String nameBitrate[] = {"128" + " kbps", "160" + " kbps",
                    "192" + " kbps", "256" + " kbps", "320" + " kbps"};
            final String bitrateKey = "FormatOGG";
            // The stored OGG rate picks the initial check through bitrateToIndex.
            int bitrate = AppPreferences.getInstance().get(bitrateKey, Integer.class);
            int currentIndex = bitrateToIndex(bitrate);
            dialogBuilder.setSingleChoiceItems(nameBitrate, currentIndex,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                                DialogInterface dialog, int which) {
                            final int value[] = {BITRATE_128, BITRATE_160, BITRATE_192,
                                    BITRATE_256, BITRATE_320};
                            AppPreferences.getInstance().put(bitrateKey,
                                    value[which]);
                            Toast.makeText(
                                    MainActivity.this,
                                    getResources()
                                            .getString(R.string.set_bitrate)
                                            + nameBitrate[which],
                                    Toast.LENGTH_SHORT).show();
                            MainActivity.this.dialog.dismiss();
                        }
                    });
        } else {
            final String nameBitrate[] = {"128 kbps", "160 kbps", "192 kbps",
                    "256 kbps", "320 kbps"};
            final String bitrateMP3Key = "FormatMP3";
            // Same layout as the OGG branch, under the MP3 key.
            int bitrate = AppPreferences.getInstance().get(bitrateMP3Key, Integer.class);
            int currentIndex = bitrateToIndex(bitrate);
            dialogBuilder.setSingleChoiceItems(nameBitrate, currentIndex,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                                DialogInterface dialog, int which) {
                            final int value[] = {BITRATE_128, BITRATE_160, BITRATE_192,
                                    BITRATE_256, BITRATE_320};
                            AppPreferences.getInstance().put(bitrateMP3Key,
                                    value[which]);
                            Toast.makeText(
                                    MainActivity.this,
                                    getResources()
                                            .getString(R.string.set_bitrate)
                                            + nameBitrate[which],
                                    Toast.LENGTH_SHORT).show();
                            MainActivity.this.dialog.dismiss();
                        }
                    });
        }
        addCancelButton();
        dialog = dialogBuilder.create();
        dialog.show();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        // Reads the bar itself instead of the progress argument. It fires for drags and for
        // setProgress calls from the plus and minus buttons alike, which keeps limitedMinutes and
        // the label in step with the bar.
        limitedMinutes = limitSeekBar.getProgress();
        if (limitedMinutes == 0) {
            limitText.setText(getString(R.string.unlimitted_time));
        } else {
            limitText
                    .setText(limitedMinutes
                            + " "
                            + getResources().getString(
                            R.string.minutes));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Repeats the update when a drag ends, so the final thumb position is always what
        // confirmLimit saves.
        limitedMinutes = limitSeekBar.getProgress();
        if (limitedMinutes == 0) {
            limitText.setText(getString(R.string.unlimitted_time));
        } else {
            limitText
                    .setText(limitedMinutes
                            + " "
                            + getResources().getString(
                            R.string.minutes));
        }
    }

    /**
     * The language chosen in settings, applied at start.
     */
    private void applyLanguage() {
        String language = AppPreferences.getInstance().get("Language", String.class);
        // An empty "Language" keeps the system language. Otherwise the default Locale and the
        // resources configuration both switch, which affects formatting and string lookup for the
        // rest of the process.
        if (!language.equals("")) {
            Locale locale = new Locale(language);
            Locale.setDefault(locale);
            Configuration configuration = getResources().getConfiguration();
            configuration.setLocale(locale);
            getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
        }
    }

    private void initAppUtils() {
        // ServiceUtils.init receives this activity as its context.
        ServiceUtils.init(this);
    }

    private class RecordLoadTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            return loadRecordsInBackground(params);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            finishLoad(aVoid);
        }

        protected Void loadRecordsInBackground(String... params) {

            records.clear();
            records.addAll(recordStore.getAllRecords());
            return null;
        }

        protected void finishLoad(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerReceiver in initTimerAndReceiver; each activity instance registers
        // and unregisters exactly once.
        unregisterReceiver(stateReceiver);
        super.onDestroy();
    }
}
