// Stands in for Google Drive's com.google.android.gms.drive.Drive, which no registry serves: the
// same holder as b, under the names MainActivity uses (Drive.API, Drive.b, Drive.c, Drive.DriveApi).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;

public final class Drive extends b {
    // Plain d and e are the inherited fields (a qualified b.d would read the field b).
    public static final Api API = d;
    public static final c DriveApi = e;

    private Drive() {
    }
}
