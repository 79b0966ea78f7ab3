// Stands in for Google Drive's DriveApi, which no registry serves. The local Drive
// stand-in keeps its folders and files in one folder on the device: the system property
// "drive.root" if set, else <files dir>/drive. Its results are DriveContentsResult and DriveIdResult. The folder picker is Drive's own screen and is not rebuilt: the builder
// gives an IntentSender for the action OPEN_FOLDER_PICKER in this app, and whoever answers it (a
// test or a run) returns a DriveId under the extra "response_drive_id".
package com.google.android.gms.drive;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Build;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.IOException;

public final class DriveApi {
    /** The system property that points the Drive stand-in at its folder. */
    public static final String ROOT_PROPERTY = "drive.root";
    /** The resource id of the drive folder itself. */
    public static final String ROOT_ID = "root";
    /** The action of the intent that the folder picker's IntentSender starts. */
    public static final String ACTION_OPEN_FOLDER_PICKER =
            "com.google.android.gms.drive.OPEN_FOLDER_PICKER";
    /** The extra that carries the picker's result, a DriveId. */
    public static final String EXTRA_RESPONSE_DRIVE_ID = "response_drive_id";
    /** The extra that carries the MIME types given to setMimeType. */
    public static final String EXTRA_MIME_TYPES = "mime_types";

    /** Result of newDriveContents. */
    public static final class DriveContentsResult extends DriveResult<DriveContents> {
        DriveContentsResult(Status status, DriveContents contents) {
            super(status, contents);
        }

        public DriveContents getDriveContents() {
            return get();
        }
    }

    /** Result of fetchDriveId. */
    public static final class DriveIdResult extends DriveResult<DriveId> {
        DriveIdResult(Status status, DriveId driveId) {
            super(status, driveId);
        }

        /** The DriveId found, or null on failure. */
        public DriveId getDriveId() {
            return get();
        }
    }

    /** Builds the IntentSender that opens the folder picker. */
    public static final class OpenFileActivityBuilder {
        private String[] mimeTypes = new String[0];

        OpenFileActivityBuilder() {
        }

        public OpenFileActivityBuilder setMimeType(String[] mimeTypes) {
            this.mimeTypes = mimeTypes;
            return this;
        }

        public IntentSender build(GoogleApiClient client) {
            Context context = client.getContext();
            Intent intent = new Intent(ACTION_OPEN_FOLDER_PICKER)
                    .setPackage(context.getPackageName())
                    .putExtra(EXTRA_MIME_TYPES, mimeTypes);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
            return PendingIntent.getActivity(context, 0, intent, flags).getIntentSender();
        }
    }

    DriveApi() {
    }

    /** Empty contents to write to. */
    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        return new PendingResult<>(new DriveContentsResult(Status.SUCCESS, new DriveContents()));
    }

    /** The root folder. */
    public DriveFolder getRootFolder(GoogleApiClient client) {
        return new DriveFolder(ROOT_ID);
    }

    /** Succeeds if a folder with this resource id exists. */
    public PendingResult<DriveIdResult> fetchDriveId(GoogleApiClient client, String resourceId) {
        File dir = folder(client, resourceId);
        if (dir == null || !dir.isDirectory()) {
            return new PendingResult<>(new DriveIdResult(Status.RESOURCE_NOT_AVAILABLE, null));
        }
        return new PendingResult<>(new DriveIdResult(Status.SUCCESS, new DriveId(resourceId)));
    }

    public OpenFileActivityBuilder newOpenFileActivityBuilder() {
        return new OpenFileActivityBuilder();
    }

    /** The drive folder, made if missing. */
    static File root(GoogleApiClient client) {
        String property = System.getProperty(ROOT_PROPERTY);
        File root = property != null
                ? new File(property)
                : new File(client.getContext().getFilesDir(), "drive");
        root.mkdirs();
        return root;
    }

    /** The local path of a resource id, or null if the id points outside the drive folder. */
    static File folder(GoogleApiClient client, String resourceId) {
        File root = root(client);
        if (ROOT_ID.equals(resourceId)) {
            return root;
        }
        if (resourceId == null || resourceId.isEmpty()) {
            return null;
        }
        try {
            File path = new File(root, resourceId).getCanonicalFile();
            String rootPath = root.getCanonicalPath() + File.separator;
            return path.getPath().startsWith(rootPath) ? path : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** The resource id of the entry titled title inside the folder parentId. */
    static String child(String parentId, String title) {
        return ROOT_ID.equals(parentId) ? title : parentId + "/" + title;
    }

    /** True for a title that names one entry: not empty, no separator, not "." or "..". */
    static boolean validTitle(String title) {
        return title != null && !title.isEmpty() && title.indexOf('/') < 0
                && title.indexOf('\\') < 0 && title.indexOf('\0') < 0
                && !title.equals(".") && !title.equals("..");
    }
}
