/*
 * Stand-in for an ads binder interface (a native ad's remote object), under the name the code
 * uses. The ads SDK is closed and not rebuilt here: the interface only hands back its binder.
 */
package com.google.android.gms.internal.ads;

import android.os.IInterface;

public interface cv extends IInterface {
}
