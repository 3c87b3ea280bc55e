package ui.dialog;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.FontResourcesParserCompat.FontFileResourceEntry;
import androidx.core.view.accessibility.AccessibilityViewCommand;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Which fields mean what depends on the constructor used. Each method casts data to the type its
 * constructor stored, so calling it on a builder made another way throws ClassCastException.
 */
public final class DialogBuilder implements AccessibilityViewCommand {
    // Holds the value array, the dialog params, a list, a font array or the behaviour, depending on the constructor.
    public final Object data;
    public int flags;

    public DialogBuilder() {
        // Ten value slots; bit i of flags records that slot i has been set.
        this.data = new int[10];
    }

    public DialogBuilder(BottomSheetBehavior bottomSheetBehavior, int state) {
        this.data = bottomSheetBehavior;
        this.flags = state;
    }

    public DialogBuilder(Context context) {
        // The builder resolves the dialog theme, so the dialog and its wrapped context use the
        // same theme.
        this.data = new AlertDialog.Builder(context);
    }

    public DialogBuilder(ArrayList arrayList) {
        this.data = arrayList;
    }

    public DialogBuilder(int flags, FontFileResourceEntry[] fonts) {
        this.flags = flags;
        this.data = fonts;
    }

    /**
     * Only valid for a builder made from a Context. The AlertDialog.Builder in data applies what
     * the callers set on it: a custom title view wins over the title text and icon, the negative
     * button gets no click listener, touch-outside cancelling follows cancelable, and only the
     * dismiss listener is kept.
     */
    public AlertDialog create() {
        return ((AlertDialog.Builder) this.data).create();
    }

    public int getFlagValue() {
        // Bit 128 is the bit for slot 7, so slot 7 is read only after setEntry(7, ...); otherwise
        // 65535 is returned.
        return (this.flags & 128) != 0 ? ((int[]) this.data)[7] : 65535;
    }

    public boolean hasNext() {
        // flags serves as the current index into the list here.
        return this.flags < ((ArrayList) this.data).size();
    }

    public void copyFrom(DialogBuilder other) {
        // Only slots marked set in other are copied; slots this builder already holds and other
        // lacks stay unchanged.
        for (int i = 0; i < 10; i++) {
            if ((other.flags & (1 << i)) != 0) {
                setEntry(i, ((int[]) other.data)[i]);
            }
        }
    }

    public void setEntry(int id, int value) {
        // Ids outside 0..9 are ignored with no error, and neither the slot nor the flag bit
        // changes.
        if (id >= 0 && id < ((int[]) this.data).length) {
            this.flags = (1 << id) | this.flags;
            ((int[]) this.data)[id] = value;
        }
    }

    @Override
    public boolean perform(View view, CommandArguments arguments) {
        ((BottomSheetBehavior) this.data).setState(this.flags);
        return true;
    }

    public DialogBuilder(int flags, ArrayList arrayList) {
        // The list is copied and wrapped, so later changes to the caller's list are not seen and
        // this list cannot be changed.
        this.data = Collections.unmodifiableList(new ArrayList(arrayList));
        this.flags = flags;
    }
}
