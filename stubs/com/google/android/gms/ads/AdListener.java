package com.google.android.gms.ads;

/**
 * Stand-in for the ads SDK's listener (the ad service can't be rebuilt here): the five events
 * AdmobUtils overrides, each doing nothing by default. The stand-in ads only ever call
 * onAdFailedToLoad; the other events reach a listener only when a test calls them.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdClosed() {
    }
}
