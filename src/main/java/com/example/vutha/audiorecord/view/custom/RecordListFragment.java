/*
 * Shows audio recordings from the record database in a RecyclerView, plays them one at a time with
 * a MediaPlayer under play, next, previous and seek-bar controls, and offers per-record actions
 * from a bottom sheet plus multi-select deletion in an action mode. The "Check" argument picks the
 * mode: "List" shows all records, "Favorite" only favorites, and "Search" all records with a
 * search toolbar. Position lookups use filteredRecords whenever it is non-empty and fall back to
 * records otherwise. Broadcast intents and EventBus string events trigger list reloads, after
 * which the playing row is found again by its id. The playbackState field decides which player
 * calls each control makes. setupViews, through initViews, creates the lists, player, handler and
 * adapter that every other method relies on.
 */
package com.example.vutha.audiorecord.view.custom;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ads.helper.InterstitialAdLoader;
import com.example.vutha.audiorecord.model.Record;
import com.example.vutha.audiorecord.utils.AppLogger;
import com.example.vutha.audiorecord.utils.AppPreferences;
import com.example.vutha.audiorecord.utils.MediaUtils;
import com.example.vutha.audiorecord.utils.RecordItemListener;
import com.example.vutha.audiorecord.utils.StorageRecordDatabase;
import com.example.vutha.audiorecord.view.activity.MainActivity;
import com.example.vutha.audiorecord.view.adapter.RecordAdapter;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.DriveId;
import com.recorder.music.soundrecorder.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The fragment is its own listener for the player buttons, seek bar, playback completion, adapter
 * row callbacks and bottom-sheet buttons, so most user input ends up in the methods of this class.
 */
