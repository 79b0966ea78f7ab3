/*
 * Runs the recording screen. The record button checks the storage and audio permissions and starts
 * RecordService with action "Start"; the save button sends "Stop" and returns the screen to its
 * idle look. While recording, messages posted to the static uiHandler update the elapsed time, the
 * file size and the visualizer. A "StopRecord" broadcast resets the screen the same way as save
 * but leaves MainActivity.recordSaved false. The drawer is disabled through the host's
 * SettingsChangeListener for the whole recording and enabled again on either stop path.
 */
package com.example.vutha.audiorecord.view.custom;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.vutha.audiorecord.service.RecordService;
import com.example.vutha.audiorecord.utils.MediaUtils;
import com.example.vutha.audiorecord.view.activity.MainActivity;
import com.example.vutha.audiorecord.view.visualizer.VisualizerController;
import com.example.vutha.audiorecord.view.visualizer.VisualizerView;
import com.recorder.music.soundrecorder.R;

import java.io.File;

public class RecordFragment extends BaseFragment implements View.OnClickListener {

  /**
   * Static so that code holding no reference to the fragment can post to it. It is replaced in
   * setupViews and again on each start, and its messages write into this fragment's views.
   */
  public static Handler uiHandler;

  private static final String STOP_RECORD_ACTION = "StopRecord";
  private static final String DEFAULT_TIME = "00:00";
  private static final String DEFAULT_SIZE = "0 Kb";

  private ImageView recordButton;
  private ImageView saveButton;
  private TextView timeText;
  private TextView sizeText;
  private VisualizerView visualizerView;
  private SettingsChangeListener listener;
  private MainActivity mainActivity;
  /**
   * Guards startRecording so repeated taps while recording do nothing; both stop paths clear it.
   */
  private boolean isRecording = false;
  /**
   * Registered in setupViews and unregistered in onDestroy.
   */
  private BroadcastReceiver stopReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      switch (intent.getAction()) {
        case STOP_RECORD_ACTION:
          isRecording = false;
          mainActivity.recordSaved = false;
          listener.setDrawerEnabled(true);
          recordButton.setImageResource(R.drawable.ic_btn_play_record_0);
          saveButton.setVisibility(View.INVISIBLE);
          timeText.setText(DEFAULT_TIME);
          sizeText.setText(DEFAULT_SIZE);
          break;
      }
    }
  };

  /**
   * The host activity must be a MainActivity that implements SettingsChangeListener, or these
   * casts throw ClassCastException.
   */
  @Override public void onAttach(Context context) {
    super.onAttach(context);
    listener = (RecordFragment.SettingsChangeListener) context;
    mainActivity = (MainActivity) context;
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_record, container, false);
  }

  @Override public void setupViews() {
    // Views are bound before the handler is created because the handler's messages write into
    // them.
    bindViews();
    getContext().registerReceiver(stopReceiver, new IntentFilter(STOP_RECORD_ACTION));
    createHandler();

    if (getActivity().getIntent() != null) {
      if (getActivity().getIntent().getIntExtra("Start", 0) == 1) {
        Toast.makeText(mainActivity, "abc", Toast.LENGTH_SHORT).show();
      }
    }
  }

  private void bindViews() {
    recordButton = findView(R.id.imgRecord);
    saveButton = findView(R.id.imgSave);
    timeText = findView(R.id.tvTime);
    sizeText = findView(R.id.tvKbs);
    recordButton.setOnClickListener(this);
    saveButton.setOnClickListener(this);
    visualizerView = findView(R.id.visualizer_fullview);
    VisualizerController.getInstance().setVisualizerView(visualizerView);

    // initialize runs only when the layout contains the visualizer view.
    if (visualizerView != null) {
      visualizerView.initialize();
    }
  }

  @Override public int getMenuId() {
    return R.menu.record_menu;
  }

  @SuppressLint("HandlerLeak") private void createHandler() {
    uiHandler = new Handler() {
      @Override public void handleMessage(Message msg) {
        // what == 1 carries visualizer samples, anything else carries recording progress
        if (msg.what == 1) {
          // msg.obj must be a double[] here, or the cast throws.
          VisualizerController.getInstance().updateData((double[]) msg.obj);
        } else {
          // Progress messages carry the Bundle keys TIME, passed to formatDuration, and FILE_SIZE,
          // shown as is. Each such message also sets the recording button image and shows the save
          // button.
          timeText.setText(MediaUtils.formatDuration(msg.getData().getLong("TIME")));
          sizeText.setText(msg.getData().getString("FILE_SIZE"));
          recordButton.setImageResource(R.drawable.ic_btn_play_record_1);
          saveButton.setVisibility(View.VISIBLE);
        }
      }
    };
  }

  private void startRecording() {
    // Disables the drawer and switches the buttons before the service starts.
    if (!isRecording) {
      isRecording = true;
      mainActivity.recordSaved = false;
      listener.setDrawerEnabled(false);
      recordButton.setImageResource(R.drawable.ic_btn_play_record_1);
      saveButton.setVisibility(View.VISIBLE);

      // mkdir creates only the AudioRecorder level under the external storage root.
      File file = new File(Environment.getExternalStorageDirectory() + "/AudioRecorder");
      if (!file.exists()) {
        file.mkdir();
      }

      getContext().startService(new Intent(getActivity(), RecordService.class).setAction("Start"));
      createHandler();
    }
  }

  /**
   * From API 23 both permissions must be granted at run time before recording; otherwise both are
   * requested with code 1 and onRequestPermissionsResult resumes. Older versions grant them at
   * install time, so recording starts directly.
   */
  private void checkPermissionsAndRecord() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
        == PackageManager.PERMISSION_GRANTED
        && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO)
        == PackageManager.PERMISSION_GRANTED) {
        startRecording();
      } else {
        requestPermissions(new String[] {
          Manifest.permission.WRITE_EXTERNAL_STORAGE,
          Manifest.permission.RECORD_AUDIO
        }, 1);
      }
    } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      startRecording();
    }
  }

  @Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
    @NonNull int[] grantResults) {
    if (requestCode == 1) {
      // Only the first result, the storage permission, is read here, so both permissions are
      // checked again and a partial grant starts nothing.
      if (grantResults.length > 0 && grantResults[0]  == PackageManager.PERMISSION_GRANTED) {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
          == PackageManager.PERMISSION_GRANTED
          && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO)
          == PackageManager.PERMISSION_GRANTED) {
          startRecording();
        }
      }
    }
  }

  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.imgRecord:
        checkPermissionsAndRecord();
        break;

      case R.id.imgSave:
        // Does the same reset as the StopRecord broadcast, except that recordSaved becomes true.
        getContext().startService(new Intent(getActivity(), RecordService.class).setAction("Stop"));
        listener.setDrawerEnabled(true);
        isRecording = false;
        mainActivity.recordSaved = true;
        recordButton.setImageResource(R.drawable.ic_btn_play_record_0);
        saveButton.setVisibility(View.INVISIBLE);
        timeText.setText(DEFAULT_TIME);
        sizeText.setText(DEFAULT_SIZE);
        saveButton.setVisibility(View.INVISIBLE);
        break;
    }
  }

  @Override public void onDestroy() {
    super.onDestroy();
    getContext().unregisterReceiver(stopReceiver);
  }

  /**
   * Implemented by the host activity; it lets this screen and the PIN screen lock and unlock the
   * drawer.
   */
  public interface SettingsChangeListener {
    void setDrawerEnabled(boolean enabled);
  }
}
