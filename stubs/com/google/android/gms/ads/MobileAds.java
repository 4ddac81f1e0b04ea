package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the Google Mobile Ads SDK entry point: the ad service can't be rebuilt here, so
 * there is nothing to initialise. Only the call MainActivity makes.
 */
public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
    }
}
