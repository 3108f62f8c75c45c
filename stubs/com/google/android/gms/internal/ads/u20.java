/*
 * Stand-in for the ads stub that turns a raw binder into a v20, under the name the code uses.
 * The ads SDK is closed and not rebuilt here: c5 wraps the binder so that asBinder() hands it back.
 */
package com.google.android.gms.internal.ads;

import android.os.IBinder;

public final class u20 {

    private u20() {
    }

    /** Returns a v20 over the binder, or null for a null binder. */
    public static v20 c5(final IBinder binder) {
        if (binder == null) {
            return null;
        }
        return new v20() {
            @Override
            public IBinder asBinder() {
                return binder;
            }
        };
    }
}
