// Stands in for Google Drive's DriveFolder, which no registry serves: a folder of
// the local Drive stand-in, named by its resource id (its path under the drive folder, or
// "root"). createFile stores a file and createFolder makes a folder.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class DriveFolder {
    /** Result of createFile. */
    public static final class DriveFileResult extends DriveResult<DriveFile> {
        DriveFileResult(Status status, DriveFile file) {
            super(status, file);
        }

        /** The new file, or null on failure. */
        public DriveFile getDriveFile() {
            return get();
        }
    }

    /** Result of createFolder. */
    public static final class DriveFolderResult extends DriveResult<DriveFolder> {
        DriveFolderResult(Status status, DriveFolder folder) {
            super(status, folder);
        }

        /** The new folder, or null on failure. */
        public DriveFolder getDriveFolder() {
            return get();
        }
    }

    private final String resourceId;

    DriveFolder(String resourceId) {
        this.resourceId = resourceId;
    }

    /** This folder's DriveId. */
    public DriveId getDriveId() {
        return new DriveId(resourceId);
    }

    /** Writes the contents to a file titled as the change set says. */
    public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet,
            DriveContents contents) {
        File dir = DriveApi.folder(client, resourceId);
        String title = changeSet.getTitle();
        if (dir == null || !dir.isDirectory() || !DriveApi.validTitle(title)) {
            return new PendingResult<>(new DriveFileResult(Status.RESOURCE_NOT_AVAILABLE, null));
        }
        try (OutputStream out = new FileOutputStream(new File(dir, title))) {
            out.write(contents.bytes());
        } catch (IOException e) {
            return new PendingResult<>(new DriveFileResult(Status.RESOURCE_NOT_AVAILABLE, null));
        }
        return new PendingResult<>(new DriveFileResult(Status.SUCCESS,
                new DriveFile(DriveApi.child(resourceId, title))));
    }

    /** Makes a folder titled as the change set says. */
    public PendingResult<DriveFolderResult> createFolder(GoogleApiClient client, MetadataChangeSet changeSet) {
        File dir = DriveApi.folder(client, resourceId);
        String title = changeSet.getTitle();
        if (dir == null || !dir.isDirectory() || !DriveApi.validTitle(title)) {
            return new PendingResult<>(new DriveFolderResult(Status.RESOURCE_NOT_AVAILABLE, null));
        }
        File child = new File(dir, title);
        child.mkdirs();
        if (!child.isDirectory()) {
            return new PendingResult<>(new DriveFolderResult(Status.RESOURCE_NOT_AVAILABLE, null));
        }
        return new PendingResult<>(new DriveFolderResult(Status.SUCCESS,
                new DriveFolder(DriveApi.child(resourceId, title))));
    }
}
