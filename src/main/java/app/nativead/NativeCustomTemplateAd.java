/*
 * Declares a custom template ad identified by its template id, with listeners for delivery of a
 * loaded ad and for custom clicks.
 */
package app.nativead;

import androidx.annotation.RecentlyNonNull;

@Deprecated
public interface NativeCustomTemplateAd {
  interface OnCustomTemplateAdLoadedListener {
    void onCustomTemplateAdLoaded(@RecentlyNonNull NativeCustomTemplateAd ad);
  }

  interface OnCustomClickListener {
    void onCustomClick(@RecentlyNonNull NativeCustomTemplateAd ad, @RecentlyNonNull String s);
  }

  @RecentlyNonNull
  String getCustomTemplateId();
}
