/*
 * Serves two unrelated roles. As an accessibility command, built by the first constructor, it
 * moves a side sheet to a state. As a listener registry, built by the second, it reports a status
 * code and message as a failure for kind 0 or as a status for any other kind.
 */
package ble;

import android.view.View;

import androidx.core.view.accessibility.AccessibilityViewCommand;

import com.google.android.material.sidesheet.SideSheetBehavior;

public final class SideSheetStateSetter implements ListenerRegistry, AccessibilityViewCommand {
    public final int kind;
    public final int state;
    public final Object sheet;

    public SideSheetStateSetter(SideSheetBehavior sideSheet, int targetState) {
        kind = 2;
        this.sheet = sideSheet;
        state = targetState;
    }

    /**
     * The side sheet settles at the state; setState refuses the transient states 1 and 2 and waits
     * for a pending layout pass.
     */
    @Override
    public boolean perform(View view, CommandArguments arguments) {
        ((SideSheetBehavior) this.sheet).setState(this.state);
        return true;
    }

    @Override
    public void addListener(BleListener listener) {
        switch (kind) {
            case 0:
                // Both branches cast sheet to String, so only instances built by the string
                // constructor can be used here.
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
