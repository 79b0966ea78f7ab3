// Stand-in for the ads helper's InterstitialAdLoader: never loads or shows an ad.
package com.ads.helper;

import android.content.Context;

public class InterstitialAdLoader {

    private final Context context;
    private String adUnitId;
    private boolean autoShow;

    public InterstitialAdLoader(Context context) {
        this.context = context;
    }

    public InterstitialAdLoader setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
        return this;
    }

    public InterstitialAdLoader setAutoShow(boolean autoShow) {
        this.autoShow = autoShow;
        return this;
    }

    /** Loads nothing. */
    public void load() {
    }

    /** Shows nothing. */
    public void show() {
    }

    /** Releases the ad: there is nothing to release. */
    public void release() {
    }
}
