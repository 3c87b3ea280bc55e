package ble;

import viewaction.ViewAction;
import viewcompat.ViewCompat2;

import android.view.View;
import android.view.ViewParent;

import app.recognition.ui.DeferredAction;

import text.StringHelper;

import com.google.android.material.sidesheet.SideSheetBehavior;

/**
 * Has two roles. With kind 2 it sets a side-sheet state as a view action; otherwise it reports a
 * failure (kind 0) or a status to a listener.
 */
public final class SideSheetStateSetter implements ListenerRegistry, ViewAction {
    public final int kind;
    public final int state;
    public final Object sheet;

    public SideSheetStateSetter(SideSheetBehavior sideSheet, int targetState) {
        kind = 2;
        this.sheet = sideSheet;
        state = targetState;
    }

    @Override
    public boolean perform(View view) {
        SideSheetBehavior sheet = (SideSheetBehavior) this.sheet;
        sheet.getClass();
        int state = this.state;
        // States 1 and 2 are transient, so requesting them throws IllegalArgumentException.
        if (state == 1 || state == 2) {
            throw new IllegalArgumentException(StringHelper.appendAll(state == 1 ? "DRAGGING" : "SETTLING",
                    " should not be set externally.", new StringBuilder("STATE_")));
        }
        if (sheet.o != null && sheet.o.get() != null) {
            View child = (View) sheet.o.get();
            Runnable runnable = new DeferredAction(sheet, state, 4);
            ViewParent parent = child.getParent();
            // Wait for a pending layout pass before settling.
            if (parent != null && parent.isLayoutRequested() && ViewCompat2.isLaidOut(child)) {
                child.post(runnable);
            } else {
                runnable.run();
            }
        } else {
            sheet.r(state);
        }
        return true;
    }

    @Override
    public void addListener(BleListener listener) {
        switch (kind) {
            case 0:
                // On the listener path, sheet holds the message string, so these kinds must be
                // built with the string constructor.
                listener.onFailure(state, (String) sheet);
                return;
            default:
                listener.onStatus(state, (String) sheet);
                return;
        }
    }

    public SideSheetStateSetter(String message, int statusCode, int kind) {
        this.kind = kind;
        this.state = statusCode;
        this.sheet = message;
    }
}
