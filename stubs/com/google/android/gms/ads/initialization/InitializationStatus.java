/*
 * Stand-in for the ads' initialization status. The ads SDK is closed and not rebuilt here; the
 * code reads nothing from the status.
 */
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
