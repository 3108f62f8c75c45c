/*
 * Stand-in for the ads' request configuration and its builder. The ads SDK is closed and not
 * rebuilt here: the configuration carries nothing.
 */
package com.google.android.gms.ads;

public final class RequestConfiguration {

    private RequestConfiguration() {
    }

    /** The configuration's builder. */
    public static final class Builder {

        /** Builds the configuration. */
        public RequestConfiguration build() {
            return new RequestConfiguration();
        }
    }
}
