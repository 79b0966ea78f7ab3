// Stand-in for the SoundTouch library's file writer, SoundStreamFileWriter: the native
// engine is not rebuilt, so the output is a plain byte copy of the input.
package com.smp.soundtouchandroid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * run() waits for play(), then copies the input to the output in chunks. After each chunk it
 * reports onProgressChanged(id, fraction 0..1, bytes written); at the end onFinishedWriting(true);
 * on an I/O error onExceptionThrown(message). stop()
 * the copy and nothing more is reported. All listener calls run on the main looper.
 */
public class SoundStreamFileWriter implements Runnable {

    private static final int CHUNK_SIZE = 64 * 1024;

    /** Its onProgressChanged gives the fraction done (0..1) and the bytes written. */
    public interface FileWritingListener extends OnProgressChangedListener {

        void onFinishedWriting(boolean success);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final int id;
    private final String input;
    private final String output;
    private volatile FileWritingListener listener;
    private boolean started = false;
    private volatile boolean stopped = false;
    private volatile boolean finished = false;

    public SoundStreamFileWriter(int id, String input, String output, float tempo, float pitch, Context context) {
        this.id = id;
        this.input = input;
        this.output = output;
    }

    public void setFileWritingListener(FileWritingListener listener) {
        this.listener = listener;
    }

    /** Lets run() start writing. */
    public synchronized void play() {
        started = true;
        notifyAll();
    }

    /** Stops (cancels) the writing. */
    public synchronized void stop() {
        stopped = true;
        notifyAll();
    }

    /** True once run() is over (written, failed or stopped). */
    public boolean isFinished() {
        return finished;
    }

    @Override
    public void run() {
        try {
            synchronized (this) {
                while (!started && !stopped) {
                    wait();
                }
            }
            if (!stopped) {
                copy();
            }
        } catch (InterruptedException e) {
            stopped = true;
        } catch (IOException e) {
            final String message = e.getMessage() == null ? e.toString() : e.getMessage();
            post(l -> l.onExceptionThrown(message));
        } finally {
            finished = true;
        }
    }

    private void copy() throws IOException {
        File in = new File(input);
        File out = new File(output);
        File parent = out.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create folder " + parent);
        }
        long total = in.length();
        long written = 0;
        byte[] buffer = new byte[CHUNK_SIZE];
        try (InputStream source = new FileInputStream(in);
             OutputStream target = new FileOutputStream(out)) {
            int count;
            while ((count = source.read(buffer)) != -1) {
                if (stopped) {
                    return;
                }
                target.write(buffer, 0, count);
                written += count;
                final long bytes = written;
                final double fraction = total > 0 ? Math.min(1.0, bytes / (double) total) : 1.0;
                post(l -> l.onProgressChanged(id, fraction, bytes));
            }
        }
        if (stopped) {
            return;
        }
        final long bytes = written;
        if (total == 0) {
            post(l -> l.onProgressChanged(id, 1.0, bytes));
        }
        finished = true;
        post(l -> l.onFinishedWriting(true));
    }

    private interface Call {
        void on(FileWritingListener listener);
    }

    private void post(Call call) {
        mainHandler.post(() -> {
            FileWritingListener current = listener;
            if (current != null) {
                call.on(current);
            }
        });
    }
}
