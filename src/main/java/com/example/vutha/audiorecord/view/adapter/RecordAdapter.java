/*
 * Binds a list of Record objects to a RecyclerView. It inserts a day header row wherever the local
 * day changes, and each row shows an index, title, duration and size. Binding reads state owned by
 * the RecordListFragment: selectionMode chooses between the checkbox and the menu button, and once
 * enablePlayback has been called, currentIndex and mediaPlayer decide which row shows the wave
 * bar. Taps, long taps and checkbox changes write the check flag straight into the shared Record
 * objects and report to fragment.onCheckChanged. Outside selection mode, taps and long taps go to
 * the RecordItemListener instead.
 */
package com.example.vutha.audiorecord.view.adapter;

import android.annotation.SuppressLint;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.vutha.audiorecord.model.Record;
import com.example.vutha.audiorecord.utils.MediaUtils;
import com.example.vutha.audiorecord.utils.RecordItemListener;
import com.example.vutha.audiorecord.utils.WaveBar;
import com.example.vutha.audiorecord.view.custom.RecordListFragment;
import com.recorder.music.soundrecorder.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class RecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  private RecordListFragment fragment;
  private RecordItemListener itemListener;
  private List<Record> records;
  private boolean selectAllEnabled = false;
  /**
   * Until enablePlayback sets this, binding leaves the visibility of the index and the wave bar as
   * the layout inflated them.
   */
  private boolean playbackEnabled = false;

  public RecordAdapter(RecordListFragment fragment, List<Record> records, RecordItemListener itemListener) {
    this.fragment = fragment;
    this.records = records;
    this.itemListener = itemListener;
  }

  /**
   * Both view types use the same holder, whose constructor sets listeners on the checkbox without
   * a null check, so each layout has to contain a checkbox; only type 0 rows later get dateText
   * written.
   */
  @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    RecordViewHolder viewHolder = null;
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());

    View view;

    switch (viewType) {
      case 0:
        view = inflater.inflate(R.layout.item_record_day, null);
        viewHolder = new RecordViewHolder(view);
        break;

      case 1:
        view = inflater.inflate(R.layout.item_record, null);
        viewHolder = new RecordViewHolder(view);
        break;
    }

    return viewHolder;
  }

  public void enablePlayback() {
    playbackEnabled = true;
  }

  @SuppressLint("SetTextI18n") @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    RecordViewHolder viewHolder = (RecordViewHolder) holder;

    Record record = records.get(position);

    // Gives weekday, month, two-digit day and year in the default locale; the result is shown only
    // on header rows.
    @SuppressLint("SimpleDateFormat") SimpleDateFormat format = new SimpleDateFormat("EE, MMM dd yyyy", Locale.getDefault());
    Date date = new Date(records.get(position).getDateTime());
    String currentTime = format.format(date);

    // The sum is computed before the concatenation, so position 0 shows "1", not "01".
    viewHolder.indexText.setText(holder.getAdapterPosition() + 1 + "");
    viewHolder.titleText.setText(record.getTitle());
    viewHolder.sizeText.setText(MediaUtils.formatDuration(records.get(position).getDuration()) + "    " + record.getSize());
    // setChecked runs the holder's checked-change listener whenever the box state actually
    // changes, and that listener writes the flag into a record and calls fragment.onCheckChanged.
    viewHolder.checkBox.setChecked(records.get(position).getCheck());

    // Only the row at fragment.currentIndex swaps its index for the wave bar, which animates while
    // the player is playing; with a null player, the bar keeps whatever playing state the recycled
    // view last had.
    if (playbackEnabled) {
      if (fragment.currentIndex == position) {
        viewHolder.waveBar.setVisibility(View.VISIBLE);
        viewHolder.indexText.setVisibility(View.INVISIBLE);
        if (fragment.mediaPlayer != null) {
          if (fragment.mediaPlayer.isPlaying()) {
            viewHolder.waveBar.setPlaying(true);
          } else {
            viewHolder.waveBar.setPlaying(false);
          }
        }
      } else {
        viewHolder.indexText.setVisibility(View.VISIBLE);
        viewHolder.waveBar.setVisibility(View.INVISIBLE);
      }
    }

    // In selection mode the checkbox takes the place of the overflow button, and the reverse holds
    // otherwise.
    if (fragment.selectionMode) {
      viewHolder.checkBox.setVisibility(View.VISIBLE);
      viewHolder.moreButton.setVisibility(View.INVISIBLE);
      if (fragment.allSelected) {
        viewHolder.checkBox.setChecked(records.get(position).getCheck());
      }
    } else {
      viewHolder.checkBox.setVisibility(View.INVISIBLE);
      viewHolder.moreButton.setVisibility(View.VISIBLE);
    }

    // Header rows get the formatted day; plain rows have nothing more to bind.
    switch (getItemViewType(position)) {
      case 0:
        viewHolder.dateText.setText(currentTime);
        break;

      case 1:
        break;
    }
  }

  // Type 0 shows a day header: the first item, or one whose day is earlier than the previous item's.
  @Override public int getItemViewType(int position) {
    // Example: with the previous item on day 18000 and this one on 17999, the difference is 1,
    // which is not below 1, so this is type 0 and gets a header. The same day gives 0 and a later
    // day gives a negative number, and both are type 1. Headers therefore mark every day change
    // only when the list runs newest first.
    int date = localDay(records.get(position).getDateTime());
    int dateBefore = position == 0 ? 0 : localDay(records.get(position - 1).getDateTime());
    return position == 0 ? 0 : dateBefore - date < 1 ? 1 : 0;
  }

  // The day in the phone's time zone, the one the header text is written in.
  private static int localDay(long dateTime) {
    // Adding the zone offset valid at that instant, daylight time included, before dividing by
    // 86,400,000 ms makes days break at local midnight. Example: at UTC+7 the offset is 25,200,000
    // ms, so an instant at 20:00 UTC lands on the next day number.
    return (int) ((dateTime + TimeZone.getDefault().getOffset(dateTime)) / DateUtils.DAY_IN_MILLIS);
  }

  @Override public int getItemCount() {
    return records.size();
  }

  public void toggleSelectAll() {
    selectAllEnabled = !selectAllEnabled;
  }

  /**
   * Copies the entries into a fresh list so later changes to the caller's list do not reach the
   * adapter. The Record objects themselves stay shared, so check flags set here are seen by the
   * caller. The whole list is then redrawn.
   */
  public void setRecords(List<Record> records) {
    this.records = new ArrayList<>();
    this.records.addAll(records);
    notifyDataSetChanged();
  }

  public class RecordViewHolder extends RecyclerView.ViewHolder {

    private TextView dateText;
    private TextView indexText;
    private TextView titleText;
    private TextView sizeText;
    private ImageView moreButton;
    private CheckBox checkBox;
    private WaveBar waveBar;

    public RecordViewHolder(View view) {
      super(view);

      dateText = view.findViewById(R.id.tvDateTimeInput);
      indexText = view.findViewById(R.id.tvIndex);
      titleText = view.findViewById(R.id.tvTitle);
      sizeText = view.findViewById(R.id.tvTimeSize);
      moreButton = view.findViewById(R.id.imgMorevert);
      checkBox = view.findViewById(R.id.checkBox);
      waveBar = view.findViewById(R.id.wave_bar);

      // Keeps the record's check flag equal to the box, then reports the change; this also fires
      // when binding or a row tap calls setChecked.
      checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          if (isChecked) {
            records.get(getAdapterPosition()).setCheck(true);
          } else {
            records.get(getAdapterPosition()).setCheck(false);
          }
          fragment.onCheckChanged(checkBox, getAdapterPosition());
        }
      });

      // The menu callback uses the layout position, while the other handlers use the adapter
      // position.
      moreButton.setOnClickListener(v -> {
        itemListener.onItemMenuClicked(getLayoutPosition());
      });

      // In selection mode a tap flips the record's flag and mirrors it into the box, which also
      // fires the checkbox listener above; any tap clears fragment.allSelected.
      view.setOnClickListener(v -> {
        Log.e("xxx", records.size() + "s izzzzzz");

        if (fragment.selectionMode) {
          Record record = records.get(getAdapterPosition());
          fragment.allSelected = false;
          if (record.getCheck()) {
            record.setCheck(false);
            checkBox.setChecked(record.getCheck());
          } else {
            record.setCheck(true);
            checkBox.setChecked(record.getCheck());
          }
          fragment.onCheckChanged(checkBox, getAdapterPosition());
        } else {
          itemListener.onItemClicked(getAdapterPosition(), false);
        }
        fragment.allSelected = false;
      });

      // Does the same toggling as a tap in selection mode; returning true consumes the long press,
      // so no click follows it.
      view.setOnLongClickListener(v -> {

        if (fragment.selectionMode) {
          Record record = records.get(getAdapterPosition());
          fragment.allSelected = false;
          if (record.getCheck()) {
            record.setCheck(false);
            checkBox.setChecked(record.getCheck());
          } else {
            record.setCheck(true);
            checkBox.setChecked(record.getCheck());
          }
          fragment.onCheckChanged(checkBox, getAdapterPosition());
        } else {
          itemListener.onItemLongClicked(getAdapterPosition(), false);
        }
        return true;
      });
    }
  }
}
