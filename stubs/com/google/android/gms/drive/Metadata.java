// Stands in for Google Drive's Metadata, which no registry serves: what the local
// Drive stand-in knows of a stored file.
package com.google.android.gms.drive;

public final class Metadata {
    private final DriveId driveId;
    private final String title;
    private final long fileSize;

    Metadata(DriveId driveId, String title, long fileSize) {
        this.driveId = driveId;
        this.title = title;
        this.fileSize = fileSize;
    }

    @Override
    public String toString() {
        return "Metadata{" + driveId.getResourceId() + ", " + fileSize + " bytes}";
    }
}
