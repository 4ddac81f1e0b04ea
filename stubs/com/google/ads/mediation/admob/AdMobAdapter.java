package com.google.ads.mediation.admob;

/**
 * Stand-in for the AdMob mediation adapter (the ad service can't be rebuilt here). AdmobUtils
 * only names its class as the key for the request's network extras.
 */
public final class AdMobAdapter {

    private AdMobAdapter() {
    }
}
