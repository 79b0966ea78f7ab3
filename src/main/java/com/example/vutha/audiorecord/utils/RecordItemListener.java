package com.example.vutha.audiorecord.utils;

/**
 * RecordAdapter's callbacks for a row: its menu button, a tap and a long press.
 */
public interface RecordItemListener {
    void onItemMenuClicked(int position);

    void onItemClicked(int position, boolean isClickAll);

    void onItemLongClicked(int position, boolean isClickAll);
}
