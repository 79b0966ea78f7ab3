/*
 * Base fragment that builds and loads an interstitial ad without showing it as soon as it is
 * attached, then calls the subclass's setupViews once the view exists. It keeps the attaching
 * context so that getContext keeps returning it even after detach. Subclasses supply a menu id and
 * their view setup, and use findView to reach children of the inflated view.
 */
package com.example.vutha.audiorecord.view.custom;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.ads.helper.InterstitialAdLoader;
import com.recorder.music.soundrecorder.R;

public abstract class BaseFragment extends Fragment {

    private InterstitialAdLoader interstitialAd;
    private Context appContext = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        appContext = context;
        initAdManager(appContext);
    }

    private void initAdManager(Context context) {
        interstitialAd = new InterstitialAdLoader(context)
                .setAdUnitId(getString(R.string.admob_full_id))
                .setAutoShow(false);
        interstitialAd.load();
    }

    public void releaseAds() {
        if (interstitialAd != null) {
            interstitialAd.release();
        }
    }

    @Override
    public Context getContext() {
        if (appContext != null) return appContext;
        return super.getContext();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupViews();
    }

    public abstract int getMenuId();

    public abstract void setupViews();

    /**
     * getView() is null before onCreateView returns a view and after the view is destroyed, so
     * call this only while the view exists, as setupViews does.
     */
    public <T extends View> T findView(@IdRes int id) {
        return getView().findViewById(id);
    }
}