public class RecordListFragment
    extends BaseFragment
    implements MediaPlayer.OnCompletionListener, SearchView.OnQueryTextListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener,
    RecordItemListener {

  /**
   * Text shown in both time labels whenever playback is reset or stopped.
   */
  private static final String DEFAULT_TIME_TEXT = "00:00";
  // Playback states
  private static final int STATE_INITIAL = 0;
  private static final int STATE_STOPPED = 1;
  /**
   * While PLAYING or PAUSED a live player exists. INITIAL and STOPPED are the only states from
   * which startPlayback creates a new player.
   */
  private static final int STATE_PLAYING = 2;
  private static final int STATE_PAUSED = 3;
  private static final String LOG_TAG = "jorin";
  public static final String APP_TITLE = "Call Recorder";

  private ImageView nextButton;
  private TextView timeRunText;
  private Toolbar toolbar;
  private TextView timeSumText;
  private ImageView previousButton;
  /**
   * Row of the record being played. It indexes filteredRecords when that list is non-empty, and
   * records/currentRecords otherwise.
   */
  public int currentIndex = 0;
  /**
   * Set by toggleSelectAll so that a second tap on select-all clears the selection instead of
   * repeating it.
   */
  public boolean allSelected = false;
  /**
   * True between onCreateActionMode and the end of the action mode.
   */
  public boolean selectionMode = false;
  /**
   * Kept in step with selectedRecords by onCheckChanged and toggleSelectAll, and decremented once
   * per record in deleteSelected. It becomes the action mode title.
   */
  public int selectedCount = 0;
  private SeekBar seekBar;
  private ImageView playButton;
  /**
   * Zero. It is the reset value for the seek bar and playbackPosition, and confirmBatchDelete also
   * compares the selection size against it.
   */
  private static int DEFAULT_PROGRESS = 0;
  /**
   * Replaced with a new player on each start in startPlayback. The old instance is released first.
   */
  public MediaPlayer mediaPlayer;
  /**
   * Runs the once-a-second progress ticker. Pause and stop paths clear it with
   * removeCallbacksAndMessages(null).
   */
  private Handler progressHandler;
  private RecordAdapter adapter;
  private int playbackState = STATE_INITIAL;
  /**
   * After reloadRecords it holds the same records in the same order as records. playNext and
   * startPlayback use its size to keep currentIndex in range.
   */
  private List<Record> currentRecords = new ArrayList<>();
  /**
   * The list the adapter is normally built on. reloadRecords refills it in place so the adapter's
   * reference stays valid.
   */
  private List<Record> records;
  /**
   * Row whose menu opened the bottom sheet. getSelectedRecord reads it for every sheet action.
   */
  private int clickedPosition = 0;
  /**
   * Estimated playback time in milliseconds. The ticker advances it 1000 per tick, and it is read
   * back from the player only after a seek.
   */
  private int playbackPosition = 0;
  public List<Record> selectedRecords;
  /**
   * Chooses between all records (true) and favorites only (false) when reloadRecords queries the
   * database.
   */
  private boolean showAll = false;
  /**
   * Set in onCreateActionMode. clearSelection does nothing while it is null, and the title updates
   * need it to be set.
   */
  private ActionMode actionMode = null;
  /**
   * Id of the record started last, so the same record can be found again after a reload reorders
   * the rows.
   */
  private int playingRecordId = 0;
  public static final int REQUEST_CODE_FIRST = 199;
  public static final int REQUEST_CODE_SECOND = 198;
  /**
   * Last search text. onResume applies it again so the filter survives the fragment being paused.
   */
  private String searchQuery = null;
  private int searchFlag = 0;
  private DriveId driveId = null;
  public static final int OPTION_ONE = 1;
  public static final int OPTION_TWO = 2;
  private int defaultValue = 1;
  /**
   * Host activity cast to MainActivity in initViews. It is used for toasts, the action mode,
   * uploads and the isUpdatingList flag.
   */
  private MainActivity activity;
  /**
   * Only the most recently shown sheet is kept. The actions and onPause dismiss it.
   */
  private BottomSheetDialog bottomSheet;
  /**
   * Most recent dialog from showDialog. The detail dialog's btnYes and the rename buttons close it
   * through this field.
   */
  private AlertDialog dialog;
  private AlertDialog.Builder dialogBuilder;
  private View addFavoriteButton;
  private StorageRecordDatabase database;
  /**
   * Null until a search runs. When non-empty, it replaces records for every lookup by position.
   */
  private List<Record> filteredRecords;
  private SearchView searchView;
  private EditText renameInput;
  private GoogleApiClient apiClient;
  private QueryCallback queryCallback;
  private RecyclerView recyclerView;
  /**
   * Registered in setupViews and removed in onDetach. It reacts to app-wide action strings by
   * reloading the list, stopping playback or ending selection.
   */
  private BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      switch (intent.getAction()) {
        case "UpdateList":
          reloadRecords();
          // A reload rebuilds the rows, so the playing record may now be at a different row.
          // Example: the record with id 7 plays at row 0, a new recording arrives at the top, and
          // this loop moves currentIndex to 1.
          for (int i = 0; i < records.size(); i++) {
            if (records.get(i).getId() == playingRecordId) {
              currentIndex = i;
              adapter.notifyItemChanged(i);
            }
          }
          // Lowers the activity's isUpdatingList flag once the list has been rebuilt.
          activity.isUpdatingList = false;
          break;
        case "add_file_custom":
          reloadRecords();
          break;
        case "UpdateList1":
          reloadRecords();
          // Besides reloading, clears any search text without submitting it and drops keyboard
          // focus.
          if (searchView != null) {
            searchView.setQuery("", false);
            searchView.clearFocus();
          }
          break;
        case "Stop":
          // pausePlayback resets the position to zero, so this acts as a full stop. The selection
          // mode is also closed.
          pausePlayback();
          clearSelection();
          break;
        case "STOP_ACTION":
          clearSelection();
          break;
      }
    }
  };

  public interface QueryCallback {
    void onQuery(String query);
  }

  /**
   * Returning false leaves the SearchView to its default handling. The live filtering is done by
   * the separate listener installed in setupSearch.
   */
  @Override
  public boolean onQueryTextSubmit(String query) {
    return false;
  }

  @Override
  public boolean onQueryTextChange(String newText) {
    return false;
  }

  /**
   * EventBus delivers every posted String here. In Favorite mode only "UpdateListFavorite"
   * rebuilds the list. In every other mode any string event reloads the list and relocates the
   * playing row.
   */
  @Subscribe
  public void onUpdateEvent(String event) {
    switch (getArguments().getString("Check")) {
      case "Favorite":
        switch (event) {
          case "UpdateListFavorite":
            // Reversed so favorites appear in the same reversed database order that reloadRecords
            // uses.
            currentRecords = database.getFavoriteRecords();
            Collections.reverse(currentRecords);
            records.clear();
            records.addAll(currentRecords);
            adapter.notifyDataSetChanged();
            break;
        }
        break;
      default:
        reloadRecords();
        for (int i = 0; i < records.size(); i++) {
          if (records.get(i).getId() == playingRecordId) {
            currentIndex = i;
            adapter.notifyItemChanged(i);
          }
        }
        break;
    }
  }

  /**
   * Finishing the action mode also runs onDestroyActionMode, which repeats this cleanup and resets
   * selectedCount.
   */
  private void clearSelection() {
    if (actionMode != null) {
      selectionMode = false;
      allSelected = false;
      if (selectedRecords != null) {
        selectedRecords.clear();
      }
      for (Record record : records) {
        record.setCheck(false);
      }
      adapter.notifyDataSetChanged();
      actionMode.finish();
    }
  }

  /**
   * Stops rather than pauses: the position goes back to zero and the state becomes STOPPED, so the
   * next Play creates a new player through startPlayback. In this class ic_audio_pause is set
   * whenever playback stops or pauses, and ic_audio_play when it starts or resumes.
   */
  private void pausePlayback() {
    if (playbackState == STATE_PLAYING || playbackState == STATE_PAUSED) {
      // pause() is called only on a player that is actually playing. A PAUSED player is left as it
      // is, but its state still becomes STOPPED.
      if (mediaPlayer != null && mediaPlayer.isPlaying()) {
        mediaPlayer.pause();
      }
      progressHandler.removeCallbacksAndMessages(null);
      playButton.setImageResource(R.drawable.ic_audio_pause);
      adapter.notifyItemChanged(currentIndex);
      timeRunText.setText(DEFAULT_TIME_TEXT);
      timeSumText.setText(DEFAULT_TIME_TEXT);
      seekBar.setProgress(DEFAULT_PROGRESS);
      playbackPosition = DEFAULT_PROGRESS;
      playbackState = STATE_STOPPED;
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Paired with the unregister in onDetach, so String events reach onUpdateEvent only while the
    // fragment is attached.
    EventBus.getDefault().register(this);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_list_record, container, false);
  }

  @Override
  public void setupViews() {
    // "UpdateListFavorite" is in the filter but has no case in the receiver's switch, so that
    // broadcast changes nothing there. Favorites are refreshed through the EventBus post instead.
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("UpdateList");
    intentFilter.addAction("UpdateListFavorite");
    intentFilter.addAction("Stop");
    intentFilter.addAction("UpdateList1");
    intentFilter.addAction("STOP_ACTION");
    intentFilter.addAction("add_file_custom");
    getContext().registerReceiver(receiver, intentFilter);
    // Must come before the mode branches, which fill the lists and notify the adapter that
    // initViews creates.
    initViews();
    // "List" mode: all records, newest first as reversed from the database, with the toolbar
    // hidden.
    if (getArguments().getString("Check").equals("List")) {
      currentRecords = database.getAllRecords();
      Collections.reverse(currentRecords);
      records.clear();
      records.addAll(currentRecords);
      adapter.notifyDataSetChanged();
      showAll = true;
      toolbar.setVisibility(View.GONE);
    } else if (getArguments().getString("Check").equals("Favorite")) {
      currentRecords = database.getFavoriteRecords();
      Collections.reverse(currentRecords);
      records.clear();
      records.addAll(currentRecords);
      adapter.notifyDataSetChanged();
      showAll = false;
      toolbar.setVisibility(View.GONE);
    }
    // Search mode loads every record and deletes database rows whose file no longer exists on
    // disk. Rows are removed from currentRecords while the loop walks records, which is a separate
    // list, so the iteration is unaffected; records then keeps only the rows that remain.
    if (getArguments().getString("Check").equals("Search")) {
      searchFlag = 1;
      showAll = true;
      currentRecords = database.getAllRecords();
      Collections.reverse(currentRecords);
      records.clear();
      records.addAll(currentRecords);
      for (Record x : records) {
        File file = new File(x.getFilePath());
        if (!file.exists()) {
          database.deleteRecord(x.getId());
          currentRecords.remove(x);
        }
      }
      records.retainAll(currentRecords);
      adapter.notifyDataSetChanged();
      toolbar.setVisibility(View.VISIBLE);
      toolbar.setVisibility(View.VISIBLE);
      // Adds the search menu to the toolbar and expands its SearchView immediately at full width,
      // so typing can start at once.
      toolbar.inflateMenu(R.menu.search_menu);
      MenuItem searchItem = toolbar.getMenu().findItem(R.id.itemSearch);
      searchView = (SearchView) searchItem.getActionView();
      searchView.onActionViewExpanded();
      searchView.setMaxWidth(Integer.MAX_VALUE);
      setupSearch();
      toolbar.setNavigationIcon(R.drawable.ic_back);
      // Back navigation drops the keyboard focus before popping this fragment off the back stack.
      toolbar.setNavigationOnClickListener(view -> {
        if (searchView != null) {
          searchView.clearFocus();
        }
        getFragmentManager().popBackStack();
      });
      setupSearch();
      showAll = true;
    }
  }

  /**
   * Stops playback, counts how often the editor was opened, and replaces the main container with
   * CustomAudioFragment for the selected file. The transaction goes on the back stack so Back
   * returns to this list.
   */
  private void openEditor() {
    bottomSheet.dismiss();
    if (searchView != null) {
      searchView.clearFocus();
    }
    if (mediaPlayer != null) {
      pausePlayback();
    }
    // The "count_update" counter also controls the blinking badge in showBottomSheet. Opens 1 and
    // 2 leave the badge blinking, and once the count reaches 3 the badge is hidden.
    int editorOpenCount = AppPreferences.getInstance().get("count_update", Integer.class, 0);
    editorOpenCount++;
    AppPreferences.getInstance().put("count_update", editorOpenCount);
    Bundle bundle = new Bundle();
    bundle.putString("path_custom", getSelectedRecord().getFilePath());
    requireActivity().getSupportFragmentManager()
        .beginTransaction()
        .setCustomAnimations(
            R.anim.animation_left_to_right,
            R.anim.animation_right_to_left,
            R.anim.animation_left_to_right,
            R.anim.animation_right_to_left)
        .replace(R.id.lnMainTain, CustomAudioFragment.newInstance(bundle), RecordListFragment.class.getName())
        .addToBackStack(null)
        .commit();
  }

  /**
   * Builds new lists, a new player and a new handler, then binds the views and creates the
   * adapter. The fragment is the adapter's item listener.
   */
  private void initViews() {
    selectedRecords = new ArrayList<>();
    mediaPlayer = new MediaPlayer();
    progressHandler = new Handler();
    currentRecords = new ArrayList<>();
    records = new ArrayList<>();
    database = StorageRecordDatabase.getInstance(getContext());
    toolbar = findView(R.id.toolbar);
    toolbar.setVisibility(View.GONE);
    recyclerView = findView(R.id.lvRecord);
    seekBar = findView(R.id.seekbar);
    timeRunText = findView(R.id.tvTimeRun);
    timeSumText = findView(R.id.tvTimeSum);
    playButton = findView(R.id.btnPlay);
    nextButton = findView(R.id.btnNext);
    previousButton = findView(R.id.btnPrevious);
    playButton.setOnClickListener(this);
    nextButton.setOnClickListener(this);
    previousButton.setOnClickListener(this);
    seekBar.setOnSeekBarChangeListener(this);
    // filteredRecords is a fragment field, so if a search result survives view recreation, the
    // adapter starts on it instead of the empty records list.
    if (filteredRecords != null && filteredRecords.size() != 0) {
      adapter = new RecordAdapter(this, filteredRecords, this);
    } else {
      adapter = new RecordAdapter(this, records, this);
    }
    recyclerView.setHasFixedSize(true);
    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    recyclerView.setAdapter(adapter);
    activity = (MainActivity) getActivity();
  }

  /**
   * Fetches all records or favorites depending on showAll, reverses them, and copies them into
   * both lists. The lists are cleared and refilled in place rather than replaced, so the adapter
   * keeps working on the same objects.
   */
  private void reloadRecords() {
    currentRecords.clear();
    if (showAll) {
      currentRecords.addAll(StorageRecordDatabase.getInstance(getContext()).getAllRecords());
    } else {
      currentRecords.addAll(StorageRecordDatabase.getInstance(getContext()).getFavoriteRecords());
    }
    Collections.reverse(currentRecords);
    records.clear();
    records.addAll(currentRecords);
    adapter.notifyDataSetChanged();
  }

  @Override
  public void onClick(View v) {
    // Each bottom-sheet action dismisses the sheet first. btnEdit is the exception, because
    // openEditor dismisses it itself.
    switch (v.getId()) {
      case R.id.btnAddFavorite:
        bottomSheet.dismiss();
        Record selectedRecord = getSelectedRecord();
        // An addFavorite value of 1 marks a favorite, so this branch removes it from favorites and
        // the other branch adds it.
        if (selectedRecord.getAddFavorite() == 1) {
          // In Favorite mode the record is about to drop out of the list, so a playing track is
          // stopped first.
          if (getArguments().getString("Check").equals("Favorite")) {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
              pausePlayback();
            }
          }
          removeFromFavorites(selectedRecord);
          reloadRecords();
          Toast.makeText(activity, getResources().getString(R.string.removed_to_favorite), Toast.LENGTH_SHORT).show();
        } else {
          addToFavorites(selectedRecord);
          reloadRecords();
          Toast.makeText(activity, getResources().getString(R.string.added_to_favorite), Toast.LENGTH_SHORT).show();
        }
        break;
      case R.id.btnDelete:
        bottomSheet.dismiss();
        confirmDelete();
        break;
      case R.id.btnDetail:
        bottomSheet.dismiss();
        showDetail();
        break;
      case R.id.btnEdit:
        openEditor();
        break;
      case R.id.btnNext:
        if (records.size() != 0) {
          playNext();
        }
        break;
      case R.id.btnOpenFileWith:
        bottomSheet.dismiss();
        pausePlayback();
        openWith();
        break;
      case R.id.btnPlay:
        if (records.size() != 0) {
          // Calling both covers every state. From PLAYING, togglePlayPause pauses and
          // startPlayback then ignores the PAUSED state. From STOPPED or INITIAL, togglePlayPause
          // does nothing and startPlayback starts the record at currentIndex.
          togglePlayPause();
          startPlayback();
        }
        break;
      case R.id.btnPrevious:
        if (records.size() != 0) {
          // At row 0 the index stays at 0. The row below is refreshed because it held the previous
          // highlight, and playPrevious then restarts the record at the new index.
          if (currentIndex > 0) {
            currentIndex--;
          }
          adapter.notifyItemChanged(currentIndex + 1);
          playPrevious();
        }
        break;
      case R.id.btnRename:
        bottomSheet.dismiss();
        // Playback is stopped before the rename so the file being renamed is not the one playing.
        pausePlayback();
        showRename();
        break;
      case R.id.btnShare:
        bottomSheet.dismiss();
        shareRecord();
        break;
      case R.id.btnUpload:
        bottomSheet.dismiss();
        startUpload();
        break;
      case R.id.btnYes:
        dialog.dismiss();
        break;
      default:
        break;
    }
  }
  /**
   * From Android M on, the INTERNET permission is checked at runtime. Request code 2 must match
   * the case in onRequestPermissionsResult.
   */
  private void startUpload() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED) {
        checkConnectionAndUpload();
      } else {
        requestPermissions(new String[] { Manifest.permission.INTERNET }, 2);
      }
    } else {
      checkConnectionAndUpload();
    }
  }

  private void checkConnectionAndUpload() {
    if (isNetworkAvailable()) {
      uploadRecord();
    } else {
      Toast.makeText(getContext(),
          getString(R.string.turnon_internet),
          Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    // Only request code 2 is handled. The upload continues only when exactly one permission came
    // back and it was granted.
    switch (requestCode) {
      case 2:
        if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          checkConnectionAndUpload();
        } else {
          Toast.makeText(activity,
              getString(R.string.turnon_internet),
              Toast.LENGTH_SHORT).show();
        }
        break;
    }
  }
  private boolean isNetworkAvailable() {
    ConnectivityManager connectivityManager =
        (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    // Any active network counts as available here, without checking its connection state.
    return connectivityManager.getActiveNetworkInfo() != null;
  }

  private void uploadRecord() {
    // Hands the selected record's file path to the activity's setDrivePathAndConnect, which
    // carries out the upload.
    Record selectedRecord = getSelectedRecord();
    activity.setDrivePathAndConnect(selectedRecord.getFilePath());
  }

  private void removeFromFavorites(Record record) {
    database.removeFromFavorite(record.getId());
    // Only an EventBus event is posted here. addToFavorites also sends a broadcast.
    EventBus.getDefault().post("UpdateListFavorite");
  }

  private void shareRecord() {
    // The content URI uses the FileProvider authority string, which must match the provider
    // declared for the app, or getUriForFile throws.
    Uri selectedUri = FileProvider.getUriForFile(getContext(), "com.recorder.music.soundrecorder.provider", new File(getSelectedRecord().getFilePath()));
    Intent shareIntent = new Intent();
    shareIntent.setAction(Intent.ACTION_SEND);
    shareIntent.setType("audio/*");
    shareIntent.putExtra(Intent.EXTRA_STREAM, selectedUri);
    startActivity(Intent.createChooser(shareIntent, "Share audioes to.."));
  }

  private void addToFavorites(Record record) {
    database.addToFavorite(record.getId());
    getContext().sendBroadcast(new Intent().setAction("UpdateListFavorite"));
    EventBus.getDefault().post("UpdateListFavorite");
  }

  /**
   * Example: a search shows two matches and the menu on row 1 is tapped; the result is
   * filteredRecords.get(1), not records.get(1).
   */
  private Record getSelectedRecord() {
    Record record;
    if (filteredRecords != null && filteredRecords.size() != 0) {
      record = filteredRecords.get(clickedPosition);
    } else {
      record = records.get(clickedPosition);
    }
    return record;
  }

  /**
   * On confirmation it deletes the file and its database row, then reloads. If the record being
   * deleted is the one playing (currentIndex equals clickedPosition), the player is stopped and
   * the controls are reset first.
   */
  private void confirmDelete() {
    AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppCompatAlertDialogStyle);
    builder.setTitle(getResources().getString(R.string.delete_this_record));
    builder.setPositiveButton(getResources().getString(R.string.yes), (dialogInterface, i) -> {
      Record record = getSelectedRecord();
      if (currentIndex == clickedPosition) {
        getContext().sendBroadcast(new Intent("UpdateList1"));
        progressHandler.removeCallbacksAndMessages(null);
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
          mediaPlayer.stop();
        }
        adapter.notifyDataSetChanged();
        playbackPosition = 0;
        timeSumText.setText(DEFAULT_TIME_TEXT);
        seekBar.setProgress(0);
        playButton.setImageResource(R.drawable.ic_audio_pause);
        timeRunText.setText(DEFAULT_TIME_TEXT);
        playbackState = STATE_STOPPED;
      }
      // A record with a non-empty tree URI is deleted through DocumentFile when the file is found
      // in that tree. Otherwise the plain path is deleted. The media scanner is told about the
      // path in every case.
      if ((record.getUriFile() != null)) {
        if (!record.getUriFile().equals("")) {
          DocumentFile file =
              DocumentFile.fromTreeUri(getContext(), Uri.parse(record.getUriFile())).findFile(new File(record.getFilePath()).getName());
          if (file != null) {
            file.delete();
            MediaUtils.notifyMediaScanner(getContext(), record.getFilePath());
          } else {
            new File(record.getFilePath()).delete();
            MediaUtils.notifyMediaScanner(getContext(), record.getFilePath());
          }
        } else {
          new File(record.getFilePath()).delete();
          MediaUtils.notifyMediaScanner(getContext(), record.getFilePath());
        }
      } else {
        new File(record.getFilePath()).delete();
        MediaUtils.notifyMediaScanner(getContext(), record.getFilePath());
      }
      // The database row goes last, after the file. Then the broadcast and reload refresh this
      // list and any other receiver.
      database.deleteRecord(record.getId());
      sendListUpdate();
      reloadRecords();
      dialogInterface.dismiss();
    });
    builder.setNegativeButton(getResources().getString(R.string.no), (dialogInterface, i) -> dialogInterface.dismiss());
    builder.create().show();
  }

  private void sendListUpdate() {
    getContext().sendBroadcast(new Intent("UpdateList1"));
  }

  private void openWith() {
    Record record = getSelectedRecord();
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_VIEW);
    Uri uri;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      Log.e("xzzzzz", record.getFilePath());
      uri = FileProvider.getUriForFile(getContext(),
          "com.recorder.music.soundrecorder.provider",
          new File(record.getFilePath()));
    } else {
      uri = Uri.fromFile(new File(record.getFilePath()));
    }
    intent.setDataAndType(uri, "audio/*");
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    startActivity(intent);
  }

  @SuppressLint({"SetTextI18n", "SimpleDateFormat"})
  private void showDetail() {
    Record record = getSelectedRecord();
    View detailView = getLayoutInflater().inflate(R.layout.dialog_detail, null);
    showDialog(detailView);
    TextView titleText, filePathText, durationText, sizeText, dateTimeText;
    titleText = detailView.findViewById(R.id.tvTitle);
    filePathText = detailView.findViewById(R.id.tvFilePath);
    durationText = detailView.findViewById(R.id.tvDuaration);
    sizeText = detailView.findViewById(R.id.tvSize);
    dateTimeText = detailView.findViewById(R.id.tvDateTime);
    detailView.findViewById(R.id.btnYes).setOnClickListener(this);
    titleText.setText(getResources().getString(R.string.title_record) + " " + record.getTitle());
    filePathText.setText(getResources().getString(R.string.file_path_record) + " " + record.getFilePath());
    durationText.setText(getResources().getString(R.string.duration_record) + " " + MediaUtils.formatDuration(record.getDuration()));
    sizeText.setText(getResources().getString(R.string.size_record) + " " + record.getSize());
    dateTimeText.setText(
        getResources().getString(R.string.time_added_record) + " " + new SimpleDateFormat("HH:mm, dd/MM/yyyy").format(record.getDateTime()));
  }

  /**
   * The dialog is stored in a field so later handlers can dismiss it. Each call overwrites the
   * previous one.
   */
  private void showDialog(View dialogView) {
    dialogBuilder = new AlertDialog.Builder(getContext());
    dialogBuilder.setView(dialogView);
    dialog = dialogBuilder.create();
    dialog.show();
  }

  /**
   * Updates the MediaStore row whose DATA matches the record's old path, giving it the new title
   * and path. Example: "/sdcard/Rec/a.mp3" with name "b" and extension ".mp3" becomes
   * "/sdcard/Rec/b.mp3". A failed update shows the rename-failure toast.
   */
  private void renameMediaStore(String name, String extension, Record record) {
    ContentResolver contentResolver = getContext().getContentResolver();
    Cursor cursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.Media.DATA + " = ?",
        new String[] { record.getFilePath() }, null);
    ContentValues contentValues = new ContentValues();
    contentValues.put(MediaStore.MediaColumns.TITLE, name);
    // The directory is found by deleting the file name from the path with replace, which removes
    // every occurrence of that name in the path.
    contentValues.put(MediaStore.Audio.Media.DATA,
        record.getFilePath().replace(new File(record.getFilePath()).getName(), "") + name + extension);
    String selection = MediaStore.Audio.Media.DATA + " = ?";
    File file = new File(record.getFilePath());
    try {
      // Called after the file was renamed, but the record still holds the old path, so the
      // selection matches the row that still points at the old file.
      int count = contentResolver.update(
          MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, contentValues, selection, new String[] { file.getAbsolutePath() });
      AppLogger.debug("xxx", "LOADDDDDDDDDDDĐ rename file " + count + " " + name);
    } catch (Exception e) {
      AppLogger.debug("xxx", "LOADDDDDDDDDDDĐ erro " + e.getMessage());
      Toast.makeText(getContext(), getString(R.string.fail_rename), Toast.LENGTH_SHORT).show();
    }
    if (cursor != null) {
      cursor.close();
    }
  }

  /**
   * Validates the typed name, picks the extension from the current file name, rejects a title that
   * already exists, then renames the file by tree URI or by plain path. On success it updates
   * MediaStore and the database, then broadcasts "UpdateList1". Only a name that passes validation
   * closes the dialog. Empty or invalid input leaves it open.
   */
  private void showRename() {
    View renameView = getLayoutInflater().inflate(R.layout.dialog_rename, null);
    showDialog(renameView);
    renameInput = renameView.findViewById(R.id.edtRename);
    renameView.findViewById(R.id.btnYes).setOnClickListener(v -> {
      String newTitle = renameInput.getText().toString().trim();
      Record selectedRecord = getSelectedRecord();
      boolean hasInvalidChar = false;
      // Every entry of CustomAudioFragment.INVALID_FILENAME_CHARS is tested, and any single match
      // rejects the name.
      for (int i = 0; i < CustomAudioFragment.INVALID_FILENAME_CHARS.length; i++) {
        if (newTitle.contains(CustomAudioFragment.INVALID_FILENAME_CHARS[i])) {
          hasInvalidChar = true;
        }
      }
      if (newTitle.equals("")) {
        Toast.makeText(getContext(), getResources().getString(R.string.same_name_file), Toast.LENGTH_SHORT).show();
      } else {
        if (hasInvalidChar) {
          Toast.makeText(getContext(), getString(R.string.special_character), Toast.LENGTH_SHORT).show();
        } else {
          boolean titleMatches;
          boolean nameTaken = false;
          File originFile = new File(selectedRecord.getFilePath());
          String extension = "";
          // Matching is by substring in this order, so the first listed extension found wins. A
          // file with none of them is renamed without an extension.
          if (originFile.getName().contains(".mp3")) {
            extension = ".mp3";
          } else if (originFile.getName().contains(".m4a")) {
            extension = ".m4a";
          } else if (originFile.getName().contains(".ogg")) {
            extension = ".ogg";
          }
          if (selectedRecord.getUriFile() != null) {
            if (!selectedRecord.getUriFile().equals("")) {
              DocumentFile file =
                  DocumentFile.fromTreeUri(getContext(), Uri.parse(selectedRecord.getUriFile())).findFile(new File(selectedRecord.getFilePath()).getName());
              // Example: path "/x/Rec/a.mp3", title "a.mp3" and input "b" give "/x/Rec/b.mp3".
              // This works when the title is the file name with its extension, which is how
              // updateTitle stores it.
              File targetFile = new File(selectedRecord.getFilePath().replace(selectedRecord.getTitle(), "") + renameInput.getText().toString().trim() + extension);
              if (file != null) {
                // The check includes the selected record itself, so renaming to the current name
                // is reported as an existing name.
                for (Record existing : records) {
                  String nameInAdapter = existing.getTitle();
                  titleMatches = (renameInput.getText().toString().trim() + extension).equals(nameInAdapter);
                  nameTaken = nameTaken || titleMatches;
                }
                if (!nameTaken) {
                  // DocumentFile.renameTo takes only the new display name, not a path.
                  if (file.renameTo(renameInput.getText().toString().trim() + extension)) {
                    renameMediaStore(renameInput.getText().toString().trim(), extension, selectedRecord);
                    database.updateTitle(renameInput.getText().toString().trim() + extension, selectedRecord.getId());
                    database.updateFilePath(targetFile.getPath(), selectedRecord.getId());
                    getContext().sendBroadcast(new Intent("UpdateList1"));
                  } else {
                    Toast.makeText(activity, getString(R.string.fail_rename), Toast.LENGTH_SHORT).show();
                  }
                } else {
                  Toast.makeText(activity, getString(R.string.same_name_file), Toast.LENGTH_SHORT).show();
                }
              } else {
                // The tree URI did not resolve to the file, so the plain-path rename is used with
                // the same duplicate check.
                File oldFile = new File(selectedRecord.getFilePath());
                File newFile =
                    new File(selectedRecord.getFilePath().replace(selectedRecord.getTitle(), "") + renameInput.getText().toString().trim() + extension);
                boolean sameTitle;
                boolean titleExists = false;
                for (Record existing : records) {
                  String nameInAdapter = existing.getTitle();
                  sameTitle = (renameInput.getText().toString().trim() + extension).equals(nameInAdapter);
                  titleExists = titleExists || sameTitle;
                }
                if (!titleExists) {
                  if (renameFile(oldFile, newFile)) {
                    renameMediaStore(renameInput.getText().toString().trim(), extension, selectedRecord);
                    database.updateTitle(renameInput.getText().toString().trim() + extension, selectedRecord.getId());
                    database.updateFilePath(newFile.getPath(), selectedRecord.getId());
                    getContext().sendBroadcast(new Intent("UpdateList1"));
                  } else {
                    Toast.makeText(activity, getString(R.string.fail_rename), Toast.LENGTH_SHORT).show();
                  }
                } else {
                  Toast.makeText(activity, getString(R.string.same_name_file), Toast.LENGTH_SHORT).show();
                }
              }
            } else {
              // An empty tree URI means the file is reached by its plain path only.
              File oldFile = new File(selectedRecord.getFilePath());
              File newFile =
                  new File(selectedRecord.getFilePath().replace(selectedRecord.getTitle(), "") + renameInput.getText().toString().trim() + extension);
              boolean sameTitle;
              boolean titleExists = false;
              for (Record existing : records) {
                String nameInAdapter = existing.getTitle();
                sameTitle = (renameInput.getText().toString().trim() + extension).equals(nameInAdapter);
                titleExists = titleExists || sameTitle;
              }
              if (!titleExists) {
                if (renameFile(oldFile, newFile)) {
                  renameMediaStore(renameInput.getText().toString().trim(), extension, selectedRecord);
                  database.updateTitle(renameInput.getText().toString().trim() + extension, selectedRecord.getId());
                  database.updateFilePath(newFile.getPath(), selectedRecord.getId());
                  getContext().sendBroadcast(new Intent("UpdateList1"));
                } else {
                  Toast.makeText(activity, getString(R.string.fail_rename), Toast.LENGTH_SHORT).show();
                }
              } else {
                Toast.makeText(activity, getString(R.string.same_name_file), Toast.LENGTH_SHORT).show();
              }
            }
          } else {
            // Records without a tree URI go the same plain-path way.
            File oldFile = new File(selectedRecord.getFilePath());
            File newFile =
                new File(selectedRecord.getFilePath().replace(selectedRecord.getTitle(), "") + renameInput.getText().toString().trim() + extension);
            boolean sameTitle;
            boolean titleExists = false;
            for (Record existing : records) {
              String nameInAdapter = existing.getTitle();
              sameTitle = (renameInput.getText().toString().trim() + extension).equals(nameInAdapter);
              titleExists = titleExists || sameTitle;
            }
            if (!titleExists) {
              if (renameFile(oldFile, newFile)) {
                renameMediaStore(renameInput.getText().toString().trim(), extension, selectedRecord);
                database.updateTitle(renameInput.getText().toString().trim() + extension, selectedRecord.getId());
                database.updateFilePath(newFile.getPath(), selectedRecord.getId());
                getContext().sendBroadcast(new Intent("UpdateList1"));
              } else {
                Toast.makeText(activity, getString(R.string.fail_rename), Toast.LENGTH_SHORT).show();
              }
            } else {
              Toast.makeText(activity, getString(R.string.same_name_file), Toast.LENGTH_SHORT).show();
            }
          }
          // Reached after every rename attempt, whether it succeeded, failed or found a duplicate.
          dialog.dismiss();
        }
      }
    });
    renameView.findViewById(R.id.btnNo).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dialog.dismiss();
      }
    });
  }

  private boolean renameFile(File from, File to) {
    // The parent folder and the source file must both exist. The && order means renameTo is tried
    // only then, and false leads to the failure toast.
    return from.getParentFile().exists() && from.exists() && from.renameTo(to);
  }

  /**
   * The first tick runs after 100 ms and then every 1000 ms. Each tick shows the current estimate
   * before adding 1000, so the label reads 00:00, then one second, and so on, independent of the
   * player's real position.
   */
  private void startProgressUpdates() {
    progressHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        seekBar.setProgress(playbackPosition);
        timeRunText.setText(MediaUtils.formatDuration(playbackPosition));
        progressHandler.postDelayed(this, 1000);
        playbackPosition += 1000;
      }
    }, 100);
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    progressHandler.removeCallbacksAndMessages(null);
    playButton.setImageResource(R.drawable.ic_audio_pause);
    timeRunText.setText(DEFAULT_TIME_TEXT);
    seekBar.setProgress(DEFAULT_PROGRESS);
    playbackPosition = DEFAULT_PROGRESS;
    mediaPlayer.stop();
    mediaPlayer.reset();
    adapter.notifyItemChanged(currentIndex);
    playbackState = STATE_STOPPED;
  }

  /**
   * Each selected record is deleted from the database and from storage the same way confirmDelete
   * does it, and selectedCount is decremented per record. Example: three selected records take it
   * from 3 to 0 before the title refresh.
   */
  private void deleteSelected() {
    if (selectedRecords.size() != 0) {
      // The path stored by startPlayback identifies the playing file, so the player is reset only
      // if one of the deleted files is the one playing.
      String currentSong = AppPreferences.getInstance().get("PATH_SONG_PLAYING", String.class, null);
      boolean matchPlayingRecord = false;
      for (Record record : selectedRecords) {
        if (currentSong != null) {
          if (currentSong.equals(record.getFilePath())) {
            matchPlayingRecord = true;
          }
        }
        database.deleteRecord(record.getId());
        if ((record.getUriFile() != null)) {
          if (!record.getUriFile().equals("")) {
            DocumentFile file =
                DocumentFile.fromTreeUri(getContext(), Uri.parse(record.getUriFile())).findFile(new File(record.getFilePath()).getName());
            if (file != null) {
              file.delete();
              MediaUtils.notifyMediaScanner(getContext(), record.getFilePath());
            } else {
              new File(record.getFilePath()).delete();
              MediaUtils.notifyMediaScanner(getContext(), record.getFilePath());
            }
          } else {
            new File(record.getFilePath()).delete();
            MediaUtils.notifyMediaScanner(getContext(), record.getFilePath());
          }
        } else {
          new File(record.getFilePath()).delete();
          MediaUtils.notifyMediaScanner(getContext(), record.getFilePath());
        }
        selectedCount--;
      }
      if (matchPlayingRecord) {
        resetPlayer();
      }
      reloadRecords();
      updateSelectionTitle();
      getContext().sendBroadcast(new Intent("UpdateList1"));
      adapter.notifyDataSetChanged();
    }
  }

  /**
   * Stops the player and returns the controls to zero with STOPPED state, leaving the player
   * object for startPlayback to release and replace.
   */
  private void resetPlayer() {
    if (mediaPlayer != null) {
      mediaPlayer.stop();
      adapter.notifyDataSetChanged();
      playbackPosition = 0;
      timeSumText.setText(DEFAULT_TIME_TEXT);
      seekBar.setProgress(0);
      playButton.setImageResource(R.drawable.ic_audio_pause);
      timeRunText.setText(DEFAULT_TIME_TEXT);
      progressHandler.removeCallbacksAndMessages(null);
      playbackState = STATE_STOPPED;
    }
  }

  /**
   * Filters records by the query on submit and on every text change. When nothing matches,
   * filteredRecords is empty, so lookups fall back to records; playback is therefore stopped and
   * the three player buttons are made unclickable until a match exists.
   */
  private void setupSearch() {
    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextSubmit(String query) {
        searchQuery = query;
        filteredRecords = MediaUtils.filterRecords(records, searchQuery);
        adapter.setRecords(filteredRecords);
        return true;
      }

      @Override
      public boolean onQueryTextChange(String newText) {
        searchQuery = newText;
        filteredRecords = MediaUtils.filterRecords(records, searchQuery.trim());
        adapter.setRecords(filteredRecords);
        if (filteredRecords.size() == 0) {
          pausePlayback();
        }
        if (filteredRecords.size() == 0) {
          playButton.setClickable(false);
          nextButton.setClickable(false);
          previousButton.setClickable(false);
        } else {
          playButton.setClickable(true);
          nextButton.setClickable(true);
          previousButton.setClickable(true);
        }
        return true;
      }
    });
  }

  @Override
  public int getMenuId() {
    return R.menu.list_favorite_menu;
  }

  @Override
  public void onItemClicked(int position, boolean isClickAll) {
    if (!isClickAll) {
      currentIndex = position;
      releasePlayer();
      startPlayback();
      adapter.notifyDataSetChanged();
    }
  }

  private void playNext() {
    // The bound is currentRecords' size, so at the last row the index stays put and the same
    // record restarts. Example: 5 records with currentIndex 4 keep 4, and row 3 is refreshed.
    if ((currentIndex < currentRecords.size() - 1)) {
      currentIndex++;
    }
    adapter.notifyItemChanged(currentIndex - 1);
    playButton.setImageResource(R.drawable.ic_audio_play);
    releasePlayer();
    startPlayback();
  }

  private void playPrevious() {
    // The index was already moved in onClick, so this only restarts playback at it.
    playButton.setImageResource(R.drawable.ic_audio_play);
    releasePlayer();
    startPlayback();
  }

  private void releasePlayer() {
    // Only a live player is stopped and released. The field keeps the released object until
    // startPlayback replaces it.
    if (playbackState == STATE_PLAYING || playbackState == STATE_PAUSED) {
      playbackPosition = 0;
      seekBar.setProgress(0);
      progressHandler.removeCallbacksAndMessages(null);
      if (mediaPlayer != null) {
        mediaPlayer.stop();
        mediaPlayer.release();
        adapter.enablePlayback();
      }
      playbackState = STATE_STOPPED;
    }
  }

  private void togglePlayPause() {
    // INITIAL and STOPPED are not handled here; startPlayback handles them. Resuming keeps
    // playbackPosition, so the ticker continues from where it paused.
    if (playbackState == STATE_PLAYING) {
      mediaPlayer.pause();
      progressHandler.removeCallbacksAndMessages(null);
      playButton.setImageResource(R.drawable.ic_audio_pause);
      adapter.notifyItemChanged(currentIndex);
      playbackState = STATE_PAUSED;
    } else if (playbackState == STATE_PAUSED) {
      mediaPlayer.start();
      playButton.setImageResource(R.drawable.ic_audio_play);
      adapter.notifyItemChanged(currentIndex);
      playbackState = STATE_PLAYING;
      startProgressUpdates();
    }
  }

  private void startPlayback() {
    // Does nothing for a live player. The state is set to PLAYING before the player exists, so
    // each failure path must set STOPPED again.
    if (playbackState == STATE_INITIAL || playbackState == STATE_STOPPED) {
      // While the "First" preference holds no text, an interstitial ad loads and the marker is
      // written, so this happens on the first start only.
      if (AppPreferences.getInstance().get("First", String.class).equals("")) {
        setupAds();
        AppPreferences.getInstance().put("First", "First");
      }
      playButton.setImageResource(R.drawable.ic_audio_play);
      playbackState = STATE_PLAYING;
      // The player of the last playback is released before a new one takes its place.
      if (mediaPlayer != null) {
        mediaPlayer.release();
      }
      if (filteredRecords != null && filteredRecords.size() != 0) {
        // Keeps the index inside the filtered results. Example: index 6 with 3 matches becomes 2.
        if (currentIndex > (filteredRecords.size() - 1)) {
          currentIndex = filteredRecords.size() - 1;
        }
        mediaPlayer = MediaPlayer.create(getContext(), Uri.parse(filteredRecords.get(currentIndex).getFilePath()));
        // A file that cannot be opened gives no player: its message shows and playback stays stopped.
        if (mediaPlayer == null) {
          playButton.setImageResource(R.drawable.ic_audio_pause);
          Toast.makeText(activity, getResources().getString(R.string.error_xiaomi), Toast.LENGTH_SHORT).show();
          playbackState = STATE_STOPPED;
          return;
        }
        mediaPlayer.start();
        timeSumText.setText(MediaUtils.formatDuration(filteredRecords.get(currentIndex).getDuration()));
        seekBar.setMax((int) filteredRecords.get(currentIndex).getDuration());
        mediaPlayer.setOnCompletionListener(this);
        startProgressUpdates();
        adapter.enablePlayback();
        adapter.notifyItemChanged(currentIndex);
        playingRecordId = filteredRecords.get(currentIndex).getId();
        AppPreferences.getInstance().put("PATH_SONG_PLAYING", filteredRecords.get(currentIndex).getFilePath());
      } else {
        // Steps back only one row, which covers an index left one past the end, for example after
        // the last row was deleted.
        if (currentIndex > (currentRecords.size() - 1)) {
          currentIndex--;
        }
        try {
          // A null result from MediaPlayer.create makes start() throw, and the catch below handles
          // that like any other failure.
          mediaPlayer = MediaPlayer.create(getContext(), Uri.parse(currentRecords.get(currentIndex).getFilePath()));
          mediaPlayer.start();
          // records and currentRecords hold the same items in the same order after a reload, so
          // the same index works in either list.
          timeSumText.setText(MediaUtils.formatDuration(records.get(currentIndex).getDuration()));
          seekBar.setMax((int) currentRecords.get(currentIndex).getDuration());
          mediaPlayer.setOnCompletionListener(this);
          startProgressUpdates();
          adapter.enablePlayback();
          adapter.notifyItemChanged(currentIndex);
          playingRecordId = records.get(currentIndex).getId();
          AppPreferences.getInstance().put("PATH_SONG_PLAYING", currentRecords.get(currentIndex).getFilePath());
        } catch (Exception e) {
          playButton.setImageResource(R.drawable.ic_audio_pause);
          Toast.makeText(activity, getResources().getString(R.string.error_xiaomi), Toast.LENGTH_SHORT).show();
          playbackState = STATE_STOPPED;
          // Playback moves on only while a next record exists; the last one stays stopped.
          if (currentIndex < currentRecords.size() - 1) {
            // playNext calls startPlayback again, so consecutive unreadable files are skipped one
            // after another.
            playNext();
          }
        }
      }
    }
  }

  private void setupAds() {
    // The ad unit id comes from a string resource, and the loader shows the ad once it has loaded.
    new InterstitialAdLoader(getContext()).setAdUnitId(getString(R.string.admob_full_id)).setAutoShow(true).load();
  }

  @Override
  public void onItemMenuClicked(int position) {
    // The position must be stored before the sheet opens, because getSelectedRecord reads it for
    // every sheet action.
    clickedPosition = position;
    showBottomSheet();
  }

  /**
   * Builds a new sheet each time. Its name and favorite row reflect the selected record, and every
   * action button is routed to onClick.
   */
  private void showBottomSheet() {
    View bottomSheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_detail, null);
    bottomSheet = new BottomSheetDialog(getContext());
    bottomSheet.setContentView(bottomSheetView);
    bottomSheet.show();
    TextView bottomSheetName = bottomSheetView.findViewById(R.id.btnNewReocord);
    ImageView ivAddFavorite, ivUpdate;
    TextView tvAddFavorite;
    ivUpdate = bottomSheetView.findViewById(R.id.iv_update);
    tvAddFavorite = bottomSheetView.findViewById(R.id.tv_add_favorite);
    ivAddFavorite = bottomSheetView.findViewById(R.id.iv_add_favorite);
    bottomSheetName.setText(getSelectedRecord().getTitle());
    addFavoriteButton = bottomSheetView.findViewById(R.id.btnAddFavorite);
    // The label and icon offer removal for a favorite and adding for any other record.
    if (getSelectedRecord().getAddFavorite() == 1) {
      tvAddFavorite.setText(getResources().getString(R.string.remove_to_favorite));
      ivAddFavorite.setImageResource(R.drawable.ic_remove_favorite);
    } else {
      tvAddFavorite.setText(getResources().getString(R.string.add_to_favorite));
      ivAddFavorite.setImageResource(R.drawable.ic_add_favorite);
    }
    addFavoriteButton.setOnClickListener(this);
    bottomSheetView.findViewById(R.id.btnDelete).setOnClickListener(this);
    bottomSheetView.findViewById(R.id.btnDetail).setOnClickListener(this);
    bottomSheetView.findViewById(R.id.btnOpenFileWith).setOnClickListener(this);
    bottomSheetView.findViewById(R.id.btnRename).setOnClickListener(this);
    bottomSheetView.findViewById(R.id.btnShare).setOnClickListener(this);
    bottomSheetView.findViewById(R.id.btnUpload).setOnClickListener(this);
    bottomSheetView.findViewById(R.id.btnEdit).setOnClickListener(this);
    int editorOpenCount = AppPreferences.getInstance().get("count_update", Integer.class, 0);
    // The update badge blinks for the first three editor opens and is hidden after that.
    if (editorOpenCount < 3) {
      Animation blinkAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.animation_fade_in_fade_out);
      ivUpdate.startAnimation(blinkAnimation);
    } else {
      ivUpdate.setVisibility(View.GONE);
    }
  }

  @Override
  public void onItemLongClicked(int position, boolean isClickAll) {
    if (!isClickAll) {
      startActionMode();
      if (filteredRecords != null && filteredRecords.size() > 0) {
        filteredRecords.get(position).setCheck(true);
        adapter.notifyDataSetChanged();
      } else {
        records.get(position).setCheck(true);
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Any playback is stopped and the controls reset before selection starts, so deleting selected
   * files does not meet a running player.
   */
  public void startActionMode() {
    if (searchView != null) {
      searchView.clearFocus();
    }
    if (mediaPlayer != null) {
      mediaPlayer.stop();
      adapter.notifyDataSetChanged();
      playbackPosition = 0;
      timeSumText.setText(DEFAULT_TIME_TEXT);
      seekBar.setProgress(0);
      playButton.setImageResource(R.drawable.ic_audio_pause);
      timeRunText.setText(DEFAULT_TIME_TEXT);
      progressHandler.removeCallbacksAndMessages(null);
      playbackState = STATE_STOPPED;
    }
    activity.startSupportActionMode(new ActionMode.Callback() {
      @Override
      public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // The mode is stored so clearSelection, toggleSelectAll and updateSelectionTitle can
        // change its title or finish it.
        selectionMode = true;
        adapter.notifyDataSetChanged();
        actionMode = mode;
        actionMode.setTitle("0");
        getActivity().getMenuInflater().inflate(R.menu.setting_menu, menu);
        return true;
      }

      @Override
      public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // False tells the framework the menu was not changed.
        return false;
      }

      @Override
      public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Select-all and delete are the only handled items, and every click is reported as
        // consumed.
        switch (item.getItemId()) {
          case R.id.itemClickAll:
            toggleSelectAll();
            break;
          case R.id.itemDelete:
            confirmBatchDelete(mode);
            break;
        }
        return true;
      }

      @Override
      public void onDestroyActionMode(ActionMode mode) {
        // Resets every selection field and unchecks all rows in records, however the mode was
        // ended.
        selectionMode = false;
        allSelected = false;
        selectedCount = 0;
        if (selectedRecords != null) {
          selectedRecords.clear();
        }
        for (Record x : records) {
          x.setCheck(false);
        }
        adapter.notifyDataSetChanged();
        mode.finish();
      }
    });
  }

  @Override
  public void onResume() {
    super.onResume();
    // In Search mode the saved query is put back and submitted, then the filter is applied again
    // so the adapter shows the same matches as before.
    if (getArguments().getString("Check").equals("Search")) {
      if (searchQuery != null) {
        searchView.setQuery(searchQuery, true);
        filteredRecords = MediaUtils.filterRecords(records, searchQuery);
        adapter.setRecords(filteredRecords);
      }
    }
  }

  @Override
  public void onPause() {
    // Dismissing the sheet here keeps it from staying open while the fragment is not in the
    // foreground.
    if (bottomSheet != null) {
      bottomSheet.dismiss();
    }
    super.onPause();
  }

  /**
   * The first call checks every visible record (the filtered matches if there are any, otherwise
   * all records) and sets the title to their count. Example: 4 matches give the title "4". The
   * next call unchecks them, clears the selection and ends the action mode.
   */
  private void toggleSelectAll() {
    if (!allSelected) {
      if (filteredRecords != null && filteredRecords.size() > 0) {
        selectedCount = filteredRecords.size();
        allSelected = true;
        for (Record r : filteredRecords) {
          r.setCheck(true);
        }
        adapter.notifyDataSetChanged();
        actionMode.setTitle(selectedCount + "");
        selectedRecords.clear();
        selectedRecords.addAll(filteredRecords);
      } else {
        selectedCount = records.size();
        allSelected = true;
        for (Record r : records) {
          r.setCheck(true);
        }
        adapter.notifyDataSetChanged();
        actionMode.setTitle(selectedCount + "");
        selectedRecords.clear();
        selectedRecords.addAll(records);
      }
    } else {
      allSelected = false;
      if (filteredRecords != null && filteredRecords.size() > 0) {
        for (Record r : filteredRecords) {
          r.setCheck(false);
        }
        selectedRecords.clear();
        selectedCount = 0;
        actionMode.setTitle(selectedCount + " ");
        actionMode.finish();
      } else {
        for (Record r : records) {
          r.setCheck(false);
        }
        selectedRecords.clear();
        selectedCount = 0;
        actionMode.setTitle(selectedCount + " ");
        actionMode.finish();
      }
    }
  }

  private void confirmBatchDelete(ActionMode mode) {
    // The dialog appears only when at least one record is selected, since DEFAULT_PROGRESS is
    // zero.
    if (selectedRecords.size() != DEFAULT_PROGRESS) {
      AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppCompatAlertDialogStyle);
      builder.setTitle(getResources().getString(R.string.delete_this_record));
      builder.setPositiveButton(getResources().getString(R.string.yes), (dialogInterface, i) -> {
        // Runs the deletion before leaving the selection mode, so deleteSelected still sees the
        // selected records.
        deleteSelected();
        selectionMode = false;
        allSelected = false;
        adapter.notifyDataSetChanged();
        mode.finish();
      });
      builder.setNegativeButton(getResources().getString(R.string.no), (dialogInterface, i) -> dialogInterface.dismiss());
      builder.create().show();
    }
  }

  /**
   * The view must be the row's CheckBox, and position indexes the filtered list when it is
   * non-empty. The contains checks keep counts exact. Example: reporting the same row as checked
   * twice adds it once and raises selectedCount once.
   */
  public void onCheckChanged(View view, int position) {
    boolean status = ((CheckBox) view).isChecked();
    if (status) {
      if (filteredRecords != null && filteredRecords.size() > 0) {
        if (!selectedRecords.contains(filteredRecords.get(position))) {
          selectedRecords.add(filteredRecords.get(position));
          selectedCount++;
          updateSelectionTitle();
        }
      } else {
        if (!selectedRecords.contains(records.get(position))) {
          selectedRecords.add(records.get(position));
          selectedCount++;
          updateSelectionTitle();
        }
      }
    } else {
      if (filteredRecords != null && filteredRecords.size() > 0) {
        if (selectedRecords.contains(filteredRecords.get(position))) {
          selectedRecords.remove(filteredRecords.get(position));
          selectedCount--;
          updateSelectionTitle();
        }
      } else {
        if (selectedRecords.contains(records.get(position))) {
          selectedRecords.remove(records.get(position));
          selectedCount--;
          updateSelectionTitle();
        }
      }
    }
  }

  /**
   * Needs an open action mode, because actionMode is used without a null check.
   */
  public void updateSelectionTitle() {
    if (selectedCount == 0) {
      actionMode.setTitle("0");
    } else {
      actionMode.setTitle(selectedCount + "");
    }
  }

  /**
   * The receiver registered in setupViews is removed here. The player is released, and its
   * progress updates removed, only if it is PLAYING or PAUSED.
   */
  @Override
  public void onDetach() {
    EventBus.getDefault().unregister(this);
    getContext().unregisterReceiver(receiver);
    if ((mediaPlayer != null && playbackState == STATE_PLAYING) || (mediaPlayer != null && playbackState == STATE_PAUSED)) {
      mediaPlayer.stop();
      mediaPlayer.release();
      progressHandler.removeCallbacksAndMessages(null);
    }
    if (searchView != null) {
      searchView.clearFocus();
    }
    super.onDetach();
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
    // Seeking applies only to a live player. The seek bar's maximum is the record's duration, so
    // its progress is in milliseconds.
    if (playbackState == STATE_PLAYING || playbackState == STATE_PAUSED) {
      mediaPlayer.seekTo(seekBar.getProgress());
      // Syncs the ticker's estimate to the real position after the seek. Example: dropping the
      // thumb at 30000 sets playbackPosition to about 30000, and later ticks add to that.
      playbackPosition = mediaPlayer.getCurrentPosition();
      this.seekBar.setProgress(mediaPlayer.getCurrentPosition());
    }
  }
}
