/*
 * Stand-in for the ads' video controller (VideoController), the type NativeAd.getVideoController
 * returns, under the name the code uses. The ads SDK is closed and not rebuilt here.
 */
package com.google.android.gms.ads;

public final class d_2 {
}
