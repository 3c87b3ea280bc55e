/*
 * Handles taps on membership rows in settings. Each listener holds the row's view holder and an
 * action code, both fixed at construction. On click it reads the holder's host to reach its
 * SettingsActivity, then opens either the membership center or the product purchase screen with no
 * transition animation.
 */
package app.membership.adapter;

import android.content.Intent;
import android.view.View;

import app.settings.listeners.ValueParser;

import app.billing.catalog.ProductCatalogLoader;

import com.dalvetro.VoxiGo.controllers.settings.SettingsActivity;
import com.dalvetro.VoxiGo.controllers.settings.personal.MembershipCenterActivity;
import com.dalvetro.VoxiGo.controllers.settings.productpurchase.ProductPurchaseActivity;

public final class MembershipRowClickListener implements View.OnClickListener {
    public final int action;

    public final MembershipViewHolder holder;

    public MembershipRowClickListener(MembershipViewHolder holder, int action) {
        this.action = action;
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        MembershipViewHolder viewHolder = holder;
        // Action 0 opens the membership center, and every other value, negatives included, takes
        // the purchase path. If the host is null, neither branch does anything.
        switch (action) {
            case 0:
                ValueParser host = viewHolder.host;
                if (host != null) {
                    int state = SettingsActivity.DEFAULT_STATE;
                    SettingsActivity settingsActivity = host.activity;
                    // getClass() throws NullPointerException here if the host has no activity, so
                    // no screen is started.
                    settingsActivity.getClass();
                    settingsActivity.startActivity(new Intent(settingsActivity, MembershipCenterActivity.class));
                    settingsActivity.overridePendingTransition(0, 0);
                }
                return;
            default:
                ValueParser host2 = viewHolder.host;
                if (host2 != null) {
                    int state2 = SettingsActivity.DEFAULT_STATE;
                    SettingsActivity settingsActivity2 = host2.activity;
                    settingsActivity2.getClass();
                    // The catalog load starts before the purchase screen is launched.
                    ProductCatalogLoader.instance.loadCatalog(settingsActivity2, false, null);
                    int requestCode = ProductPurchaseActivity.REQUEST_CODE;
                    settingsActivity2.startActivity(new Intent(settingsActivity2, ProductPurchaseActivity.class));
                    settingsActivity2.overridePendingTransition(0, 0);
                }
                return;
        }
    }
}
