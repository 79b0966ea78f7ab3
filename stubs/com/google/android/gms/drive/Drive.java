// Stands in for Google Drive's com.google.android.gms.drive.Drive, which no registry serves: the
// Api for addApi, the two scopes for addScope, and the DriveApi of the local Drive stand-in.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Drive {
    /** The Drive API, for GoogleApiClient.Builder.addApi. */
    public static final Api API = new Api("Drive.API");
    /** The drive.file scope. */
    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");
    /** The drive.appdata scope. */
    public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");
    public static final DriveApi DriveApi = new DriveApi();

    private Drive() {
    }
}
