/*
 * Stand-in for the ad request and its builder. The ads SDK is closed and not rebuilt here: the
 * request carries nothing and is never sent.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    /** The request's builder. */
    public static final class Builder {

        /** Builds the request. */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
