// Stand-in for the Google Mobile Ads AdView: never serves an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

/**
 * An empty view. Every load fails: the listener's onAdFailedToLoad(3) (no fill) is posted to the
 * main looper, either when the load is asked for or, if no listener is set yet, when one is set.
 */
public class AdView extends View {

    /** The error code reported for every load: no ad to show. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdListener adListener;
    private boolean failurePending;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        failurePending = true;
        mainHandler.post(this::deliverFailure);
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
        if (listener != null && failurePending) {
            mainHandler.post(this::deliverFailure);
        }
    }

    private void deliverFailure() {
        AdListener listener = adListener;
        if (listener != null && failurePending) {
            failurePending = false;
            listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
    }
}
