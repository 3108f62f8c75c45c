package app.nativead;

import androidx.annotation.RecentlyNonNull;
import androidx.annotation.RecentlyNullable;

import com.google.android.gms.ads.VideoOptions;

@Deprecated
public final class NativeAdOptions {
  private final boolean returnUrlsForImageAssets;
  private final int imageOrientation;
  private final int mediaAspectRatio;
  private final boolean requestMultipleImages;
  private final int adChoicesPlacement;
  private final VideoOptions videoOptions;
  private final boolean requestCustomMuteThisAd;


  /**
   * Copies the builder's values at build time, so later setter calls do not change this instance.
   */
  NativeAdOptions(Builder builder) {
    this.returnUrlsForImageAssets = builder.returnUrlsForImageAssets;
    this.imageOrientation = builder.imageOrientation;
    this.mediaAspectRatio = builder.mediaAspectRatio;
    this.requestMultipleImages = builder.requestMultipleImages;
    this.adChoicesPlacement = builder.adChoicesPlacement;
    this.videoOptions = builder.videoOptions;
    this.requestCustomMuteThisAd = builder.requestCustomMuteThisAd;
  }


  /** @return which corner the ad choices icon will be rendered in. */
  public int getAdChoicesPlacement() {
    return adChoicesPlacement;
  }

  @Deprecated
  public int getImageOrientation() {
    return imageOrientation;
  }

  /** @return The aspect ratio of media content to request. */
  public int getMediaAspectRatio() {
    return mediaAspectRatio;
  }

  /** @return {@link VideoOptions} for the native ad. */
  @RecentlyNullable
  public VideoOptions getVideoOptions() {
    return videoOptions;
  }

  /**
   * Indicates whether to request multiple images.
   */
  public boolean getRequestMultipleImages() {
    return requestMultipleImages;
  }

  /**
   * Indicates whether to return URLs for image assets.
   */
  public boolean getReturnUrlsForImageAssets() {
    return returnUrlsForImageAssets;
  }

  /**
   * False unless setRequestCustomMuteThisAd(true) was called on the builder.
   */
  public final boolean getRequestCustomMuteThisAd() {
    return requestCustomMuteThisAd;
  }


  /** A builder class that can be used to construct instances of {@link NativeAdOptions}. */
  public static final class Builder {
    private boolean returnUrlsForImageAssets = false;
    /**
     * Image orientation stays -1 unless setImageOrientation is called.
     */
    private int imageOrientation = -1;
    private int mediaAspectRatio = 0;
    private boolean requestMultipleImages = false;
    /**
     * Placement starts at 1 and is kept unless setAdChoicesPlacement overrides it.
     */
    private int adChoicesPlacement = 1;
    /**
     * Stays null unless setVideoOptions is called, which is why getVideoOptions is nullable.
     */
    private VideoOptions videoOptions;
    private boolean requestCustomMuteThisAd = false;

    /** Creates a {@link NativeAdOptions} with the current state of the {@link Builder}. */
    @RecentlyNonNull
    public NativeAdOptions build() {
      // Each call makes a new instance from the current state, so one builder can produce several
      // options objects.
      return new NativeAdOptions(this);
    }

    /** Sets which corner the ad choices icon will be rendered in. */
    @RecentlyNonNull
    public Builder setAdChoicesPlacement(int adChoicesPlacement) {
      // Stores any int as given; no range check is done here or in build().
      this.adChoicesPlacement = adChoicesPlacement;
      return this;
    }

    /** Sets the image orientation to request. */
    @Deprecated
    @RecentlyNonNull
    public Builder setImageOrientation(int imageOrientation) {
      this.imageOrientation = imageOrientation;
      return this;
    }

    /** Sets the aspect ratio of media content to request. */
    @RecentlyNonNull
    public Builder setMediaAspectRatio(int mediaAspectRatio) {
      this.mediaAspectRatio = mediaAspectRatio;
      return this;
    }

    /** Sets the flag to indicate whether to request a custom mute option. */
    @RecentlyNonNull
    public Builder setRequestCustomMuteThisAd(boolean requestCustomMuteThisAd) {
      this.requestCustomMuteThisAd = requestCustomMuteThisAd;
      return this;
    }

    /** Sets the flag to indicate whether to request multiple images. */
    @RecentlyNonNull
    public Builder setRequestMultipleImages(boolean requestMultipleImages) {
      this.requestMultipleImages = requestMultipleImages;
      return this;
    }

    /** Sets the flag to indicate whether to return URLs for image assets. */
    @RecentlyNonNull
    public Builder setReturnUrlsForImageAssets(boolean returnUrlsForImageAssets) {
      this.returnUrlsForImageAssets = returnUrlsForImageAssets;
      return this;
    }

    /** Sets the {@link VideoOptions} for the native ad. */
    @RecentlyNonNull
    public Builder setVideoOptions(@RecentlyNonNull VideoOptions videoOptions) {
      this.videoOptions = videoOptions;
      return this;
    }
  }
}
