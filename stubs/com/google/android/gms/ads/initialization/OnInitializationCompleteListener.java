/*
 * Stand-in for the ads' initialization-complete listener. The ads SDK is closed and not rebuilt
 * here.
 */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {

    /** Called once the ads are initialized. */
    void onInitializationComplete(InitializationStatus status);
}
