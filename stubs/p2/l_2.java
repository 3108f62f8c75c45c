/*
 * Stand-in for the mobile ads entry point (MobileAds: initialize and setRequestConfiguration),
 * under the name the code imports. The ads SDK is closed and not rebuilt here: nothing is
 * configured, requested or shown.
 */
package p2;

import android.content.Context;

import com.google.android.gms.ads.c_2;

import u2.b_2;

public final class l_2 {

    private l_2() {
    }

    /** Initializes the ads: there is nothing to start, so the listener hears at once that it is done. */
    public static void a(Context context, u2.c_2 listener) {
        listener.a(new b_2() {
        });
    }

    /** Sets the request configuration: no ads are requested, so it is not kept. */
    public static void b(c_2 configuration) {
    }
}
