package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the ads SDK's full-screen ad (the ad service can't be rebuilt here). There is no
 * ad server: every load reports onAdFailedToLoad (no fill) on the main thread, isLoaded stays
 * false and show does nothing. AdmobUtils keeps no reference to it, so the last one asked to load
 * is kept for tests: a test plays a loaded ad by calling getLastRequested().getAdListener(), and
 * reads its request from getLoadedRequest().
 */
public final class InterstitialAd {

    private static final int ERROR_CODE_NO_FILL = 3;
    private static InterstitialAd lastRequested;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener adListener;
    private AdRequest loadedRequest;

    public InterstitialAd(Context context) {
    }

    public static InterstitialAd getLastRequested() {
        return lastRequested;
    }

    // No ad server to ask, so the unit id (and the banner's size) need not be kept.
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public AdRequest getLoadedRequest() {
        return loadedRequest;
    }

    public void loadAd(AdRequest adRequest) {
        lastRequested = this;
        loadedRequest = adRequest;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
