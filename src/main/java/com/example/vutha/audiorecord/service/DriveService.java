/*
 * Uploads one audio file, named by the "PATH" extra, into a Drive folder that is created once and
 * then remembered. onCreate builds a client with this service as its callback and connects it.
 * onConnected either checks the stored folder resource id or creates a "DriveSample" folder under
 * root. folderCreateCallback stores the new folder's encoded id and resource id in AppPreferences,
 * and both paths end in uploadFile, which rebuilds the folder from the encoded id and runs an
 * UploadTask into it. The task's listener shows the result and stops the service, and onDestroy
 * disconnects the client.
 */
package com.example.vutha.audiorecord.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.example.vutha.audiorecord.a.UploadTask;
import com.example.vutha.audiorecord.utils.AppPreferences;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.MetadataChangeSet;
import com.recorder.music.soundrecorder.R;

public class DriveService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = DriveService.class.getSimpleName();
    private SharedPreferences preferences = null;
    private GoogleApiClient apiClient = null;
    /**
     * Each start command overwrites this, and uploadFile reads whatever value is current when it
     * runs.
     */
    private String filePath = null;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("DriveTrace", "START");
        preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        // A new service instance starts with a null field, so the client is built once per
        // instance.
        if (apiClient == null) {
            /**
             * Create the API client and bind it to an instance variable.
             * We use this instance as the callback for connection and connection
             * failures.
             */
            apiClient = new GoogleApiClient.Builder(this)
                    .addApi(Drive.API)
                    .addScope(Drive.SCOPE_FILE)
                    .addScope(Drive.SCOPE_APPFOLDER)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
        /**
         * Connect the client. Once connected, the stored Drive folder is looked up.
         */
        apiClient.connect();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        filePath = intent.getStringExtra("PATH");
        Log.d("DriveTrace", filePath);
        // With START_NOT_STICKY the system does not recreate the service after its process is
        // killed, unless start commands are still pending.
        return Service.START_NOT_STICKY;
    }

    /**
     * If the service is already running, onCreate and its connect step are not repeated, so such a
     * call only changes filePath.
     */
    public static void startDriveService(Context context, String path) {
        Intent intent = new Intent(context, DriveService.class).putExtra("PATH", path);
        context.startService(intent);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Service.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        // A null result means there is no active network; otherwise the network must be both
        // available and connected.
        return (networkInfo != null && networkInfo.isAvailable() &&
                networkInfo.isConnected());
    }


    @Override
    public void onConnected(Bundle bundle) {
        // Written by folderCreateCallback, so it is absent until a folder has been created once.
        String resId = AppPreferences.getInstance().get("DRIVE_FOLDER_RES_ID",
                String.class, null);
        Log.d("DriveTrace", resId + "driv");
        // Without a stored resource id, a new folder is created, as for a failed lookup.
        if (resId != null) {
            /**
             * A folder has already been created.
             * Fetch it's DriveId from the resource id,
             * to see if it still exists.
             */
            Log.d("DriveTrace", resId + "driv");
            // Resolves the stored id asynchronously, and the result arrives in
            // folderLookupCallback.
            Drive.DriveApi.fetchDriveId(getApiClient(), resId)
                    .setResultCallback(folderLookupCallback);
        } else {
            // First-run path: a "DriveSample" folder is created under root, and
            // folderCreateCallback stores its ids.
            Drive.DriveApi.getRootFolder(getApiClient()).createFolder(getApiClient(), new MetadataChangeSet.Builder().setTitle("DriveSample").build())
                    .setResultCallback(folderCreateCallback);
        }
    }

    private boolean hasActiveNetwork() {
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);

        // Unlike isNetworkAvailable, this checks only that an active network exists, not that it
        // is connected.
        return cm.getActiveNetworkInfo() != null;
    }

    /**
     * This is a Result callback, which runs when the DriveFolder Exists query has completed.
     * The folder is either reused if it still exists, or a new folder is created.
     * If the user accidentally deleted the previously used folder on Drive,
     * a new one is created.
     */
   private final ResultCallback<DriveApi.DriveIdResult> folderLookupCallback =
           new ResultCallback<DriveApi.DriveIdResult>() {
               @Override
               public void onResult(DriveApi.DriveIdResult result) {
                   // A failed lookup, for example when the folder was removed, leads to a fresh
                   // folder and new stored ids.
                   if (!result.getStatus().isSuccess()) {

                       Log.d("DriveTrace", "success");
                       MetadataChangeSet changeSet =
                               new MetadataChangeSet.Builder()
                                       .setTitle("DriveSample")
                                       .build();
                       Drive.DriveApi.getRootFolder(getApiClient()).createFolder(getApiClient(), changeSet)
                               .setResultCallback(folderCreateCallback);

                   } else {
                       // The fetched id is not used here; uploadFile reads the encoded id stored
                       // when the folder was created.
                       uploadFile();
                   }
               }
           };

    /**
     * Called whenever a folder has been created.
     * Stores the folder ids and starts the upload if the folder creation
     * was successful.
     */
    final ResultCallback<DriveFolder.DriveFolderResult> folderCreateCallback = new
            ResultCallback<DriveFolder.DriveFolderResult> () {
                @Override
                public void onResult(DriveFolder.DriveFolderResult result) {
                    if (result.getStatus().isSuccess()) {
                        // The encoded string lets uploadFile rebuild the DriveId, and the resource
                        // id is what onConnected later looks up.
                        DriveId driveId = result.getDriveFolder().getDriveId();
                        AppPreferences.getInstance().put("DRIVE_FOLDER_ENCODE_ID",
                                driveId.encodeToString());
                        AppPreferences.getInstance().put("DRIVE_FOLDER_RES_ID",
                                driveId.getResourceId());

                        uploadFile();
                    }
                }
            };


    private void uploadFile() {
            Log.d("DriveTrace", "do upload file");
        String encodeId = AppPreferences.getInstance().get("DRIVE_FOLDER_ENCODE_ID",
                String.class, null);
        Log.d("DriveTrace", encodeId+" null k ");
        // Without a stored encoded id, no upload starts.
        if (encodeId != null) {
            try {
                DriveId driveId = DriveId.decodeFromString(encodeId);
                // UploadTask builds and connects its own client in the background, separate from
                // apiClient.
                new UploadTask(this,
                        driveId.asDriveFolder(), this.filePath)
                        .setListener(new UploadTask.UploadListener() {
                            @Override
                            public void onUploadFinished(boolean isSuccessful) {
                                    Log.d("DriveTrace", isSuccessful + " " );
                                if (isSuccessful) {
                                    Toast.makeText(DriveService.this, getString(R.string.upload_done), Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(DriveService.this, getString(R.string.upload_failed), Toast.LENGTH_LONG).show();
                                }
                                // Called for both outcomes. Stopping the service runs onDestroy,
                                // which disconnects apiClient.
                                stopSelf();
                            }
                        })
                        .execute();
            }catch (Exception e){
                // Any exception thrown while decoding the id or setting up and starting the task
                // ends here.
                Toast.makeText(this, getString(R.string.internet_off), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onDestroy() {
        apiClient.disconnect();
        super.onDestroy();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.i(TAG, "GoogleApiClient connection suspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Only logs. Without a connection onConnected never runs, so no upload starts.
        Log.i(TAG, "GoogleApiClient connection onConnectionFailed");
    }

    /**
     * Getter for the {@code GoogleApiClient}.
     */
    public GoogleApiClient getApiClient() {
        // Used by the connection and result callbacks as the client for their Drive calls.
        return apiClient;
    }
}
