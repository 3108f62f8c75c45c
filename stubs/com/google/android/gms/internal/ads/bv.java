/*
 * Stand-in for the ads stub that turns a raw binder into a cv, under the name the code uses.
 * The ads SDK is closed and not rebuilt here: c5 wraps the binder so that asBinder() hands it back.
 */
package com.google.android.gms.internal.ads;

import android.os.IBinder;

public final class bv {

    private bv() {
    }

    /** Returns a cv over the binder, or null for a null binder. */
    public static cv c5(final IBinder binder) {
        if (binder == null) {
            return null;
        }
        return new cv() {
            @Override
            public IBinder asBinder() {
                return binder;
            }
        };
    }
}
