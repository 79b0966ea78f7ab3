// Stands in for Google Drive's API holder (com.google.android.gms.drive.Drive, under its shrunk
// name b), which no registry serves: the Api for addApi, the two scopes for addScope, and e, the
// DriveApi (c) of the local Drive stand-in.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public class b {
    /** The Drive API, for GoogleApiClient.Builder.addApi. */
    public static final Api d = new Api("Drive.API");
    /** The drive.file scope. */
    public static final Scope b = new Scope("https://www.googleapis.com/auth/drive.file");
    /** The drive.appdata scope. */
    public static final Scope c = new Scope("https://www.googleapis.com/auth/drive.appdata");
    /** The DriveApi. */
    public static final c e = new c();

    b() {
    }
}
