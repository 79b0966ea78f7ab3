// Stands in for Google Drive's DriveFile, which no registry serves: a file of the
// local Drive stand-in, named by its resource id. getMetadata gives its metadata.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;

public final class DriveFile implements DriveResource {
    private final String resourceId;

    DriveFile(String resourceId) {
        this.resourceId = resourceId;
    }

    public DriveId getDriveId() {
        return new DriveId(resourceId);
    }

    @Override
    public PendingResult<MetadataResult> getMetadata(GoogleApiClient client) {
        File file = DriveApi.folder(client, resourceId);
        if (file == null || !file.isFile()) {
            return new PendingResult<>(new MetadataResult(Status.RESOURCE_NOT_AVAILABLE, null));
        }
        return new PendingResult<>(new MetadataResult(Status.SUCCESS,
                new Metadata(getDriveId(), file.getName(), file.length())));
    }
}
