/*
 * Feeds three tabs to a ViewPager: position 0 lists all records, 1 is the recording screen and 2
 * lists favorites. The three fragments are built once in the constructor, and getItem hands back
 * those same instances. Both lists are RecordListFragment instances, told apart only by the
 * "Check" argument, "List" or "Favorite".
 */
package com.example.vutha.audiorecord.view.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.example.vutha.audiorecord.view.custom.BaseFragment;
import com.example.vutha.audiorecord.view.custom.RecordFragment;
import com.example.vutha.audiorecord.view.custom.RecordListFragment;

public class RecordPagerAdapter extends FragmentStatePagerAdapter {

  private static final String TITLE_ALL = " ALL";
  private static final String TITLE_RECORD = " RECORD";
  private static final String TITLE_FAVORITE = " FAVARITE";
  private static final int TAB_RECORD = 1;
  private static final int TAB_FAVORITE = 2;
  private static final int TAB_ALL = 0;

  private RecordListFragment listFragment;
  private RecordFragment recordFragment;
  private RecordListFragment favoriteFragment;

  /**
   * The order must follow the TAB_ constants, since getPageTitle indexes this array by position
   * and getCount is its length, three.
   */
  private String[] titles = { TITLE_ALL, TITLE_RECORD, TITLE_FAVORITE };

  public RecordPagerAdapter(FragmentManager fm) {
    super(fm);
    listFragment = new RecordListFragment();
    Bundle bundle = new Bundle();
    bundle.putString("Check", "List");
    listFragment.setArguments(bundle);
    recordFragment = new RecordFragment();
    favoriteFragment = new RecordListFragment();
    Bundle favoriteBundle = new Bundle();
    favoriteBundle.putString("Check", "Favorite");
    favoriteFragment.setArguments(favoriteBundle);
  }

  /**
   * Any position outside 0 to 2 returns null, but getCount keeps the pager within that range.
   */
  @Override public Fragment getItem(int position) {
    BaseFragment baseFragment = null;
    switch (position) {
      case TAB_ALL:
        baseFragment = listFragment;
        break;

      case TAB_RECORD:
        baseFragment = recordFragment;
        break;

      case TAB_FAVORITE:
        baseFragment = favoriteFragment;
        break;
    }

    return baseFragment;
  }

  @Override public CharSequence getPageTitle(int position) {
    return titles[position];
  }

  @Override public int getCount() {
    return titles.length;
  }
}
