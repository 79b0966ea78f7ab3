package com.example.vutha.audiorecord.utils;

import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

public class UriUtils {

    /**
     * The absolute folder of a document tree on primary storage: "primary:Music" gives
     * <external storage>/Music. A tree elsewhere gives "/".
     */
    public static String getPathFromTreeUri(Uri treeUri) {
        String[] parts = DocumentsContract.getTreeDocumentId(treeUri).split(":", 2);
        if (!"primary".equalsIgnoreCase(parts[0])) {
            return "/";
        }
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        return parts.length < 2 || parts[1].isEmpty() ? root : root + "/" + parts[1];
    }
}
