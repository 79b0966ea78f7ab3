// Stand-in for the ads helper's AdStatus: ads are never available.
package com.ads.helper;

import android.content.Context;

public final class AdStatus {

    private AdStatus() {
    }

    public static boolean isAvailable(Context context) {
        return false;
    }
}
