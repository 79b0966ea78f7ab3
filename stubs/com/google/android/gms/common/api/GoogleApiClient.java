// Stands in for Google Play services' com.google.android.gms.common.api.GoogleApiClient, which no
// registry serves. Play services and the sign-in are not rebuilt: connect() always succeeds and
// delivers onConnected(null) to the registered callbacks, posted to the main looper as the real
// client does. The client keeps its Context for the Drive stand-in.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        /** Connecting never fails, so the listener is never called. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            GoogleApiClient client = new GoogleApiClient(context);
            client.callbacks.addAll(callbacks);
            return client;
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
    private boolean connected;
    /** Counts connect() calls, so that a delivery posted before a disconnect() is dropped. */
    private int session;

    private GoogleApiClient(Context context) {
        this.context = context;
    }

    /** The Context the client was built with; the Drive stand-in finds its folder through it. */
    public Context getContext() {
        return context;
    }

    public synchronized void registerConnectionCallbacks(ConnectionCallbacks listener) {
        callbacks.add(listener);
    }

    /** Connecting never fails, so the listener is never called. */
    public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    /** Connects at once; onConnected(null) reaches every registered callback on the main looper. */
    public synchronized void connect() {
        if (connected) {
            return;
        }
        connected = true;
        final int thisSession = ++session;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<ConnectionCallbacks> targets;
                synchronized (GoogleApiClient.this) {
                    if (!connected || session != thisSession) {
                        return;
                    }
                    targets = new ArrayList<>(callbacks);
                }
                for (ConnectionCallbacks target : targets) {
                    target.onConnected(null);
                }
            }
        });
    }

    public synchronized void disconnect() {
        connected = false;
    }

    /** There is no signed-in account to forget; the client stays as it is. */
    public PendingResult<Status> clearDefaultAccountAndReconnect() {
        return new PendingResult<>(Status.SUCCESS);
    }
}
