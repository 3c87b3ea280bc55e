package ui.dialog;

import core.ViewCommand;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertController$RecycleListView;
import androidx.appcompat.app.b;
import androidx.appcompat.app.c_2;
import androidx.appcompat.app.e_2;
import androidx.appcompat.app.f_2;
import androidx.appcompat.app.g_2;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import input.DialogKeyListener;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Which fields mean what depends on the constructor used. Each method casts data to the type its
 * constructor stored, so calling it on a builder made another way throws ClassCastException.
 */
public final class DialogBuilder implements ViewCommand {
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
        // The resolved theme is kept in flags and passed to the dialog in create, so the dialog
        // and its wrapped context use the same theme.
        int theme = g_2.g(context, 0);
        this.flags = theme;
        this.data = new c_2(new ContextThemeWrapper(context, g_2.g(context, theme)));
    }

    public DialogBuilder(ArrayList arrayList) {
        this.data = arrayList;
    }

    public DialogBuilder(int flags, FontRequest[] fonts) {
        this.flags = flags;
        this.data = fonts;
    }

    /**
     * Only valid for a builder made from a Context. A custom title view wins: when it is set, the
     * title text and icon in params are not applied.
     */
    public g_2 create() {
        c_2 params = (c_2) this.data;
        g_2 dialog = new g_2(params.a, this.flags);
        View customTitleView = params.e;
        f_2 controller = dialog.e;
        if (customTitleView != null) {
            controller.w = customTitleView;
        } else {
            CharSequence title = params.d;
            if (title != null) {
                controller.d = title;
                TextView titleView = controller.u;
                if (titleView != null) {
                    titleView.setText(title);
                }
            }
            Drawable icon = params.c;
            if (icon != null) {
                controller.s = icon;
                ImageView iconView = controller.t;
                if (iconView != null) {
                    iconView.setVisibility(0);
                    controller.t.setImageDrawable(icon);
                }
            }
        }
        CharSequence message = params.f;
        if (message != null) {
            controller.e = message;
            TextView messageView = controller.v;
            if (messageView != null) {
                messageView.setText(message);
            }
        }
        CharSequence positiveText = params.g;
        if (positiveText != null) {
            controller.c(-1, positiveText, params.h);
        }
        CharSequence negativeText = params.i;
        if (negativeText != null) {
            // The negative button never gets a click listener from params.
            controller.c(-2, negativeText, null);
        }
        if (params.m != null) {
            AlertController$RecycleListView listView = (AlertController$RecycleListView) params.b.inflate(controller.A, (ViewGroup) null);
            int itemLayout = params.p ? controller.B : controller.C;
            Object adapter = params.m;
            controller.x = adapter != null ? (ListAdapter) adapter : new e_2(params.a, itemLayout, android.R.id.text1, (CharSequence[]) null);
            controller.y = params.q;
            if (params.n != null) {
                listView.setOnItemClickListener(new b(params, controller));
            }
            if (params.p) {
                // A list built with params.p set allows one checked item (CHOICE_MODE_SINGLE).
                listView.setChoiceMode(1);
            }
            controller.f = listView;
        }
        View view = params.o;
        if (view != null) {
            controller.g = view;
            controller.h = false;
        }
        dialog.setCancelable(params.j);
        // Touch-outside cancelling is turned on only for cancelable dialogs; it is never
        // explicitly turned off.
        if (params.j) {
            dialog.setCanceledOnTouchOutside(true);
        }
        // Any cancel listener is always cleared; only the dismiss listener from params is kept.
        dialog.setOnCancelListener((DialogInterface.OnCancelListener) null);
        dialog.setOnDismissListener(params.k);
        DialogKeyListener keyListener = params.l;
        if (keyListener != null) {
            dialog.setOnKeyListener(keyListener);
        }
        return dialog;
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
    public boolean onClick(View view) {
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
