// Stand-in for the SoundTouch library's file writer (com.smp.soundtouchandroid.m): the native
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
 * run() waits for B(), then copies the input to the output in chunks. After each chunk it reports
 * a(id, fraction 0..1, bytes written); at the end a(true); on an I/O error a(message). D() stops
 * the copy and nothing more is reported. All listener calls run on the main looper.
 */
public class m implements Runnable {

    private static final int CHUNK_SIZE = 64 * 1024;

    public interface a_2 {

        /** The file is written. */
        void a(boolean ended);

        void a(int index);

        /** Progress of task id: the fraction done (0..1) and the bytes written. */
        void a(int id, double progress, long bytes);

        /** An error. */
        void a(String message);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final int id;
    private final String input;
    private final String output;
    private volatile a_2 listener;
    private boolean started = false;
    private volatile boolean stopped = false;
    private volatile boolean finished = false;

    public m(int id, String input, String output, float tempo, float pitch, Context context) {
        this.id = id;
        this.input = input;
        this.output = output;
    }

    /** Sets the listener. */
    public void a(a_2 listener) {
        this.listener = listener;
    }

    /** Lets run() start writing. */
    public synchronized void B() {
        started = true;
        notifyAll();
    }

    /** Stops (cancels) the writing. */
    public synchronized void D() {
        stopped = true;
        notifyAll();
    }

    /** Finished: run() is over (written, failed or stopped). */
    public boolean w() {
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
            post(l -> l.a(message));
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
                post(l -> l.a(id, fraction, bytes));
            }
        }
        if (stopped) {
            return;
        }
        final long bytes = written;
        if (total == 0) {
            post(l -> l.a(id, 1.0, bytes));
        }
        finished = true;
        post(l -> l.a(true));
    }

    private interface Call {
        void on(a_2 listener);
    }

    private void post(Call call) {
        mainHandler.post(() -> {
            a_2 current = listener;
            if (current != null) {
                call.on(current);
            }
        });
    }
}
