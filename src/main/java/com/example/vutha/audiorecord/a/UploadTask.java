package com.example.vutha.audiorecord.a;

import android.content.Context;

import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataChangeSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A null result stands for any failed step; onUploadResult maps it to a false outcome.
 */
public class UploadTask extends BaseDriveTask<Void, Void, Metadata> {
    /**
     * 5 * 1024 = 5120 bytes are copied per read.
     */
    public static final int BUFFER_SIZE = 5 * 1024;

    /**
     * Interface for listening to events after upload has finished.
     */
    public interface UploadListener {
        /**
         * Triggered after uploading has finished.
         *
         * @param isSuccessful <code>true</code> if the upload was successful,
         *                     otherwise <code>false</code>.
         */
        void onUploadFinished(boolean isSuccessful);
    }

    /**
     * Only the three-argument constructor sets these fields. A null folder is replaced by the root
     * folder at upload time.
     */
    private DriveFolder folder = null;
    private UploadListener listener = null;
    private String filePath = null;
    private Context context = null;



    @Override
    protected Metadata runInBackground(Void... voids) {
        return doUpload(voids);
    }

    @Override
    protected void onPostExecute(Metadata result) {
        onUploadResult(result);
    }
    /**
     * Creates an instance of this task that will upload to the root folder when executed.
     *
     * @param context Context used to access the API client.
     */
    public UploadTask(Context context) {
        super(context);
    }

    /**
     * Creates an instance of this task that will upload to the given folder when executed.
     *
     * @param context Context used to access the API client.
     * @param folder  Drive folder where the file should be put in, pass <code>null</code>
     *                to create it in the root folder.
     * @param path Location of the audio file
     */
    public UploadTask(Context context, DriveFolder folder, String path) {
        super(context);
        this.context = context;
        this.folder = folder;
        this.filePath = path;
    }

    /**
     * Performs the upload procedure.
     *
     * @param params unused
     * @return the metadata of the uploaded file, or <code>null</code> on failure
     */
    protected Metadata doUpload(Void... params) {
        /**
         * Create new file on the given folder (root folder if unspecified).
         */
        DriveApi.DriveContentsResult driveContentsResult = Drive.DriveApi.newDriveContents(getApiClient())
                .await();

        // Each await blocks. That is allowed here only because doUpload is called from
        // doInBackground, off the main thread.
        if (!driveContentsResult.getStatus().isSuccess()) {
            return null;
        }
        DriveContents driveContents = driveContentsResult.getDriveContents();
        OutputStream outputStream = driveContents.getOutputStream();
        File sourceFile = new File( filePath );

        try {
            FileInputStream fileInputStream = new FileInputStream( sourceFile );
            byte[] buffer = new byte[ BUFFER_SIZE ];
            int count;

            // read returns -1 at end of file and may fill less than the buffer, so only count
            // bytes are written.
            while (( count = fileInputStream.read( buffer )) != -1 ) {
                outputStream.write(buffer, 0, count );
            }

            outputStream.close();
            fileInputStream.close();
        }
        catch( IOException e )
        {
            // A read or write failure ends the upload with a null result, and no Drive file is
            // created.
            e.printStackTrace();
            return null;
        }
        String title = sourceFile.getName();
        // The Drive file takes the local file name as its title, with the wildcard audio MIME
        // type.
        MetadataChangeSet metadataChangeSet = new MetadataChangeSet
                .Builder()
                .setTitle(title)
                .setMimeType("audio/*")
                .build();

        // The field is reassigned, so a later call on this instance reuses the same folder.
        if ( folder == null ) {
            folder = Drive.DriveApi.getRootFolder(getApiClient());
        }

        DriveFolder.DriveFileResult driveFileResult = folder.createFile(getApiClient(), metadataChangeSet, driveContents)
                .await();

        // Any failed step returns null, so the listener cannot tell which step failed.
        if (!driveFileResult.getStatus().isSuccess()) {
            return null;
        }

        /**
         * Fetch the metadata of the created file.
         */
        DriveResource.MetadataResult metadataResult = driveFileResult.getDriveFile()
                .getMetadata(getApiClient()).await();

        if (!metadataResult.getStatus().isSuccess()) {
            return null;
        }

        /**
         * Build and return the result.
         */
        return metadataResult.getMetadata();
    }

    /**
     * Runs from onPostExecute, on the main thread. The listener is optional and gets false for
     * null and true otherwise.
     */
    protected void onUploadResult( Metadata result ) {
        super.onPostExecute( result );

        if ( result == null ) {
            if ( listener != null ) {
                listener.onUploadFinished(false);
            }
        } else {
            if ( listener != null ) {
                listener.onUploadFinished(true);
            }
        }
    }

    /**
     * Set a listener which will be notified about the result of the upload.
     *
     * @param listener interface that will be notified.
     * @return  The same instance to allow chained calls.
     */
    public UploadTask setListener( UploadListener listener ) {
        // Returns this so that execute() can be chained after it.
        this.listener = listener;
        return this;
    }
}
