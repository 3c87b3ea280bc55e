/*
 * Listens to an edge tip of HomeShortcutController and reacts to two events. Each drag fraction
 * change is saved to SharedPreferences at the card's stored location, where newWordsCard or
 * fenmeTroCard holds the context, preferences file name and key, and PositionRestoreTask reads it
 * back later. onDone runs the matching PopupStateTask once the user is logged in.
 */
package app.bluetooth;

import android.content.Context;
import android.content.SharedPreferences;

import app.logview.ActionListener;
import app.logview.FractionListener;

public final class PositionPrefsListener implements ActionListener, FractionListener {
    public final int kind;
    public final HomeShortcutController owner;

    public PositionPrefsListener(HomeShortcutController deviceBinding, int i) {
        this.kind = i;
        this.owner = deviceBinding;
    }

    @Override
    public void onFractionChanged(float f) {
        // Kind 2 saves the new-words card position; every other kind saves the fenmeTro card.
        switch (kind) {
            case 2:
                HomeShortcutController deviceBinding = owner;
                Context context = (Context) deviceBinding.newWordsCard.first;
                SharedPreferences.Editor editor = context.getSharedPreferences(
                        (String) deviceBinding.newWordsCard.second, 0).edit();
                // Clamped to 0..1, e.g. 1.3 is saved as 1.0 and -0.2 as 0.0; apply writes
                // asynchronously.
                editor.putFloat((String) deviceBinding.newWordsCard.third,
                        Math.max(0.0f, Math.min(1.0f, f))).apply();
                return;
            default:
                HomeShortcutController deviceBinding2 = owner;
                Context context2 = (Context) deviceBinding2.fenmeTroCard.first;
                SharedPreferences.Editor editor2 = context2.getSharedPreferences(
                        (String) deviceBinding2.fenmeTroCard.second, 0).edit();
                editor2.putFloat((String) deviceBinding2.fenmeTroCard.third,
                        Math.max(0.0f, Math.min(1.0f, f))).apply();
                return;
        }
    }

    @Override
    public void onDone() {
        int i = kind;
        HomeShortcutController deviceBinding = owner;
        switch (i) {
            // Kind 0 triggers the right tip action (PopupStateTask 3); every other kind triggers
            // the left one (4).
            case 0:
                PopupStateTask popupStateTask = new PopupStateTask(deviceBinding, 3);
                deviceBinding.homeActivity.runWhenLoggedIn(popupStateTask);
                return;
            default:
                PopupStateTask popupStateTask2 = new PopupStateTask(deviceBinding, 4);
                deviceBinding.homeActivity.runWhenLoggedIn(popupStateTask2);
                return;
        }
    }
}
