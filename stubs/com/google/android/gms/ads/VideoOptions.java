/*
 * Stand-in for the ads' video options, the type NativeAdOptions carries. The ads SDK is closed
 * and not rebuilt here; the code reads nothing from the options.
 */
package com.google.android.gms.ads;

public final class VideoOptions {
}
