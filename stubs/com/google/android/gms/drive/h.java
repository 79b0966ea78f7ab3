// Stands in for Google Drive's DriveFile (shrunk name h), which no registry serves: a file of the
// local Drive stand-in, named by its resource id. b(client) gives its metadata as h.a.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;

public final class h {
    /** Result of getMetadata: a() is the metadata, or null on failure. */
    public static final class a extends DriveResult<l> {
        a(Status status, l metadata) {
            super(status, metadata);
        }
    }

    private final String resourceId;

    h(String resourceId) {
        this.resourceId = resourceId;
    }

    public DriveId getDriveId() {
        return new DriveId(resourceId);
    }

    /** getMetadata. */
    public PendingResult<a> b(GoogleApiClient client) {
        File file = c.folder(client, resourceId);
        if (file == null || !file.isFile()) {
            return new PendingResult<>(new a(Status.RESOURCE_NOT_AVAILABLE, null));
        }
        return new PendingResult<>(new a(Status.SUCCESS,
                new l(getDriveId(), file.getName(), file.length())));
    }
}
