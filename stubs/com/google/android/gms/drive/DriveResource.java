// Part of the Drive stand-in (no registry serves Drive): Google Drive's DriveResource, a file or
// folder whose metadata can be read.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface DriveResource {
    /** Result of getMetadata. */
    final class MetadataResult extends DriveResult<Metadata> {
        MetadataResult(Status status, Metadata metadata) {
            super(status, metadata);
        }

        /** The metadata, or null on failure. */
        public Metadata getMetadata() {
            return get();
        }
    }

    PendingResult<MetadataResult> getMetadata(GoogleApiClient client);
}
