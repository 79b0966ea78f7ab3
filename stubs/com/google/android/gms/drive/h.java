// Stands in for Google Drive's DriveFile (shrunk name h), which no registry serves: a file of the
// local Drive stand-in, named by its resource id. b(client) gives its metadata as h.a.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;

public final class h {
    /** Result of getMetadata. */
    public static final class a implements Result {
        private final Status status;
        private final l metadata;

        a(Status status, l metadata) {
            this.status = status;
            this.metadata = metadata;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        /** The metadata, or null on failure. */
        public l a() {
            return metadata;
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
