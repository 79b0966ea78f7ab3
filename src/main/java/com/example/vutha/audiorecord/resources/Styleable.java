package com.example.vutha.audiorecord.resources;

import com.recorder.music.soundrecorder.R;

public class Styleable {
    /**
     * FloatSeekBar's attributes: index 0 the maximum, index 1 the minimum.
     */
    public static final int[] FloatSeekBar = R.styleable.FloatSeekBar;
}
