package com.google.android.gms.ads;

/**
 * Stand-in for the ads SDK's banner size (the ad service can't be rebuilt here): only BANNER,
 * the size AdmobUtils asks for.
 */
public final class AdSize {

    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
