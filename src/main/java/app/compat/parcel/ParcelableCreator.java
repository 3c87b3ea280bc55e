/*
 * Rebuilds saved state from a parcel and makes arrays for it; both methods switch on the same
 * kind, which is fixed when the creator is built.
 */
package app.compat.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import app.ui.scroll.ScrollViewSavedState;

/**
 * Creates saved states from a parcel, by kind: kind 12 creates a ScrollViewSavedState.
 */
public final class ParcelableCreator implements Parcelable.Creator {
    public final int kind;

    public ParcelableCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        switch (kind) {
            case 12:
                return new ScrollViewSavedState(parcel);
            default:
                // Any other kind throws, so a creator built with it fails on its first restore.
                throw new IllegalArgumentException("Unknown creator kind " + kind);
        }
    }

    @Override
    public Object[] newArray(int size) {
        switch (kind) {
            case 12:
                // The array's element type matches what createFromParcel returns for the same
                // kind.
                return new ScrollViewSavedState[size];
            default:
                throw new IllegalArgumentException("Unknown creator kind " + kind);
        }
    }
}
