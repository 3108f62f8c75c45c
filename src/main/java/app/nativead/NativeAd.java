/*
 * Declares the read-only surface of a loaded native ad: text assets, an icon and images typed as
 * DocumentPaths, store, star rating, price, a video controller and extras. It also declares a
 * listener through which a loaded ad is delivered. Every getter is abstract and annotated
 * non-null, so subclasses must supply the values.
 */
package app.nativead;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.ads.VideoController;

import java.util.List;

@Deprecated
public abstract class NativeAd {
  @Deprecated
  public interface OnNativeAdLoadedListener {

    void onNativeAdLoaded(@RecentlyNonNull NativeAd ad);
  }

  @RecentlyNonNull
  public abstract String getHeadline();

  @RecentlyNonNull
  public abstract String getBody();

  @RecentlyNonNull
  public abstract String getCallToAction();


  @RecentlyNonNull
  public abstract String getAdvertiser();

  @RecentlyNonNull
  public abstract DocumentPaths getIcon();

  @RecentlyNonNull
  public abstract List<DocumentPaths> getImages();

  @RecentlyNonNull
  public abstract String getStore();

  @RecentlyNonNull
  public abstract Double getStarRating();


  @RecentlyNonNull
  public abstract String getPrice();

  @Deprecated
  @RecentlyNonNull
  public abstract VideoController getVideoController();

  @RecentlyNonNull
  public abstract Object getExtras();

}
