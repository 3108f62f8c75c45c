/*
 * Stand-in for the ads' video controller, the type NativeAd.getVideoController returns. The ads
 * SDK is closed and not rebuilt here.
 */
package com.google.android.gms.ads;

public final class VideoController {
}
