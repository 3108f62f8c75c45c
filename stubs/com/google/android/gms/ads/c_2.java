/*
 * Stand-in for the ads' request configuration (RequestConfiguration) and its builder, under the
 * names the code uses. The ads SDK is closed and not rebuilt here: the configuration carries nothing.
 */
package com.google.android.gms.ads;

public final class c_2 {

    private c_2() {
    }

    /** The configuration's builder. */
    public static final class a_2 {

        /** Builds the configuration. */
        public c_2 a() {
            return new c_2();
        }
    }
}
