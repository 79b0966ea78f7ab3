/*
 * Drives a four-digit PIN pad for the app lock. The "Check" argument picks the flow: "Main" checks
 * the stored PIN to unlock, "Setting" creates a PIN when none is stored or checks it to turn the
 * lock off, and "ChangePass" checks the current PIN and then runs creation. Creation takes four
 * digits in MODE_FIRST and moves to MODE_CONFIRM. On a match it saves the PIN under "PASSWORD" in
 * AppPreferences, pops the back stack and broadcasts "PASSWORD" with ON set to 1. firstInput,
 * secondInput and dotCount are shared by the digit, delete and delayed steps, and onDestroyView
 * drops any step still pending.
 */
package com.example.vutha.audiorecord.view.custom;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.vutha.audiorecord.utils.AppPreferences;
import com.example.vutha.audiorecord.view.activity.MainActivity;
import com.recorder.music.soundrecorder.R;

public class SettingsSubFragment extends BaseFragment implements View.OnClickListener {

  /**
   * mode starts at 0, which neither onDigit nor onDelete handles, so the pad ignores keys until
   * setupViews picks one of these modes.
   */
  private static final int MODE_FIRST = 1;
  private static final int MODE_CONFIRM = 2;
  private static final int MODE_VERIFY = 3;
  private static final int PASSWORD_LENGTH = 4;

  private ImageView dot1, dot2, dot3, dot4, key1, key2, key3, key4, key5, key6, key7, key8, key9, key0;
  private TextView deleteKey, hintText;
  private Toolbar toolbar;
  private String savedPassword;
  private String firstInput = "";
  private String secondInput = "";
  private int mode = 0;
  private String checkType = "";
  /**
   * Number of filled dots, equal to the length of the buffer being typed. fillDot takes it after
   * the increment and clearDot after the decrement: with three digits typed, a delete drops it to
   * 2 and clearDot(2) empties the third dot.
   */
  private int dotCount = 0;
  private RecordFragment.SettingsChangeListener listener;
  private MainActivity mainActivity;
  private LockListener lockListener;
  private Handler handler;

  public SettingsSubFragment() {
  }

