package com.example.vutha.audiorecord.utils;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;

import com.example.vutha.audiorecord.model.Record;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MediaUtils {

    /**
     * Milliseconds as mm:ss; 65000 gives "01:05".
     */
    public static String formatDuration(long millis) {
        long seconds = millis / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * The audio file's length in milliseconds, or 0 when it can't be read.
     */
    public static int getDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Integer.parseInt(duration);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Tells the media scanner of a new or renamed file.
     */
    public static void scanMedia(String path, String name, Context context) {
        notifyMediaScanner(context, path);
    }

    /**
     * Tells the media scanner that the file at path changed or is gone.
     */
    public static void notifyMediaScanner(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    /**
     * The records whose title holds the query, ignoring case.
     */
    public static List<Record> filterRecords(List<Record> records, String query) {
        List<Record> result = new ArrayList<>();
        String lowerQuery = query.toLowerCase(Locale.getDefault());
        for (Record record : records) {
            if (record.getTitle() != null && record.getTitle().toLowerCase(Locale.getDefault()).contains(lowerQuery)) {
                result.add(record);
            }
        }
        return result;
    }
}
