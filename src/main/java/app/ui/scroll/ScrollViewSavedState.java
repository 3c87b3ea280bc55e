/*
 * Keeps a scroll view's scrollPosition across state restoration. writeToParcel writes it after the
 * superclass state, and the Parcel constructor must read it back in the same order. CREATOR is a
 * shared ParcelableCreator built with 12.
 */
package app.ui.scroll;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import app.compat.parcel.ParcelableCreator;

public final class ScrollViewSavedState extends View.BaseSavedState {
    public static final Parcelable.Creator<ScrollViewSavedState> CREATOR = new ParcelableCreator(12);
    public int scrollPosition;

    @Override
    public final String toString() {
        return "HorizontalScrollView.SavedState{" + Integer.toHexString(System.identityHashCode(this)) + " scrollPosition=" + this.scrollPosition + "}";
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeInt(this.scrollPosition);
    }

    public ScrollViewSavedState(Parcelable parcelable) {
        super(parcelable);
    }

    public ScrollViewSavedState(Parcel parcel) {
        super(parcel);
        this.scrollPosition = parcel.readInt();
    }
}
