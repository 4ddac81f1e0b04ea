package com.google.android.gms.ads;

import android.os.Bundle;

/**
 * Stand-in for the ads SDK's request (the ad service can't be rebuilt here). There is no ad
 * server to send it to, so it carries nothing; the Builder takes what AdmobUtils passes.
 */
public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
