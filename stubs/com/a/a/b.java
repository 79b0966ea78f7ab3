// Stand-in for the obfuscated interstitial ad manager (com.a.a.b): never loads or shows an ad.
package com.a.a;

import android.content.Context;

public class b {

    private final Context context;
    private String unitId;
    private boolean autoShow;

    public b(Context context) {
        this.context = context;
    }

    /** Sets the ad unit id. */
    public b a(String unitId) {
        this.unitId = unitId;
        return this;
    }

    /** Sets whether a loaded ad shows itself. */
    public b b(boolean autoShow) {
        this.autoShow = autoShow;
        return this;
    }

    /** Loads an ad: there are none, so nothing happens. */
    public void a() {
    }

    /** Releases the ad: there is nothing to release. */
    public void b() {
    }
}
