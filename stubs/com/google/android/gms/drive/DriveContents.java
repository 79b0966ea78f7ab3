// Stands in for Google Drive's DriveContents, which no registry serves: the bytes
// of a file being made, buffered in memory until a folder's createFile stores them.
package com.google.android.gms.drive;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

public final class DriveContents {
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    DriveContents() {
    }

    /** The stream to write the contents to. */
    public OutputStream getOutputStream() {
        return buffer;
    }

    byte[] bytes() {
        return buffer.toByteArray();
    }
}
