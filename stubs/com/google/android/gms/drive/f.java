// Stands in for Google Drive's DriveFolder (shrunk name f), which no registry serves: a folder of
// the local Drive stand-in, named by its resource id (its path under the drive folder, or
// "root"). a(client, changeSet, contents) stores a file, a(client, changeSet) makes a folder;
// their results are f.a and f.b.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class f {
    /** Result of createFile: a() is the new file, or null on failure. */
    public static final class a extends DriveResult<h> {
        a(Status status, h file) {
            super(status, file);
        }
    }

    /** Result of createFolder: a() is the new folder, or null on failure. */
    public static final class b extends DriveResult<f> {
        b(Status status, f folder) {
            super(status, folder);
        }
    }

    private final String resourceId;

    f(String resourceId) {
        this.resourceId = resourceId;
    }

    /** This folder's DriveId. */
    public DriveId a() {
        return new DriveId(resourceId);
    }

    /** createFile: writes the contents to a file titled as the change set says. */
    public PendingResult<a> a(GoogleApiClient client, n changeSet, d contents) {
        File dir = c.folder(client, resourceId);
        String title = changeSet.getTitle();
        if (dir == null || !dir.isDirectory() || !c.validTitle(title)) {
            return new PendingResult<>(new a(Status.RESOURCE_NOT_AVAILABLE, null));
        }
        try (OutputStream out = new FileOutputStream(new File(dir, title))) {
            out.write(contents.bytes());
        } catch (IOException e) {
            return new PendingResult<>(new a(Status.RESOURCE_NOT_AVAILABLE, null));
        }
        return new PendingResult<>(new a(Status.SUCCESS, new h(c.child(resourceId, title))));
    }

    /** createFolder: makes a folder titled as the change set says. */
    public PendingResult<b> a(GoogleApiClient client, n changeSet) {
        File dir = c.folder(client, resourceId);
        String title = changeSet.getTitle();
        if (dir == null || !dir.isDirectory() || !c.validTitle(title)) {
            return new PendingResult<>(new b(Status.RESOURCE_NOT_AVAILABLE, null));
        }
        File child = new File(dir, title);
        child.mkdirs();
        if (!child.isDirectory()) {
            return new PendingResult<>(new b(Status.RESOURCE_NOT_AVAILABLE, null));
        }
        return new PendingResult<>(new b(Status.SUCCESS, new f(c.child(resourceId, title))));
    }
}
