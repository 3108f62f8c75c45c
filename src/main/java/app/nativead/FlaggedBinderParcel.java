/*
 * Carries a boolean and one optional binder through a Parcel in SafeParcel format, as fields 1 and
 * 2, which FlaggedBinderParcelCreator reads back. The binder is kept raw and goes through u20.c5
 * on every getBinder call.
 */
package app.nativead;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.internal.ads.u20;
import com.google.android.gms.internal.ads.v20;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/** Parcel representing a boolean flag with an associated binder. */
public final class FlaggedBinderParcel extends AbstractSafeParcelable {
  @RecentlyNonNull
  public static final Parcelable.Creator<FlaggedBinderParcel> CREATOR =
      new FlaggedBinderParcelCreator();

  private final boolean enabled;
  private final IBinder binder;

  FlaggedBinderParcel(boolean enabled, IBinder binder) {
    this.enabled = enabled;
    this.binder = binder;
  }

  /** Returns the carried flag. */
  public boolean getEnabled() {
    return enabled;
  }

  /** Returns the carried binder or {@code null} if none. */
  public final v20 getBinder() {
    return (binder == null) ? null : u20.c5(binder);
  }

  @Override
  public final void writeToParcel(@RecentlyNonNull Parcel dest, int flags) {
    int start = SafeParcelWriter.beginObjectHeader(dest);
    SafeParcelWriter.writeBoolean(dest, 1, getEnabled());
    // With writeNull false, a null binder is omitted, and the creator then leaves it at its null
    // default.
    SafeParcelWriter.writeIBinder(dest, 2, binder, false);
    SafeParcelWriter.finishObjectHeader(dest, start);
  }
}
