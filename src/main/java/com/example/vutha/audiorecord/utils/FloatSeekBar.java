/*
 * Maps the seek bar's integer progress onto a float range, which defaults to -12 to 12 unless XML
 * attributes override either bound. getValue and setValue convert linearly between the two scales
 * using minValue, maxValue and the bar's getMax().
 */
package com.example.vutha.audiorecord.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;

import com.recorder.music.soundrecorder.R;

public class FloatSeekBar  extends AppCompatSeekBar {

    private float maxValue = 12;
    private float minValue = -12;
    /**
     * Reads no attributes, so the range stays -12 to 12.
     */
    public FloatSeekBar(Context context) {
        super(context);
    }

    public FloatSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public FloatSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
    }
    public float getValue(){
        // Linear interpolation from progress to value. For example, with -12 to 12 and getMax() of
        // 100, a progress of 75 gives 24 * 0.75 - 12 = 6.
        return (maxValue - minValue) * ((float)getProgress() / getMax()) + minValue;
    }
    public void setValue(float value){
        // Inverse of getValue. A value of 6 gives (18 / 24) * 100 = 75. The int cast truncates, so
        // values between steps round toward the minimum.
        setProgress((int)((value - minValue) / (maxValue - minValue) * getMax()));
    }

    private void readAttributes(final AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.FloatSeekBar);
        int count =a.getIndexCount();
        // getIndexCount covers only the attributes actually set, so a bound missing from XML keeps
        // its field default.
        for(int i = 0; i < count; i ++){
            int attr = a.getIndex(i);
            // index 0 is the maximum, index 1 the minimum
            switch (attr){
                case R.styleable.FloatSeekBar_maxValue:
                    maxValue = a.getFloat(attr,0.5f);
                    break;
                case R.styleable.FloatSeekBar_minValue:
                    minValue =  a.getFloat(attr,0);
                    break;
            }
        }
        // The TypedArray must not be read after recycle, so both bounds are copied into fields
        // first.
        a.recycle();
    }
}
