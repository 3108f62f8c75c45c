/*
 * Stand-in for the banner ad view that activity_main's layout holds. The ads SDK is closed and
 * not rebuilt here: an empty View that loads nothing and shows nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Loads an ad for the request: no network, so nothing is loaded. */
    public void loadAd(AdRequest request) {
    }
}
