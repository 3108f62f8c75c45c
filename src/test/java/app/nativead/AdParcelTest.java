/*
 * Checks the parcelable classes FlaggedBinderParcel and FlaggedBinderPairParcel by writing them to
 * a Parcel and reading them back through their CREATORs. It also reads parcels built by hand with
 * SafeParcelWriter that carry unknown field ids, and checks NativeAdOptions.Builder's defaults and
 * setters. reparcel is the round trip that the first parcel test uses.
 */
package app.nativead;

import android.os.Binder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.google.android.gms.ads.VideoOptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdParcelTest {
    /**
     * Two distinct Binder objects, so assertSame can tell which one came back in each slot.
     */
    private final Binder a = new Binder(), b = new Binder();

    private static <T> T reparcel(Parcelable p, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        p.writeToParcel(parcel, 0);
        // Rewinds to the start so createFromParcel reads what was just written; without it,
        // reading would begin at the end of the data.
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    /** Flag and binders survive writeToParcel and CREATOR; absent binders stay null. */
    @Test
    public void parcelsSurviveWriteAndCreator() {
        FlaggedBinderParcel single = reparcel(new FlaggedBinderParcel(true, a), FlaggedBinderParcel.CREATOR);
        assertTrue(single.getEnabled());
        // The same Binder object comes back, so the check compares identity, not just equality.
        assertSame(a, single.getBinder().asBinder());

        FlaggedBinderPairParcel pair = reparcel(new FlaggedBinderPairParcel(true, a, b), FlaggedBinderPairParcel.CREATOR);
        assertTrue(pair.getEnabled());
        assertSame(a, pair.getFirstBinder().asBinder());
        assertSame(b, pair.getSecondBinder().asBinder());

        FlaggedBinderPairParcel empty = reparcel(new FlaggedBinderPairParcel(false, null, null), FlaggedBinderPairParcel.CREATOR);
        assertFalse(empty.getEnabled());
        assertNull(empty.getFirstBinder());
        assertNull(empty.getSecondBinder());
    }

    /** Fields with ids the creators don't know, before and after the known ones, are skipped. */
    @Test
    public void unknownFieldIdsAreSkipped() {
        FlaggedBinderParcel single = FlaggedBinderParcel.CREATOR.createFromParcel(withUnknownFields(false));
        assertTrue(single.getEnabled());
        assertSame(a, single.getBinder().asBinder());

        FlaggedBinderPairParcel pair = FlaggedBinderPairParcel.CREATOR.createFromParcel(withUnknownFields(true));
        assertTrue(pair.getEnabled());
        assertSame(a, pair.getFirstBinder().asBinder());
        assertSame(b, pair.getSecondBinder().asBinder());
    }

    private Parcel withUnknownFields(boolean pair) {
        Parcel parcel = Parcel.obtain();
        // beginObjectHeader opens the object and finishObjectHeader closes it with its length,
        // which gives the frame the creators read within.
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        // Id 9 comes before every known field, and id 7 below sits between binder 2 and binder 3
        // of the pair.
        SafeParcelWriter.writeString(parcel, 9, "added later", false);
        // Ids 1, 2 and 3 are the flag, the first binder and the second binder, as the assertions
        // read them.
        SafeParcelWriter.writeBoolean(parcel, 1, true);
        SafeParcelWriter.writeIBinder(parcel, 2, a, false);
        SafeParcelWriter.writeLong(parcel, 7, 42L);
        // Only the pair reads id 3, so the single parcel leaves it out.
        if (pair) SafeParcelWriter.writeIBinder(parcel, 3, b, false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
        // Rewinds as reparcel does, since the creator reads from the current position.
        parcel.setDataPosition(0);
        return parcel;
    }

    /** The builder's defaults (orientation -1, placement 1), and each setter reaching build(). */
    @Test
    public void nativeAdOptionsBuilder() {
        NativeAdOptions d = new NativeAdOptions.Builder().build();
        assertEquals(-1, d.getImageOrientation());
        assertEquals(1, d.getAdChoicesPlacement());
        assertEquals(0, d.getMediaAspectRatio());
        assertNull(d.getVideoOptions());
        assertFalse(d.getReturnUrlsForImageAssets() || d.getRequestMultipleImages() || d.getRequestCustomMuteThisAd());

        VideoOptions video = new VideoOptions();
        // The values 2, 3 and 4 differ from the defaults and from each other, so a value that
        // lands in the wrong field fails.
        NativeAdOptions o = new NativeAdOptions.Builder().setImageOrientation(2).setAdChoicesPlacement(3)
                .setMediaAspectRatio(4).setVideoOptions(video).setReturnUrlsForImageAssets(true)
                .setRequestMultipleImages(true).setRequestCustomMuteThisAd(true).build();
        assertEquals(2, o.getImageOrientation());
        assertEquals(3, o.getAdChoicesPlacement());
        assertEquals(4, o.getMediaAspectRatio());
        // The built options hold the very VideoOptions instance that was passed in.
        assertSame(video, o.getVideoOptions());
        assertTrue(o.getReturnUrlsForImageAssets() && o.getRequestMultipleImages() && o.getRequestCustomMuteThisAd());
    }
}
