package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/**
 * Stand-in for the ads SDK's banner (the ad service can't be rebuilt here). A real View, so
 * AdmobUtils can move it between containers; it stays empty and takes no space. There is no ad
 * server: every load reports onAdFailedToLoad (no fill) on the main thread. A test plays a
 * loaded, opened, left or closed ad by calling the listener from getAdListener(), and reads the
 * last request asked to load from getLoadedRequest(). destroy drops a failure still pending.
 */
public class AdView extends FrameLayout {

    private static final int ERROR_CODE_NO_FILL = 3;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener adListener;
    private AdRequest loadedRequest;

    public AdView(Context context) {
        super(context);
    }

    // No ad server to ask, so the unit id (and the banner's size) need not be kept.
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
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

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
