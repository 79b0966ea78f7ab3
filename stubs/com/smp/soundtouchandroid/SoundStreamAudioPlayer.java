// Stand-in for the SoundTouch library's player, SoundStreamAudioPlayer: the native engine is
// not rebuilt, so no sound is made; the position moves in real time, scaled by the tempo.
package com.smp.soundtouchandroid;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Times are in microseconds. Elapsed time is read from SystemClock.uptimeMillis(). run() checks
 * every 20 ms whether the position has reached the length; then the player is finished and the
 * listener's onTrackEnd(id) is called on the main looper. A file whose length is unknown has length 0, so
 * it finishes on the first check after play().
 */
public class SoundStreamAudioPlayer implements Runnable {

    private static final long TICK_MS = 20;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final int id;
    private final long lengthUs;
    private volatile OnProgressChangedListener listener;
    private float tempo;
    private boolean paused = true;
    /** The end was reached or stop() was called; run() then ends. */
    private boolean finished = false;
    /** The position at baseTimeMs; while playing it grows from there. */
    private long basePositionUs = 0;
    private long baseTimeMs = 0;

    public SoundStreamAudioPlayer(int id, String path, float tempo, float pitch) throws IOException {
        if (path == null || !new File(path).isFile()) {
            throw new FileNotFoundException("No such audio file: " + path);
        }
        this.id = id;
        this.tempo = Math.max(0f, tempo);
        this.lengthUs = readLengthUs(path);
    }

    private static long readLengthUs(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return ms == null ? 0 : Long.parseLong(ms.trim()) * 1000L;
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // Nothing more to free.
            }
        }
    }

    @Override
    public void run() {
        while (true) {
            synchronized (this) {
                if (finished) {
                    return;
                }
                if (!paused && getPlayedDuration() >= lengthUs) {
                    basePositionUs = lengthUs;
                    paused = true;
                    finished = true;
                    mainHandler.post(() -> {
                        OnProgressChangedListener current = listener;
                        if (current != null) {
                            current.onTrackEnd(id);
                        }
                    });
                    return;
                }
            }
            try {
                Thread.sleep(TICK_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Starts or resumes playing. */
    public synchronized void play() {
        if (paused && !finished) {
            baseTimeMs = SystemClock.uptimeMillis();
            paused = false;
        }
    }

    /** Pauses. */
    public synchronized void pause() {
        if (!paused) {
            basePositionUs = getPlayedDuration();
            paused = true;
        }
    }

    /** Stops for good: the player is finished and run() ends. */
    public synchronized void stop() {
        pause();
        finished = true;
    }

    /** True once constructed. */
    public boolean isInitialized() {
        return true;
    }

    /** The end was reached or stop() was called. */
    public synchronized boolean isFinished() {
        return finished;
    }

    /** True before play() and after pause(). */
    public synchronized boolean isPaused() {
        return paused;
    }

    /** The position in microseconds. */
    public synchronized long getPlayedDuration() {
        if (paused) {
            return basePositionUs;
        }
        long elapsedMs = SystemClock.uptimeMillis() - baseTimeMs;
        long position = basePositionUs + (long) (elapsedMs * 1000L * (double) tempo);
        return Math.min(position, lengthUs);
    }

    /** The length in microseconds, 0 if unknown. */
    public long getDuration() {
        return lengthUs;
    }

    /** Sets the pitch in semitones: not applied, since no sound is made. */
    public void setPitchSemi(float semitones) {
    }

    /** Sets the tempo; the position moves tempo times faster than real time. */
    public synchronized void setTempo(float newTempo) {
        rebase();
        tempo = Math.max(0f, newTempo);
    }

    /** Seeks to a position in microseconds, clamped to 0..getDuration(). */
    public synchronized void seekTo(long positionUs) {
        basePositionUs = Math.max(0, Math.min(lengthUs, positionUs));
        baseTimeMs = SystemClock.uptimeMillis();
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        this.listener = listener;
    }

    private void rebase() {
        basePositionUs = getPlayedDuration();
        baseTimeMs = SystemClock.uptimeMillis();
    }
}
