package com.example.vutha.audiorecord.utils;

import android.os.Environment;

public class StoragePaths {
    /**
     * The recordings folder, as RecordService uses it.
     */
    public static final String ROOT_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/AudioRecorder";
}
