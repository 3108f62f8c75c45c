package app.nativead;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class FlaggedBinderPairParcelCreator implements Parcelable.Creator {

  /**
   * Creates a {@link FlaggedBinderPairParcel} from a {@link Parcel}.
   *
   * @param source The parcel to read.
   */
  @Override
  public final Object createFromParcel(Parcel source) {
    // Fields may arrive in any order; each id overwrites its variable.
    int header = SafeParcelReader.validateObjectHeader(source);
    boolean enabled = false;
    IBinder firstBinder = null;
    // Missing binder fields stay null, and a missing flag stays false.
    IBinder secondBinder = null;
    while (source.dataPosition() < header) {
      int fieldHeader = SafeParcelReader.readHeader(source);
      switch (SafeParcelReader.getFieldId(fieldHeader)) {
        case 1:
          enabled = SafeParcelReader.readBoolean(source, fieldHeader);
          break;
        case 2:
          firstBinder = SafeParcelReader.readIBinder(source, fieldHeader);
          break;
        case 3:
          secondBinder = SafeParcelReader.readIBinder(source, fieldHeader);
          break;
        default:
          // Skipping unknown ids keeps parcels with added fields readable.
          SafeParcelReader.skipUnknownField(source, fieldHeader);
          break;
      }
    }
    // Checks the read position against the end recorded in the header.
    SafeParcelReader.ensureAtEnd(source, header);
    return new FlaggedBinderPairParcel(enabled, firstBinder, secondBinder);
  }

  /**
   * Creates an array of {@link FlaggedBinderPairParcel} of the desired length.
   *
   * @param size The length of the array.
   */
  @Override
  public final Object[] newArray(int size) {
    return new FlaggedBinderPairParcel[size];
  }
}