  /**
   * Set to pending on each digit typed in the Main flow, and cleared after a correct PIN there.
   */
  public interface LockListener {
    boolean setPasswordPending(boolean pending);
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_app_lock, container, false);
  }

  /**
   * The host must be a MainActivity that implements both listener interfaces, or these casts
   * throw.
   */
  @Override public void onAttach(Context context) {
    super.onAttach(context);
    listener = (RecordFragment.SettingsChangeListener) context;
    mainActivity = (MainActivity) context;
    lockListener = (LockListener) context;
  }

  @Override public int getMenuId() {
    return R.menu.record_menu;
  }

  @Override public void onDestroyView() {
    // What the key pad posted touches this view, so it goes with it.
    handler.removeCallbacksAndMessages(null);
    super.onDestroyView();
  }

  @Override public void setupViews() {
    // Created before anything can post to it; onDestroyView depends on this having run.
    handler = new Handler();

    toolbar = findView(R.id.toolbar);
    toolbar.setTitle(getResources().getString(R.string.setup_password));
    toolbar.setNavigationIcon(R.drawable.ic_back);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        getFragmentManager().popBackStack();
      }
    });

    dot1 = findView(R.id.img1);
    dot2 = findView(R.id.img2);
    dot3 = findView(R.id.img3);
    dot4 = findView(R.id.img4);

    key1 = findView(R.id.imgN1);
    key2 = findView(R.id.imgN2);
    key3 = findView(R.id.imgN3);
    key4 = findView(R.id.imgN4);
    key5 = findView(R.id.imgN5);
    key6 = findView(R.id.imgN6);
    key7 = findView(R.id.imgN7);
    key8 = findView(R.id.imgN8);
    key9 = findView(R.id.imgN9);
    key0 = findView(R.id.imgN0);

    deleteKey = this.findView(R.id.imgDel);
    hintText = this.findView(R.id.tvPutPassword);

    key1.setOnClickListener(this);
    key2.setOnClickListener(this);
    key3.setOnClickListener(this);
    key4.setOnClickListener(this);
    key5.setOnClickListener(this);
    key6.setOnClickListener(this);
    key7.setOnClickListener(this);
    key8.setOnClickListener(this);
    key9.setOnClickListener(this);
    key0.setOnClickListener(this);
    deleteKey.setOnClickListener(this);

    // Without arguments, mode stays 0 and no key has any effect.
    if (getArguments() != null) {
      checkType = getArguments().getString("Check");
      // Read once here to pick the Setting flow; the later check reads preferences again.
      savedPassword = AppPreferences.getInstance().get("PASSWORD", String.class);

      switch (checkType) {
        case "Main":
          toolbar.setVisibility(View.INVISIBLE);
          hintText.setText(getResources().getString(R.string.input_password));
          mode = MODE_VERIFY;
          break;

        case "Setting":
          toolbar.setVisibility(View.VISIBLE);
          // When the stored value equals the empty string, creation starts; otherwise the current
          // PIN must be entered to turn the lock off.
          if (savedPassword.equals("")) {
            hintText.setText(getResources().getString(R.string.input_password));
            mode = MODE_FIRST;
          } else {
            mode = MODE_VERIFY;
            toolbar.setTitle(getResources().getString(R.string.title_off_applock));
            hintText.setText(getResources().getString(R.string.input_current_pass));
          }
          break;

        // Starts by checking the current PIN; a match switches to creation.
        case "ChangePass":
          toolbar.setVisibility(View.VISIBLE);
          mode = MODE_VERIFY;
          hintText.setText(getResources().getString(R.string.input_current_pass));
          toolbar.setTitle(getResources().getString(R.string.change_password));
          break;
      }
    }
  }

  /**
   * Example: removeCharAt("1234", 3) gives "123". index must lie within the string or substring
   * throws; callers pass length - 1 only after checking that the length is above 0.
   */
  public static String removeCharAt(String text, int index) {
    return text.substring(0, index) + text.substring(index + 1);
  }

  /**
   * 1-based: called with the count after it was increased; any other index changes nothing.
   */
  private void fillDot(int index) {
    switch (index) {
      case 1:
        dot1.setImageResource(R.drawable.circle_image_selected);
        break;

      case 2:
        dot2.setImageResource(R.drawable.circle_image_selected);
        break;

      case 3:
        dot3.setImageResource(R.drawable.circle_image_selected);
        break;

      case 4:
        dot4.setImageResource(R.drawable.circle_image_selected);
        break;
    }
  }

  /**
   * 0-based: called with the count after it was decreased, so 0 empties the first dot.
   */
  private void clearDot(int index) {
    switch (index) {
      case 0:
        dot1.setImageResource(R.drawable.circle_image);
        break;

      case 1:
        dot2.setImageResource(R.drawable.circle_image);
        break;

      case 2:
        dot3.setImageResource(R.drawable.circle_image);
        break;

      case 3:
        dot4.setImageResource(R.drawable.circle_image);
        break;
    }
  }

  private void clearAllDots() {
    dot1.setImageResource(R.drawable.circle_image);
    dot2.setImageResource(R.drawable.circle_image);
    dot3.setImageResource(R.drawable.circle_image);
    dot4.setImageResource(R.drawable.circle_image);
  }

  private void onDigit(final String digit) {
    if (mode == MODE_FIRST) {
      // Taps past the fourth digit are ignored.
      if (firstInput.length() < PASSWORD_LENGTH) {
        this.firstInput += digit;
        dotCount++;
        fillDot(dotCount);

        // The 150 ms delay lets the fourth dot show before the pad clears. The check reads the
        // length when the delay ends, not when it is posted, so the posts after the first three
        // digits do nothing unless the fourth digit has arrived in the meantime.
        handler.postDelayed(new Runnable() {
          @Override public void run() {
            if (firstInput.length() == PASSWORD_LENGTH) {
              mode = MODE_CONFIRM;
              dotCount = 0;
              clearAllDots();
              hintText.setText(getResources().getString(R.string.input_pass_again));
            }
          }
        }, 150);
      }
    } else if (mode == MODE_CONFIRM) {
      if (secondInput.length() < PASSWORD_LENGTH) {
        secondInput += digit;
        dotCount++;
        fillDot(dotCount);
        // The confirmation is judged as soon as the fourth digit arrives, without a delay.
        if (secondInput.length() == PASSWORD_LENGTH) {
          if (firstInput.equals(secondInput)) {
            Toast.makeText(getContext(), getResources().getString(R.string.create_pass_succes), Toast.LENGTH_SHORT)
              .show();
            // On a match the PIN is stored, the screen closes, and receivers of "PASSWORD" get ON
            // = 1.
            AppPreferences.getInstance().put("PASSWORD", firstInput);
            getFragmentManager().popBackStack();
            getContext().sendBroadcast(new Intent("PASSWORD").putExtra("ON", 1));
          } else {
            // On a mismatch both entries are discarded after 500 ms and creation starts over;
            // meanwhile secondInput is full, so further digits are ignored.
            handler.postDelayed(new Runnable() {
              @Override public void run() {
                Toast.makeText(getContext(), getResources().getString(R.string.not_same_pass), Toast.LENGTH_SHORT)
                  .show();
                mode = MODE_FIRST;
                hintText.setText(getResources().getString(R.string.input_password));
                firstInput = "";
                secondInput = "";
                dotCount = 0;
                clearAllDots();
              }
            }, 500);
          }
        }
      }
    } else if (mode == MODE_VERIFY) {
      // Each digit in the Main flow reports a pending entry to the host.
      if (checkType.equals("Main")) {
        lockListener.setPasswordPending(true);
      }
      if (firstInput.length() < PASSWORD_LENGTH) {
        this.firstInput += digit;
        dotCount++;
        fillDot(dotCount);
        if (firstInput.length() == PASSWORD_LENGTH) {
          // Compares with the value read from preferences now, not with savedPassword.
          if (firstInput.equals(AppPreferences.getInstance().get("PASSWORD", String.class))) {
            if (checkType.equals("Main")) {
              // Main: after 500 ms the host leaves the pending state, the drawer is enabled,
              // update_after_input_pass is broadcast, the screen closes and both lock counters on
              // MainActivity return to 0.
              handler.postDelayed(new Runnable() {
                @Override public void run() {
                  lockListener.setPasswordPending(false);
                  listener.setDrawerEnabled(true);
                  getContext().sendBroadcast(new Intent("update_after_input_pass"));
                  getFragmentManager().popBackStack();
                  MainActivity.lockScreenState = 0;
                  mainActivity.lockScreenCounter = 0;
                }
              }, 500);
            } else if (checkType.equals("Setting")) {
              // Setting: removing the stored PIN turns the lock off at once, and receivers of
              // "PASSWORD" get ON = 2.
              AppPreferences.getInstance().remove("PASSWORD");
              getFragmentManager().popBackStack();
              Toast.makeText(getContext(), getResources().getString(R.string.app_lock_off), Toast.LENGTH_SHORT).show();
              MainActivity.lockScreenState = 0;
              getContext().sendBroadcast(new Intent("PASSWORD").putExtra("ON", 2));
            } else if (checkType.equals("ChangePass")) {
              // ChangePass: after 500 ms this same screen switches to creation with the
              // new-password prompt, which ends as a normal creation with ON = 1.
              handler.postDelayed(new Runnable() {
                @Override public void run() {
                  mode = MODE_FIRST;
                  hintText.setText(getResources().getString(R.string.new_password));
                  firstInput = "";
                  secondInput = "";
                  dotCount = 0;
                  clearAllDots();
                }
              }, 500);
            }
          } else {
            // Wrong PIN: after 500 ms the entry and the dots are cleared, and the mode stays
            // verify for another try.
            handler.postDelayed(new Runnable() {
              @Override public void run() {
                Toast.makeText(getContext(), getResources().getString(R.string.fail_password), Toast.LENGTH_SHORT)
                  .show();
                dotCount = 0;
                firstInput = "";
                clearAllDots();
              }
            }, 500);
          }
        }
      }
    }
  }

  /**
   * Removes the last digit of the buffer the current mode fills; an empty buffer or mode 0 leaves
   * everything unchanged.
   */
  private void onDelete() {
    if (mode == MODE_FIRST) {
      if (firstInput.length() > 0) {
        firstInput = removeCharAt(firstInput, firstInput.length() - 1);
        dotCount--;
        clearDot(dotCount);
      }
    } else if (mode == MODE_CONFIRM) {
      if (secondInput.length() > 0) {
        secondInput = removeCharAt(secondInput, secondInput.length() - 1);
        dotCount--;
        clearDot(dotCount);
      }
    } else if (mode == MODE_VERIFY) {
      if (firstInput.length() > 0) {
        firstInput = removeCharAt(firstInput, firstInput.length() - 1);
        dotCount--;
        clearDot(dotCount);
      }
    }
  }

  /**
   * Maps each key id to its digit; the delete key removes one digit.
   */
  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.imgN0:
        onDigit("0");
        break;

      case R.id.imgN1:
        onDigit("1");
        break;

      case R.id.imgN2:
        onDigit("2");
        break;

      case R.id.imgN3:
        onDigit("3");
        break;

      case R.id.imgN4:
        onDigit("4");
        break;

      case R.id.imgN5:
        onDigit("5");
        break;

      case R.id.imgN6:
        onDigit("6");
        break;

      case R.id.imgN7:
        onDigit("7");
        break;

      case R.id.imgN8:
        onDigit("8");
        break;

      case R.id.imgN9:
        onDigit("9");
        break;

      case R.id.imgDel:
        onDelete();
        break;
    }
  }
}
