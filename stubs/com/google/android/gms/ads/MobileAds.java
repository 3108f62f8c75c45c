/*
 * Stand-in for the mobile ads entry point (initialize and setRequestConfiguration). The ads SDK
 * is closed and not rebuilt here: nothing is configured, requested or shown.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {

    private MobileAds() {
    }

    /** Initializes the ads: there is nothing to start, so the listener hears at once that it is done. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        listener.onInitializationComplete(new InitializationStatus() {
        });
    }

    /** Sets the request configuration: no ads are requested, so it is not kept. */
    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }
}
