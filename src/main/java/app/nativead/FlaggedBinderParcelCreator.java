package app.nativead;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class FlaggedBinderParcelCreator implements Parcelable.Creator {

  /**
   * Creates a {@link FlaggedBinderParcel} from a {@link Parcel}.
   *
   * @param source The parcel to read.
   */
  @Override
  public final Object createFromParcel(Parcel source) {
    int header = SafeParcelReader.validateObjectHeader(source);
    // Defaults for absent fields: false and a null binder.
    boolean enabled = false;
    IBinder binder = null;
    // header is the end position of the object, so fields are read until it is reached.
    while (source.dataPosition() < header) {
      int fieldHeader = SafeParcelReader.readHeader(source);
      switch (SafeParcelReader.getFieldId(fieldHeader)) {
        case 1:
          enabled = SafeParcelReader.readBoolean(source, fieldHeader);
          break;
        case 2:
          binder = SafeParcelReader.readIBinder(source, fieldHeader);
          break;
        default:
          // Unknown ids are skipped, so parcels carrying extra fields still read.
          SafeParcelReader.skipUnknownField(source, fieldHeader);
          break;
      }
    }
    // Checks that reading stopped exactly at the recorded end.
    SafeParcelReader.ensureAtEnd(source, header);
    return new FlaggedBinderParcel(enabled, binder);
  }

  /**
   * Creates an array of {@link FlaggedBinderParcel} of the desired length.
   *
   * @param size The length of the array.
   */
  @Override
  public final Object[] newArray(int size) {
    return new FlaggedBinderParcel[size];
  }
}
