/*
 * Plays one audio file, whose path arrives in the fragment arguments, with adjustable pitch and
 * tempo, and exports a processed copy. Two knobs, matching seek-bar cases and a typed-value dialog
 * all write the shared fields pitchSemitones and tempoRatio. These are pushed into the
 * SoundStreamAudioPlayer when one is live and read again whenever a player or a
 * SoundStreamFileWriter is built. A Handler runnable polls the player every 500 ms to move the
 * time bar and its labels. Saving runs from the toolbar menu through the name dialog,
 * validateAndSave, prepareProgressDialog and processAudio, where the cancelled flag decides
 * whether the finished file is recorded or deleted.
 */
package com.example.vutha.audiorecord.view.custom;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.vutha.audiorecord.application.MyApplication;
import com.example.vutha.audiorecord.service.RecordService;
import com.example.vutha.audiorecord.utils.AppPreferences;
import com.example.vutha.audiorecord.utils.MediaUtils;
import com.example.vutha.audiorecord.utils.StorageRecordDatabase;
import com.example.vutha.audiorecord.utils.StoragePaths;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.recorder.music.soundrecorder.R;
import com.sdsmdg.harjot.crollerTest.Croller;
import com.sdsmdg.harjot.crollerTest.OnCrollerChangeListener;
import com.smp.soundtouchandroid.OnProgressChangedListener;
import com.smp.soundtouchandroid.SoundStreamAudioPlayer;
import com.smp.soundtouchandroid.SoundStreamFileWriter;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class CustomAudioFragment extends BaseFragment implements SeekBar.OnSeekBarChangeListener {

    public static final String INPUT_OPTION = "-i";
    public static final String CODEC_OPTION = "-acodec";
    public static final String SEEK_OPTION = "-ss";
    private static final String DURATION_OPTION = "-t";
    public static final String COPY_CODEC = "copy";
    public static final String TEMP_DIR_SUFFIX = "/.temp/";
    /**
     * Both temp paths are built once from StoragePaths.ROOT_DIR, when the class is initialized;
     * TEMP_FILE_PATH is TEMP_DIR_PATH with "temp" appended.
     */
    public static final String TEMP_FILE_PATH = StoragePaths.ROOT_DIR + TEMP_DIR_SUFFIX + "temp";
    public static final String TEMP_DIR_PATH = StoragePaths.ROOT_DIR + TEMP_DIR_SUFFIX;

    public static final int MILLIS_PER_SECOND = 1000;
    public static final int SECONDS_PER_MINUTE = 60;
    /**
     * showInputDialog and applyInput have no case for this value, so a dialog opened with it keeps
     * the inflated title and unit text, and OK changes nothing after the number check.
     */
    public static final int INPUT_TYPE_VOLUME = 2;

    private static final String PERCENT_SIGN = "%";
    private static final String RATE_PREFIX = "Rate: ";
    public static final int INPUT_TYPE_PITCH = 0;
    public static final int INPUT_TYPE_TEMPO = 1;
    private static final String PITCH_PREFIX = "Pitch: ";
    private static final String TEMPO_PREFIX = "Tempo: ";
    private static final String DEFAULT_RATE_LABEL = "Rate: 100%";
    private static final String PITCH_UP_PREFIX = "Pitch: +";
    private static final String DEFAULT_TEMPO_LABEL = "Tempo: 100%";
    private static final String DEFAULT_PITCH_LABEL = "Pitch: +0.0";
    private static final String SEMITONES_UNIT = "semi - tones";

    private static final int ZERO_VALUE = 0;
    private static final int MAX_SECOND_VALUE = 59;
    private static final int SEEK_STEP_SECONDS = 5;
    /**
     * Tempo knob progress is offset by this to get a percent: progress 0 is 25%, 75 is 100% and
     * the knob max of 225 is 250%.
     */
    private static final int TEMPO_MIN_PERCENT = 25;
    private static final int PERCENT_FULL = 100;
    /**
     * Pitch knob progress runs from 0 to twice this (24), and subtracting it gives semitones, so
     * progress 12 is 0, 0 is -12 and 24 is +12.
     */
    private static final int PITCH_RANGE = 12;
    private static final int TEMPO_PERCENT_DIVISOR = 100;
    private static final int DEFAULT_TEMPO_PROGRESS = 75;
    /**
     * 75 + TEMPO_MIN_PERCENT gives 100%, a ratio of 1.0, which matches the initial tempoRatio;
     * bindViews and resetTempo use this value.
     */
    private static final int DEFAULT_TEMPO_STEP = 75;
    /**
     * 12 - PITCH_RANGE gives 0 semitones, which matches the initial pitchSemitones.
     */
    private static final int DEFAULT_PITCH_PROGRESS = 12;
    private static final String EMPTY_TEXT = "";
    private Toolbar toolbar;
    private Croller pitchCroller;
    private Croller tempoCroller;
    private SeekBar timeSeekBar;
    private TextView tempoText;
    private TextView pitchText;
    private TextView startTimeText;
    private TextView endTimeText;
    private ImageView playButton;
    private ImageView nextButton;
    private ImageView previousButton;
    private Handler handler;
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog dialog;
    private EditText inputEdit;
    /**
     * The loop branches in seekBackward and seekForward are taken only when both bounds are
     * positive; otherwise the plain five-step seek applies.
     */
    private long loopStartSeconds;
    private long loopEndSeconds;
    private AlertDialog.Builder saveDialogBuilder;
    private EditText fileNameEdit;
    private StorageRecordDatabase fileDatabase;
    /**
     * Null until startPlayback first succeeds; the controls test it for null and isInitialized()
     * before calling into it.
     */
    public SoundStreamAudioPlayer player = null;
    /**
     * Semitones from -12 to 12, written by the pitch knob release, the pitch seek-bar release,
     * applyInput and resetPitch, and read whenever a player or export writer is built.
     */
    public float pitchSemitones = 0f;
    /**
     * Playback speed as a ratio, 0.25 to 2.5 from the knob or applyInput, where 1.0 is normal
     * speed; startPlayback and processAudio read it.
     */
    public float tempoRatio = 1f;
    /**
     * Set from the "path_custom" argument in readArguments. bindViews reads its duration, and
     * startPlayback and saveWithCurrentPath pass it on, so it must be set before bindViews runs.
     */
    private String customPath = null;
    /**
     * Set to true by the onTrackEnd callback.
     */
    private boolean playbackFinished = false;
    private boolean isSeeking = false;
    /**
     * Reposts itself only inside the live-player branch, so the polling chain ends once the player
     * is null, uninitialized or finished; togglePlayPause starts a new chain through
     * scheduleProgressUpdate.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (player != null && player.isInitialized() && !player.isFinished()) {
                // The value from player.getPlayedDuration() is divided by 1000 before formatTime and
                // the seek bar use it. The seek bar's max comes from MediaUtils.getDuration, so both
                // must share a scale.
                long currentMillis = player.getPlayedDuration() / 1000;
                startTimeText.setText(MediaUtils.formatDuration(currentMillis));
                timeSeekBar.setProgress((int) currentMillis);

                // A position of 0 or less is treated as not started: the time label, the bar and
                // the icon are reset to the idle state.
                if (currentMillis <= 0) {
                    Log.e("xxx", "wtf" + currentMillis);

                    playButton.setImageResource(R.drawable.ic_audio_pause);
                    startTimeText.setText("00:00");
                    timeSeekBar.setProgress(0);
                } else {
                    timeSeekBar.setProgress((int) currentMillis);
                    // While playing, the play icon is kept, following the icon pairing described
                    // in startPlayback.
                    if (!player.isPaused()) {
                        playButton.setImageResource(R.drawable.ic_audio_play);
                    }
                }
                // Calling setPlaybackListener on each tick keeps the listener attached to
                // whichever player the field holds at that moment.
                setPlaybackListener();
                handler.postDelayed(this, 500);
            }
        }
    };
    /**
     * Suffixes, each with its leading dot, that getExtension returns when a path ends in exactly
     * one of them.
     */
    private String[] audioExtensions = {
            ".mp3",
            ".m4a",
            ".aac",
            ".ogg",
            ".wav",
            ".flac",
            ".amr",
            ".msv",
            ".wma",
            ".wv",
            ".8svx",
            ".opus",
            ".m4b",
            ".m4p"
    };

    /**
     * Built anew in processAudio for each save; the progress callback reads it to stop an export
     * that is cancelled early.
     */
    private SoundStreamFileWriter exportTask = null;

    /**
     * Creates a new instance with the given arguments.
     */
    public static CustomAudioFragment newInstance(Bundle args) {
        // readArguments expects args to hold the source path under "path_custom"; without that key
        // customPath stays null.
        CustomAudioFragment fragment = new CustomAudioFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Registered in setupViews for the "update_after_input_pass" action and unregistered in
     * onDetach; on that broadcast it shows the saving dialog if one is prepared.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                switch (intent.getAction()) {
                    case "update_after_input_pass":
                        // progressDialog is non-null only from prepareProgressDialog until one of
                        // processAudio's callbacks or its error handler sets it back to null, so
                        // outside a save the broadcast is only logged.
                        if (progressDialog != null) {
                            Log.e("xxx", "show");
                            progressDialog.show();
                        } else {
                            Log.e("xxx", "ccccccccccc");
                        }
                        break;
                }
            }
        }
    };

    @Override
    public int getMenuId() {
        return 0;
    }


    private ProgressDialog progressDialog;
    TextView headerText;
    long sampleCount;
    long offsetMs;
    long lastPositionMs;

    @Override
    public void setupViews() {
        getContext().registerReceiver(updateReceiver, new IntentFilter("update_after_input_pass"));

        // Order matters: readArguments writes the title onto the toolbar that setupToolbar finds,
        // and bindViews sizes the time bar from customPath, which readArguments sets.
        setupToolbar();
        readArguments();
        bindViews();
        // getView() is used here, so setupViews must run after onCreateView has returned the
        // layout.
        setupAds(getView());
    }

    private void setupAds(View view) {
        AdView adView = view.findViewById(R.id.adView);
        // The ad view keeps its layout visibility until a load result arrives; a failure hides it
        // and a success shows it.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

    }


    private void bindViews() {

        // Used in this class only when processAudio records a finished export.
        fileDatabase = StorageRecordDatabase.getInstance(requireContext());
        playButton = findView(R.id.iv_play);
        nextButton = findView(R.id.iv_fast_next);
        previousButton = findView(R.id.iv_fast_previous);
        tempoText = findView(R.id.tv_tempo);
        pitchText = findView(R.id.tv_pitch);
        endTimeText = findView(R.id.tv_run_end);
        startTimeText = findView(R.id.tv_run_start);
        pitchCroller = findView(R.id.seekbar_pitch);

        tempoCroller = findView(R.id.seekbar_tempo);
        timeSeekBar = findView(R.id.seekbar_time_play);

        timeSeekBar.setOnSeekBarChangeListener(this);

        pitchCroller.setIndicatorWidth(5);

        pitchCroller.setBackCircleColor(Color.parseColor("#EDEDED"));
        pitchCroller.setMainCircleColor(Color.WHITE);
        // The pitch knob spans 0 to 24 with 12 as its centre, matching the semitone offset applied
        // in its listener.
        pitchCroller.setMax(PITCH_RANGE * 2);
        pitchCroller.setMin(0);
        pitchCroller.setProgress(DEFAULT_PITCH_PROGRESS);
        pitchCroller.setProgressSecondaryStrokeWidth(3f);
        pitchCroller.setProgressPrimaryStrokeWidth(8f);
        pitchCroller.setStartOffset(45);
        pitchCroller.setIsContinuous(true);
        pitchCroller.setLabel("");
        pitchCroller.setLabelColor(Color.BLACK);
        pitchCroller.setProgressPrimaryColor(Color.parseColor("#FF4081"));
        pitchCroller.setIndicatorColor(Color.parseColor("#FF4081"));
        pitchCroller.setProgressSecondaryColor(Color.parseColor("#EEEEEE"));
        pitchCroller.setOnCrollerChangeListener(new OnCrollerChangeListener() {

            @Override
            public void onStartTrackingTouch(Croller croller) {
            }

            @Override
            public void onProgressChanged(Croller croller, int progress) {
                // The label updates live while the knob moves: progress 15 shows "Pitch: +3.0" and
                // progress 9 shows "Pitch: -3.0", the minus coming from the number itself. The
                // player changes only on release.
                if ((progress - PITCH_RANGE) >= 0) {
                    pitchText.setText(PITCH_UP_PREFIX + (double) (progress - PITCH_RANGE));
                } else {
                    pitchText.setText(PITCH_PREFIX + (double) (progress - PITCH_RANGE));
                }
            }

            @Override
            public void onStopTrackingTouch(Croller croller) {
                // The final progress is read on release, so a drag sends one pitch change rather
                // than one per step; with no live player the value is only kept for the next
                // startPlayback.
                pitchSemitones = croller.getProgress() - PITCH_RANGE;
                if (player != null && player.isInitialized() && !player.isFinished()) {
                    player.setPitchSemi(pitchSemitones);
                }
            }


        });



        tempoCroller.setIndicatorWidth(5);

        tempoCroller.setBackCircleColor(Color.parseColor("#EDEDED"));
        tempoCroller.setMainCircleColor(Color.WHITE);
        // 225 plus the 25% offset gives a 250% ceiling, the same cap that applyInput enforces for
        // a typed tempo.
        tempoCroller.setMax(225);
        tempoCroller.setLabel("");
        tempoCroller.setMin(ZERO_VALUE);
        tempoCroller.setProgress(DEFAULT_TEMPO_STEP);
        tempoCroller.setStartOffset(45);
        tempoCroller.setIsContinuous(true);
        tempoCroller.setLabelColor(Color.BLACK);
        tempoCroller.setProgressPrimaryColor(Color.parseColor("#a8eb12"));
        tempoCroller.setIndicatorColor(Color.parseColor("#a8eb12"));
        tempoCroller.setProgressSecondaryColor(Color.parseColor("#EEEEEE"));
        tempoCroller.setProgressSecondaryStrokeWidth(5f);
        tempoCroller.setProgressPrimaryStrokeWidth(10f);

        tempoCroller.setOnCrollerChangeListener(new OnCrollerChangeListener() {

            @Override
            public void onStartTrackingTouch(Croller croller) {

            }

            @Override
            public void onProgressChanged(Croller croller, int progress) {
                // Progress 75 shows "Tempo: 100%" and progress 0 shows "Tempo: 25%".
                tempoText.setText(TEMPO_PREFIX + (progress + TEMPO_MIN_PERCENT) + PERCENT_SIGN);
            }

            @Override
            public void onStopTrackingTouch(Croller croller) {
                // Progress 75 gives (75 + 25) / 100 = 1.0 and progress 225 gives 2.5; without the
                // float cast the division would be integer division, so progress 25 would give 0
                // instead of 0.5.
                tempoRatio = (croller.getProgress() + TEMPO_MIN_PERCENT) / (float)TEMPO_PERCENT_DIVISOR;
                if (player != null && player.isInitialized() && !player.isFinished()) {
                    player.setTempo(tempoRatio);
                }
            }


        });


        // Each press also schedules a progress poll through togglePlayPause.
        playButton.setOnClickListener(view -> togglePlayPause());

        nextButton.setOnClickListener(v -> seekForward());
        previousButton.setOnClickListener(view -> seekBackward());

        // Both input icons open the same dialog; the type constant decides its title, its unit and
        // which value applyInput changes.
        findView(R.id.iv_input_tempo).setOnClickListener(v -> showInputDialog(INPUT_TYPE_TEMPO));
        findView(R.id.iv_input_pitch).setOnClickListener(v -> showInputDialog(INPUT_TYPE_PITCH));
        // Each refresh icon returns its knob to the centre value and pushes the neutral value to
        // an initialized player.
        findView(R.id.iv_refresh_pitch).setOnClickListener(view -> resetPitch());
        findView(R.id.iv_refresh_tempo).setOnClickListener(view -> resetTempo());

        // stop event parent view
        findView(R.id.view_pitch).setOnClickListener(view -> {
        });
        findView(R.id.view_tempo).setOnClickListener(view -> {
        });
        findView(R.id.view_play).setOnClickListener(view -> {
        });


        // The end label and the bar's max both come from MediaUtils.getDuration, so a full bar
        // corresponds to the time in the end label.
        endTimeText.setText(MediaUtils.formatDuration(MediaUtils.getDuration(customPath)));
        timeSeekBar.setMax(MediaUtils.getDuration(customPath));

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Playback goes through pause() and any progress dialog is dismissed whenever the fragment stops.
     */
    @Override
    public void onStop() {
        // The player is paused, not released, so after the fragment returns togglePlayPause finds
        // it paused and resumes it instead of building a new one.
        if (player != null && player.isInitialized() && !player.isFinished()) {
            player.pause();

            playButton.setImageResource(R.drawable.ic_audio_pause);
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onStop();
    }

    @Override
    public void onDetach() {
        // Stops the player rather than pausing it, and unregisters the receiver before
        // super.onDetach, while getContext() still returns the host.
        if (player != null && player.isInitialized() && !player.isFinished()) {
            player.stop();

            playButton.setImageResource(R.drawable.ic_audio_pause);
        }
        getContext().unregisterReceiver(updateReceiver);

        super.onDetach();

    }


    private void resetTempo() {
        // The field is reset first, so a player built later also starts at normal speed, even when
        // no player exists yet.
        tempoRatio = 1.0f;
        tempoCroller.setProgress(DEFAULT_TEMPO_STEP);

        if (player != null && player.isInitialized()) {
            player.setTempo(tempoRatio);
        }
    }

    private void resetPitch() {
        // Same steps as resetTempo, but for pitch: 0 semitones and the knob back to its centre of
        // 12.
        pitchSemitones = 0.0f;
        pitchCroller.setProgress(DEFAULT_PITCH_PROGRESS);

        if (player != null && player.isInitialized()) {
            player.setPitchSemi(pitchSemitones);
        }
    }

    private void showInputDialog(int type) {
        // Each call inflates a fresh dialog and overwrites the dialog and inputEdit fields, which
        // the OK and cancel handlers read; showSaveDialog also reuses the dialog field.
        View contentView = getLayoutInflater().inflate(R.layout.dialog_input_value, null);
        dialogBuilder = new AlertDialog.Builder(requireContext());
        dialogBuilder.setView(contentView);
        dialog = dialogBuilder.create();
        if (dialog.getWindow() != null) {
            // Requests a visible soft keyboard as the dialog opens, so a value can be typed at
            // once.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        dialog.show();

        inputEdit = contentView.findViewById(R.id.edt_input);

        TextView title = contentView.findViewById(R.id.tv_title2);
        TextView unitText = contentView.findViewById(R.id.tv_value);

        contentView.findViewById(R.id.tv_cancel).setOnClickListener(v -> dismissInputDialog(type));
        // The lambdas capture type, so the OK handler knows which value to change without storing
        // it in a field.
        contentView.findViewById(R.id.tv_ok).setOnClickListener(v -> applyInput(type));

        // Any other type leaves the title and unit as inflated.
        switch (type) {
            case INPUT_TYPE_PITCH:
                title.setText(getString(R.string.enter_new_pitch));
                unitText.setText(SEMITONES_UNIT);
                break;
            case INPUT_TYPE_TEMPO:
                title.setText(getString(R.string.enter_new_tempo));
                unitText.setText(PERCENT_SIGN);
                break;
        }


    }

    private void dismissInputDialog(int type) {
        dialog.dismiss();
    }

    private void applyInput(int type) {

        dialog.dismiss();


        String value = inputEdit.getText().toString().trim();

        // The dialog is already dismissed at this point, so empty input, or input that is not a
        // number, only shows a toast.
        if (value.isEmpty()) {
            Toast.makeText(getContext(), getString(R.string.please_input_value), Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // The value is parsed here only to validate it, and each case below parses it again;
            // Float.parseFloat also accepts forms such as "1e1", which becomes 10.
            Float.parseFloat(value);
        } catch (NumberFormatException e) {
            Toast.makeText(getContext(), getString(R.string.please_input_value), Toast.LENGTH_SHORT).show();
            return;
        }

        switch (type) {
            case INPUT_TYPE_PITCH:
                Float input = Float.parseFloat(value);
                // The value is clamped to -12..12. The exact value goes to the player, but the
                // knob gets Float.intValue(), which truncates: -3.7 gives pitchSemitones -3.7 and
                // knob progress 8 (8.3 truncated), while 20 is capped to 12 and sets progress 24.
                if (input >= PITCH_RANGE)
                    input = (float) PITCH_RANGE;
                else if (input < -PITCH_RANGE)
                    input = (float) -PITCH_RANGE;
                pitchSemitones = input;
                input += PITCH_RANGE;

                pitchCroller.setProgress(input.intValue());

                if (player != null && player.isInitialized()) {
                    player.setPitchSemi(pitchSemitones);
                }
                break;

            case INPUT_TYPE_TEMPO:
                Float inputTempo = Float.parseFloat(value);
                // The value is clamped to 25..250 before converting: 150 gives ratio 1.5 and knob
                // progress 125, and 10 is raised to 25, giving ratio 0.25 and progress 0.
                if (inputTempo > 250f) {
                    inputTempo = 250f;
                } else if (inputTempo <= TEMPO_MIN_PERCENT) {
                    inputTempo = (float) TEMPO_MIN_PERCENT;
                }
                tempoRatio = inputTempo / TEMPO_PERCENT_DIVISOR;

                // Math.round keeps a fractional percent close on the knob, so 33.6 sets progress 9
                // while the ratio stays 0.336.
                tempoCroller.setProgress(Math.round(inputTempo - TEMPO_MIN_PERCENT));

                if (player != null && player.isInitialized()) {
                    player.setTempo(tempoRatio);
                }

                break;
        }

    }


    private void seekBackward() {
        // Acts only on a live player; with no player, or a finished one, the button does nothing.
        if (player != null && player.isInitialized() && !player.isFinished()) {
            // Both loop bounds must be positive for this branch; with either at 0 the plain step
            // below is used.
            if (loopStartSeconds > 0 && loopEndSeconds > 0) {
                if (player.getPlayedDuration() / 1000 - (SEEK_STEP_SECONDS * MILLIS_PER_SECOND) <= loopStartSeconds) {
                    player.seekTo(loopStartSeconds * 1000 + 1000000L);
                } else {
                    // Steps back by SEEK_STEP_SECONDS × 1,000,000 in the player's position units,
                    // the same step size the forward seek uses.
                    player.seekTo(player.getPlayedDuration() - (SEEK_STEP_SECONDS * 1000000L));
                }
            } else {
                // Outside a loop, a backward seek never goes below 1,000,000. For example, getPlayedDuration() =
                // 3,000,000 seeks to 1,000,000 instead of -2,000,000.
                if (player.getPlayedDuration() <= (SEEK_STEP_SECONDS * 1000000L)) {
                    player.seekTo(1000000L);
                } else {
                    player.seekTo(player.getPlayedDuration() - (SEEK_STEP_SECONDS * 1000000L));
                }

            }

        }
    }

    private void seekForward() {

        // Same guard as seekBackward; the step is SEEK_STEP_SECONDS × 1,000,000 units forward.
        if (player != null && player.isInitialized() && !player.isFinished()) {
            if (loopStartSeconds > 0 && loopEndSeconds > 0) {
                if (player.getDuration() / 1000 >= loopEndSeconds * 1000) {
                    player.seekTo(loopEndSeconds * 1000 - 1000000L);
                } else {
                    player.seekTo(player.getPlayedDuration() + (SEEK_STEP_SECONDS * 1000000L));
                }
            } else {
                // Outside a loop, a forward seek that would reach getDuration() stops 1,000,000 before it.
                // For example, with getDuration() = 60,000,000 and getPlayedDuration() = 57,000,000 it seeks to 59,000,000.
                if (player.getDuration() <= player.getPlayedDuration() + (SEEK_STEP_SECONDS * 1000000L)) {
                    player.seekTo(player.getDuration() - 1000000L);
                } else {
                    player.seekTo(player.getPlayedDuration() + (SEEK_STEP_SECONDS * 1000000L));
                }
            }
        }

    }

    private void setPlaybackListener() {

        // Each call installs a new listener on the current player. Only onTrackEnd acts, and
        // progressUpdater, not the progress callback, drives the time display.
        player.setOnProgressChangedListener(new OnProgressChangedListener() {
            @Override
            public void onProgressChanged(int id, double currentPercentage, long position) {

            }

            @Override
            public void onTrackEnd(int id) {
                //Playback finished

                playbackFinished = true;
                // Exceptions from stop() are printed and ignored so the UI reset below still runs.
                try {
                    player.stop();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }


                // After the track ends, the time label, the bar and the icon return to the idle
                // state shown before the first play.
                startTimeText.setText("00:00");
                timeSeekBar.setProgress(ZERO_VALUE);
                playButton.setImageResource(R.drawable.ic_audio_pause);

            }

            @Override
            public void onExceptionThrown(String msg) {
                //Playback error

            }
        });
    }

    private void scheduleProgressUpdate() {
        // The handler is created on first use with no Looper argument, so it posts to the Looper
        // of the calling thread, which here is the UI thread of the click or seek-bar callback.
        if (handler == null) {
            handler = new Handler();
        }
        handler.postDelayed(progressUpdater, 500); // Update every 500ms
    }

    private void startPlayback() {
        try {
            // The player id 0, the source path and the current tempo and pitch are passed at
            // construction, so knob changes made while no player exists take effect when playback
            // starts.
            player = new SoundStreamAudioPlayer(0, customPath, tempoRatio, pitchSemitones);
        } catch (IOException e) {
            // On failure the toast is shown, and player keeps its previous value, which may be
            // null.
            e.printStackTrace();
            Toast.makeText(getContext(), getString(R.string.error_xiaomi), Toast.LENGTH_SHORT).show();
            return;
        }
        // The thread is started before play() and before the listener is attached; keep that order.
        new Thread(player).start();
        player.play();
        setPlaybackListener();
        // Throughout this class ic_audio_play is shown after play() and ic_audio_pause after pause()
        // or stop(). New code should keep this pairing.
        playButton.setImageResource(R.drawable.ic_audio_play);
    }

    /**
     * A new player is built when there is none, when isInitialized() and isFinished() both hold, or
     * when isInitialized() is false. Otherwise isPaused() picks between play() and pause().
     */
    private void togglePlayPause() {
        if (player == null) {
            startPlayback();
        } else if (player.isInitialized() && player.isFinished()) {
            startPlayback();
        } else if (player.isInitialized() && !player.isFinished() && player.isPaused()) {

            // The icon is set before play(), following the play/pause icon pairing.
            playButton.setImageResource(R.drawable.ic_audio_play);
            player.play();
        } else if (player.isInitialized() && !player.isFinished() && !player.isPaused()) {
            playButton.setImageResource(R.drawable.ic_audio_pause);
            player.pause();
        } else {
            startPlayback();

        }

        // Polling is scheduled after every branch, including a failed startPlayback;
        // progressUpdater then ends its chain on the first run if the player is not live.
        scheduleProgressUpdate();

    }

    private void readArguments() {
        if (getArguments() != null) {
            // With no arguments the toolbar keeps the voice_recorder title from setupToolbar; with
            // arguments but no path, the title is set to null.
            customPath = getArguments().getString("path_custom");

            toolbar.setTitle(customPath);
            if (customPath != null) {
                // Only the last path segment is shown, so "a/b/song.mp3" gives "song.mp3";
                // String.split drops trailing empty strings, so "a/b/" gives "b".
                String[] pathSegments = customPath.split("/");
                toolbar.setTitle(pathSegments[pathSegments.length - 1]);
            }

        }
    }

    private void setupToolbar() {
        toolbar = findView(R.id.toolbar);
        // The save item opens the name dialog, and the navigation icon pops the back stack.
        toolbar.inflateMenu(R.menu.menu_save);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(view -> getFragmentManager().popBackStack());
        toolbar.setTitle(getResources().getString(R.string.voice_recorder));
        toolbar.getMenu().findItem(R.id.item_save).setOnMenuItemClickListener(menuItem -> {
            showSaveDialog();
            return true;
        });
    }

    private String getExtension(String path) {

        // The path must contain a dot, because lastIndexOf otherwise returns -1 and substring
        // throws. For "a/b.mp3" the prefix "a/b" is removed, leaving ".mp3" to compare against
        // audioExtensions.
        String pathWithoutExtension = path.substring(0, path.lastIndexOf("."));
        for (int i = 0; i < audioExtensions.length; i++) {
            if (path.replace(pathWithoutExtension, "").equals(audioExtensions[i])) {
                return audioExtensions[i];
            }

        }
        // Any suffix not in the list yields ".mp3", and so does a case difference, because equals
        // is case-sensitive: ".WAV" matches no entry.
        return ".mp3";
    }

    private boolean saveWithCurrentPath() {
        // Converts the source at customPath into outputPath, which validateAndSave sets just
        // before; true is returned whatever processAudio does.
        processAudio(customPath);
        return true;

    }

    private boolean validated = false;

    /**
     * The progress dialog is prepared only once the name has passed, so a rejected name leaves
     * none behind.
     */
    private void validateAndSave() {
        // The dialog field still holds the save dialog from showSaveDialog, so that dialog closes
        // before validation whatever the result; a rejected name needs a new menu press.
        dialog.dismiss();

        // Cleared so that a cancel from an earlier export does not make this export's completion
        // callback delete the new file.
        cancelled = false;

        // The saved folder is joined directly to the name, so it must end with a separator, as the
        // fallback does with ROOT_DIR. With folder F and name "take1", the output is F +
        // "take1.mp3".
        String currentFolder = AppPreferences.getInstance().get("LocalSaveFile", String.class, null);

        if (currentFolder == null) {
            currentFolder = StoragePaths.ROOT_DIR + File.separator;
        }

        boolean valid = false;

        if (fileNameEdit != null && !fileNameEdit.getText().toString().trim().isEmpty())

        {
            String newFileName = fileNameEdit.getText().toString().trim();
            // The output name always ends in ".mp3", whatever the source's extension.
            File outputFile = new File(currentFolder + newFileName + ".mp3");


            if (!outputFile.exists()) {
                valid = true;
                outputPath = currentFolder + newFileName + ".mp3";
                outputFileName = newFileName + ".mp3";

            } else {
                // show error
                valid = false;
                // A file that already exists under the same name is rejected, not overwritten.
                Toast.makeText(getContext(), getString(R.string.same_name_file), Toast.LENGTH_SHORT).show();

            }
        } else {
            valid = false;
            // An empty or blank name is rejected with the same toast as a duplicate name.
            Toast.makeText(getContext(), getString(R.string.same_name_file), Toast.LENGTH_SHORT).show();

        }
        // validator
        if (valid) {
            boolean hasInvalidChar = false;
            // Each entry of INVALID_FILENAME_CHARS is searched for as a substring of the final
            // name, so "my,take" or "a:b" is rejected.
            for (int i = 0; i < INVALID_FILENAME_CHARS.length; i++) {
                if (outputFileName.contains(INVALID_FILENAME_CHARS[i])) {
                    hasInvalidChar = true;
                }
            }
            if (!hasInvalidChar) {

                if (new File(outputPath).exists()) {
                    valid = false;
                    Toast.makeText(getContext(), getString(R.string.same_name_file), Toast.LENGTH_SHORT).show();

                }

                if (valid) {
                    // The progress dialog is created before processAudio, which shows it when it
                    // is present.
                    prepareProgressDialog();
                    saveWithCurrentPath();
                }
            } else {
                valid = false;
                Toast.makeText(getContext(), getString(R.string.file_can_not_contain_special_character), Toast.LENGTH_SHORT).show();

            }
        }


    }


    private void pausePlayback() {
        if (player != null && player.isInitialized() && !player.isFinished()) {

            if (!player.isPaused()) {
                player.pause();
                playButton.setImageResource(R.drawable.ic_audio_pause);
            }
        }
    }

    private boolean showSaveDialog() {

        // pausePlayback calls pause() only when isPaused() is false.
        pausePlayback();

        // Locale.US keeps the digits ASCII in the default name, which is "AC_" followed by year,
        // month, day, hour, minute and second joined by underscores.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy_MM_dd_HH_mm_ss", Locale.US);
        String date = dateFormat.format(System.currentTimeMillis());

        View contentView = getLayoutInflater().inflate(R.layout.dialog_save_file, null);
        saveDialogBuilder = new AlertDialog.Builder(getContext());
        saveDialogBuilder.setView(contentView);
        dialog = saveDialogBuilder.create();
        dialog.show();

        fileNameEdit = contentView.findViewById(R.id.edt_input_name);

        fileNameEdit.setText("AC_" + date);


        if (fileNameEdit != null && fileNameEdit.getText().length() > 0) {
            // Moves the cursor to the end of the suggested name, so typing appends to it.
            fileNameEdit.setSelection(fileNameEdit.getText().length());
        }

        contentView.findViewById(R.id.tv_cancel).setOnClickListener(view -> dismissSaveDialog());
        // "Next" runs validateAndSave, which closes this dialog before checking the name.
        contentView.findViewById(R.id.tv_next).setOnClickListener(view -> validateAndSave());

        return true;
    }

    private void dismissSaveDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private void prepareProgressDialog() {

        // Up to API 21 the default theme is used; later versions get the StyleProgess theme.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP)
            progressDialog = new ProgressDialog(getContext());
        else {
            progressDialog = new ProgressDialog(getContext(),
                    R.style.StyleProgess
            );
        }
        // A horizontal bar from 0 to 100, filled by processAudio's progress callback as a percent.
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The cancel button deletes the output and sets cancelled; the export is then stopped or
        // cleaned up by processAudio's callbacks, which react to that flag.
        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.cancel), (dialog, which) -> {
            deleteOutputFile();
        });

        progressDialog.setMax(PERCENT_FULL);
        progressDialog.setMessage(getString(R.string.saving) + "...");
        // Back and outside touches do not cancel it, so during a save the cancel button is how the
        // user aborts.
        progressDialog.setCancelable(false);

    }

    private void deleteOutputFile() {
        // cancelled is set before anything is deleted, so the writer callbacks treat the export as
        // abandoned.
        cancelled = true;
        // When a document tree URI is stored under "TreeUri1", the file is looked up by name in
        // that tree and deleted through DocumentFile. If it is not found there, or no URI is
        // stored, the plain File path is deleted instead.
        String uri = AppPreferences.getInstance().get("TreeUri1", String.class, null);

        if (uri != null && !uri.equals("")) {
            DocumentFile targetDocument = DocumentFile.fromTreeUri(getContext(), Uri.parse(uri));

            DocumentFile documentFile = targetDocument.findFile(new File(outputPath).getName());
            if (documentFile != null) documentFile.delete();
            else new File(outputPath).delete();

        } else {
            new File(outputPath).delete();
        }

    }


    private String formatFileSize(String path) {

        // Divides the value from RecordService.calculateSize by 1024 and switches unit at 1000:
        // 512,000 gives "500.00 Kb", and 1,536,000 gives 1500, then 1500 / 1024 shown as "1.46
        // Mb", rounded half-even to two places.
        double sizeKb = RecordService.calculateSize(new File(String.valueOf(Uri.parse(path)))) / 1024.0;

        if (sizeKb >= 1000) {
            return new BigDecimal((sizeKb) / 1024).setScale(2, BigDecimal.ROUND_HALF_EVEN) + " Mb";
        }

        return new BigDecimal(sizeKb).setScale(2, BigDecimal.ROUND_HALF_EVEN) + " Kb";

    }

    boolean hasPendingSave = false;
    /**
     * Shared by the progress dialog's cancel button and the export callbacks: deleteOutputFile
     * sets it and validateAndSave clears it.
     */
    boolean cancelled = false;

    /**
     * Both are set by validateAndSave before processAudio runs; outputPath is the full path and
     * outputFileName is the name with ".mp3", used for the record and the media scan.
     */
    private String outputPath;
    private String outputFileName;

    public void processAudio(String input) {


        // Shown here only when prepareProgressDialog has run first, as on the validateAndSave
        // path.
        if (progressDialog != null) {
            progressDialog.show();

        }
        try {


            // The writer id 1, the input path, outputPath and the current tempo and pitch go in at
            // construction; the knob handlers only update the player, so changes during a save are
            // not passed to this writer.
            exportTask = new SoundStreamFileWriter(1, input, outputPath, tempoRatio, pitchSemitones, getContext());

            exportTask.setFileWritingListener(new SoundStreamFileWriter.FileWritingListener() {
                @Override
                public void onFinishedWriting(boolean ended) {
                    // Only an export that was not cancelled is reported, recorded and scanned; a
                    // cancelled one that still reached the end has its file deleted in the else
                    // branch.
                    if (!cancelled) {

                        // The flag i.a picks whether i.b or outputPath is used for the toast, the
                        // record's path, duration and size, and the media scan.
                        if (com.smp.soundtouchandroid.i.a) {


                            Toast.makeText(getContext(), getString(R.string.saved_file) + " : " + com.smp.soundtouchandroid.i.b, Toast.LENGTH_SHORT).show();
                            // On API 21 and up, when MyApplication holds a tree URI, the record
                            // stores that URI; otherwise it stores an empty string.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && MyApplication.getTreeUri() != null) {
                                fileDatabase.addRecord(outputFileName, com.smp.soundtouchandroid.i.b, MediaUtils.getDuration(com.smp.soundtouchandroid.i.b), formatFileSize(com.smp.soundtouchandroid.i.b), MyApplication.getTreeUri());

                            } else
                                fileDatabase.addRecord(outputFileName, com.smp.soundtouchandroid.i.b, MediaUtils.getDuration(com.smp.soundtouchandroid.i.b), formatFileSize(com.smp.soundtouchandroid.i.b), EMPTY_TEXT);

                            MediaUtils.scanMedia(com.smp.soundtouchandroid.i.b, outputFileName, getContext());

                        } else {

                            Toast.makeText(getContext(), getString(R.string.saved_file) + " : " + outputPath, Toast.LENGTH_SHORT).show();

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && MyApplication.getTreeUri() != null) {
                                fileDatabase.addRecord(outputFileName, outputPath, MediaUtils.getDuration(outputPath), formatFileSize(outputPath), MyApplication.getTreeUri());

                            } else
                                fileDatabase.addRecord(outputFileName, outputPath, MediaUtils.getDuration(outputPath), formatFileSize(outputPath), EMPTY_TEXT);
                            MediaUtils.scanMedia(outputPath, outputFileName, getContext());
                        }

                        // Sent after the record is added and the media scan is requested.
                        getContext().sendBroadcast(new Intent("add_file_custom"));

                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            // Set to null after dismissal, so the "update_after_input_pass"
                            // receiver and later callbacks cannot show it again.
                            progressDialog = null;

                        }

                    } else
                        new File(outputPath).delete();

                }


                @Override
                public void onTrackEnd(int index) {


                }


                @Override
                public void onProgressChanged(int id, double progress, long bytes) {
                    if (cancelled) {
                        // progress is turned into a whole percent, so progress = 0.975 gives 97 and the
                        // export is stopped. At 98 or more it keeps running, and the completion callback
                        // below deletes the file instead, because cancelled is set.
                        if (exportTask != null && (int) (progress * PERCENT_FULL) < 98 && !exportTask.isFinished()) {
                            exportTask.stop();
                            new File(outputPath).delete();
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                        }

                    }
                    // Shown as progress * 100 against the dialog max of 100, so progress is expected to
                    // run from 0 to 1.
                    if (progressDialog != null) {
                        progressDialog.setProgress((int) (progress * PERCENT_FULL));
                    }
                }

                @Override
                public void onExceptionThrown(String s) {

                }
            });
            // The task runs on its own thread. Exceptions from building or starting it are printed,
            // then the saving dialog is closed and a failure toast is shown.
            new Thread(exportTask).start();
            // play() follows the thread start, the same order startPlayback uses for the player.
            exportTask.play();

        } catch (Exception e) {
            e.printStackTrace();
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            Toast.makeText(getContext(), getString(R.string.error_xiaomi), Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * Characters that validateAndSave rejects in save names; each is matched as a substring
     * anywhere in the name, including its ".mp3" suffix.
     */
    public static final String[] INVALID_FILENAME_CHARS = new String[]{
            "%",
            "/",
            "#",
            "^",
            ":",
            "?",
            ","
    };


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching it to the container; setupToolbar and bindViews find their
        // views in this layout.
        return inflater.inflate(R.layout.fragment_custom, container, false);
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // In this class only timeSeekBar is given this listener, and the knobs use
        // OnCrollerChangeListener. The time bar matches no case here, so dragging it changes no
        // label, and the player moves only on release.
        switch (seekBar.getId()) {
            case R.id.seekbar_pitch:
                if ((progress - PITCH_RANGE) >= 0) {
                    pitchText.setText(PITCH_UP_PREFIX + (double) (progress - PITCH_RANGE));
                } else {
                    pitchText.setText(PITCH_PREFIX + (double) (progress - PITCH_RANGE));
                }
                break;
            case R.id.seekbar_tempo:
                tempoText.setText(TEMPO_PREFIX + (progress + TEMPO_MIN_PERCENT) + PERCENT_SIGN);
                break;


            default:
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The pitch and tempo cases repeat the knob release logic with the same offsets: progress
        // 12 gives 0 semitones and progress 75 gives ratio 1.0.
        switch (seekBar.getId()) {
            case R.id.seekbar_pitch:
                pitchSemitones = seekBar.getProgress() - PITCH_RANGE;
                if (player != null && player.isInitialized() && !player.isFinished()) {
                    player.setPitchSemi(pitchSemitones);
                }

                break;

            case R.id.seekbar_tempo:
                tempoRatio = (seekBar.getProgress() + TEMPO_MIN_PERCENT) / (float)TEMPO_PERCENT_DIVISOR;
                if (player != null && player.isInitialized() && !player.isFinished()) {
                    player.setTempo(tempoRatio);
                }
                break;
            case R.id.seekbar_time_play:

                if (player != null && player.isInitialized() && !player.isFinished()) {
                    if (loopEndSeconds > 0 && seekBar.getProgress() > loopEndSeconds || seekBar.getProgress() < loopStartSeconds) {
                        // When the released position lies outside the loop bounds, the player is
                        // stopped, togglePlayPause is run, and the seek goes to the loop start.
                        player.stop();
                        togglePlayPause();
                        player.seekTo(loopStartSeconds * 1000);
                    } else {
                        // Bar progress is multiplied by 1000 to get back to the player's position
                        // units, reversing the division in progressUpdater: progress 30,000 seeks
                        // to 30,000,000.
                        player.seekTo(seekBar.getProgress() * 1000);

                    }
                }

                break;
            default:
                break;
        }


    }
}
