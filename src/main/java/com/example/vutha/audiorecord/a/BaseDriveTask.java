/*
 * Runs a subclass's work on a background thread only after a Drive API client has connected. The
 * constructor builds a client with the Drive API and the file and app-folder scopes.
 * doInBackground connects it and blocks until either connection callback fires, then calls
 * runInBackground only if the client is connected, and always disconnects afterwards. Subclasses
 * reach the client through getApiClient, which is connected only while runInBackground runs.
 */
package com.example.vutha.audiorecord.a;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;

import java.util.concurrent.CountDownLatch;

/**
 * Google Drive connection establisher.
 */
public abstract class BaseDriveTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    private GoogleApiClient apiClient;

    protected abstract Result runInBackground(Params... params);

    protected GoogleApiClient getApiClient() {
        return apiClient;
    }

    public BaseDriveTask(Context context) {
        apiClient = new GoogleApiClient.Builder(context)
                .addApi(Drive.API)
                .addScope(Drive.SCOPE_FILE)
                .addScope(Drive.SCOPE_APPFOLDER)
                .build();
    }

    @Override
    protected final Result doInBackground(Params... params) {
        Log.d("TAG", "in background");
        // Count of one: success and failure both count it down, so the background thread resumes
        // on the first outcome of the connect attempt.
        final CountDownLatch latch = new CountDownLatch(1);
        apiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle connectionHint) {
                latch.countDown();
            }

            @Override
            public void onConnectionSuspended(int cause) {
            }
        });
        apiClient.registerConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult result) {
                latch.countDown();
            }
        });
        // connect is asynchronous, so both callbacks are registered before it to make sure no
        // outcome is missed.
        apiClient.connect();
        try {
            // Wait until the connection either succeeds or fails
            latch.await();
        } catch (InterruptedException e) {
            // Interruption skips the work and gives the same null result as a failed connection.
            return null;
        }
        // A released latch does not mean success, since a failed connection also counts down, so
        // the state is checked here and a failure falls through to null.
        if (apiClient.isConnected()) {
            try {
                return runInBackground(params);
            } finally {
                // Runs even if runInBackground throws, so the client is not left connected.
                apiClient.disconnect();
            }
        }

        return null;
    }
}
