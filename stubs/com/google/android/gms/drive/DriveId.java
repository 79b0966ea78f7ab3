// Stands in for Google Drive's com.google.android.gms.drive.DriveId, which no registry serves.
// In the local Drive stand-in a resource id is the folder's or file's path relative to the drive
// folder, and "root" is the drive folder itself. A test makes one with new DriveId("DriveSample").
package com.google.android.gms.drive;

import android.os.Parcel;
import android.os.Parcelable;

public final class DriveId implements Parcelable {
    private static final String PREFIX = "DriveId:";

    private final String resourceId;

    public DriveId(String resourceId) {
        if (resourceId == null) {
            throw new IllegalArgumentException("resourceId is null");
        }
        this.resourceId = resourceId;
    }

    public String getResourceId() {
        return resourceId;
    }

    /** Encodes this id to a string that decodeFromString decodes. */
    public String encodeToString() {
        return PREFIX + resourceId;
    }

    /** Decodes a string made by encodeToString. */
    public static DriveId decodeFromString(String encoded) {
        if (encoded == null || !encoded.startsWith(PREFIX)) {
            throw new IllegalArgumentException("not an encoded DriveId: " + encoded);
        }
        return new DriveId(encoded.substring(PREFIX.length()));
    }

    /** The folder this id names. */
    public DriveFolder asDriveFolder() {
        return new DriveFolder(resourceId);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DriveId && ((DriveId) o).resourceId.equals(resourceId);
    }

    @Override
    public int hashCode() {
        return resourceId.hashCode();
    }

    @Override
    public String toString() {
        return encodeToString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(resourceId);
    }

    public static final Creator<DriveId> CREATOR = new Creator<DriveId>() {
        @Override
        public DriveId createFromParcel(Parcel in) {
            return new DriveId(in.readString());
        }

        @Override
        public DriveId[] newArray(int size) {
            return new DriveId[size];
        }
    };
}
