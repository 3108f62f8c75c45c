/*
 * Carries a boolean and two optional binders through a Parcel in SafeParcel format, as fields 1, 2
 * and 3, which FlaggedBinderPairParcelCreator reads back into the constructor. The first binder
 * goes through bv.c5 once, at construction, and is kept as cv. The second is stored raw and goes
 * through u20.c5 each time getSecondBinder is called.
 */
package app.nativead;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.internal.ads.bv;
import com.google.android.gms.internal.ads.cv;
import com.google.android.gms.internal.ads.u20;
import com.google.android.gms.internal.ads.v20;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/** Parcel representing a boolean flag with two associated binders. */
@Deprecated
public final class FlaggedBinderPairParcel extends AbstractSafeParcelable {
  @RecentlyNonNull
  public static final Parcelable.Creator<FlaggedBinderPairParcel> CREATOR =
      new FlaggedBinderPairParcelCreator();

  private final boolean enabled;
  private final cv firstBinder;
  private final IBinder secondBinder;

  FlaggedBinderPairParcel(
      boolean enabled, IBinder firstBinder, IBinder secondBinder) {
    this.enabled = enabled;
    // A null binder stays null instead of being passed to bv.c5.
    this.firstBinder = (firstBinder != null) ? bv.c5(firstBinder) : null;
    this.secondBinder = secondBinder;
  }

  /** Returns the carried flag. */
  public final boolean getEnabled() {
    return enabled;
  }

  /** Returns the first carried binder or {@code null} if none. */
  public final cv getFirstBinder() {
    return firstBinder;
  }

  /** Returns the second carried binder or {@code null} if none. */
  public final v20 getSecondBinder() {
    return (secondBinder == null) ? null : u20.c5(secondBinder);
  }

  @Override
  public final void writeToParcel(@RecentlyNonNull Parcel dest, int flags) {
    int start = SafeParcelWriter.beginObjectHeader(dest);
    SafeParcelWriter.writeBoolean(dest, 1, getEnabled());
    // asBinder turns the stored cv back into an IBinder. With writeNull false, a null binder is
    // left out of the parcel, and the creator's null default restores it.
    SafeParcelWriter.writeIBinder(dest, 2, (firstBinder == null) ? null : firstBinder.asBinder(), false);
    SafeParcelWriter.writeIBinder(dest, 3, secondBinder, false);
    SafeParcelWriter.finishObjectHeader(dest, start);
  }
}
