/*
 * Shows the membership centre, a list of benefit quota items produced by BenefitSummaryBuilder.
 * renderMembership shows the list when the summary is loaded; otherwise it hides the list and may
 * show the summary's subtitle as empty-state text. refreshMembership sets refreshInProgress, which
 * blocks further refreshes, and shows the loading view when there is no cached payload. For a
 * signed-in user it then asks ApiClient for the benefit quota, sending the connected BLE device's
 * MAC text or "". Without a user ID it queues MembershipCenterTask(this, 2) on the UI thread.
 * refreshIfAlive records refreshPending instead of starting a second request, and onStart/onStop
 * pair the BLE listener and the log overlay attach task.
 */
package com.dalvetro.VoxiGo.controllers.settings.personal;

import app.membership.adapter.MembershipListAdapter;

import app.records.ResultHandler;

import ble.BleConnection;

import app.logview.LogOverlayAttachTask;
import app.logview.LogOverlay;

import app.network.ApiClient;
import app.network.AccountManager;
import app.network.VoxiUtils;

import app.settings.listeners.BleConnectionCallback;

import app.util.UserProfile;

import app.json.BenefitSummaryBuilder;
import benefits.BenefitSummary;

import app.personal.MembershipCenterTask;

import app.ui.listeners.ClickHandler;

import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvetro.VoxiGo.R;
import com.dalvetro.VoxiGo.VoxiGoApplication;
import com.dalvetro.VoxiGo.gesture.BaseSwipeBackActivity;

public final class MembershipCenterActivity extends BaseSwipeBackActivity {
    public static final int REQUEST_CODE = 0;

    public BenefitSummaryBuilder summaryBuilder;

    public MembershipListAdapter adapter;

    public TextView titleView;

    public ListView listView;

    public View loadingView;

    public TextView emptyView;

    /**
     * True from the start of refreshMembership; while it is set, refreshMembership returns at
     * once.
     */
    public boolean refreshInProgress;

    /**
     * Set when a refresh is asked for while one is running; refreshMembership clears it when it
     * starts.
     */
    public boolean refreshPending;

    /**
     * A single instance, so the object added to the BLE connection in onStart is the same one
     * removed in onStop.
     */
    public final BleConnectionCallback bleCallback = new BleConnectionCallback(this, 1);

    /**
     * Ignored once the activity is finishing or destroyed; during a running refresh it only sets
     * refreshPending and starts no request.
     */
    public final void refreshIfAlive() {
        if (!isAlive()) {
            return;
        }
        if (this.refreshInProgress) {
            this.refreshPending = true;
            return;
        }
        this.refreshMembership();
    }

    /**
     * allowEmptyState decides only whether the empty text is shown when nothing is loaded; the
     * loading view is hidden in both branches.
     */
    public final void renderMembership(BenefitSummary benefitSummary, boolean allowEmptyState) {
        boolean hasPayload = benefitSummary.loaded;
        String string = "render membership center: hasPayload=" + hasPayload + ", benefitItems=" + benefitSummary.items.size() + ", allowEmptyState=" + allowEmptyState + ", refreshInProgress=" + this.refreshInProgress;
        LogOverlay.INSTANCE.logNet("BENEFIT_QUOTA_RENDER", string);
        if (this.titleView != null) {
            this.titleView.setText(benefitSummary.sectionTitle);
        }
        if (hasPayload) {
            if (this.adapter != null) {
                // The adapter takes the whole summary object as its data, not a copy of its items.
                this.adapter.items = benefitSummary;
                this.adapter.notifyDataSetChanged();
            }
            if (this.listView != null) {
                // 0 is View.VISIBLE and 8 is View.GONE.
                this.listView.setVisibility(0);
            }
            if (this.loadingView != null) {
                this.loadingView.setVisibility(8);
            }
            if (this.emptyView != null) {
                this.emptyView.setVisibility(8);
            }
        } else {
            if (this.adapter != null) {
                this.adapter.items = null;
                this.adapter.notifyDataSetChanged();
            }
            if (this.listView != null) {
                this.listView.setVisibility(8);
            }
            if (this.loadingView != null) {
                this.loadingView.setVisibility(8);
            }
            if (this.emptyView != null) {
                this.emptyView.setText(benefitSummary.sectionSubtitle);
                // With allowEmptyState false, the subtitle is set but the view stays gone, leaving
                // the list, loading view and empty text all hidden.
                this.emptyView.setVisibility(allowEmptyState ? 0 : 8);
            }
        }
    }

    /**
     * Renders whatever the builder already holds without showing the empty text; does nothing
     * before onCreate creates the builder.
     */
    public final void renderFromBuilder() {
        BenefitSummaryBuilder benefitSummaryBuilder = this.summaryBuilder;
        if (benefitSummaryBuilder == null) {
            return;
        }
        this.renderMembership(benefitSummaryBuilder.buildSummary(), false);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_membership_center);
        VoxiUtils.setLightStatusBars(this.getWindow(), true);
        View view = this.findViewById(R.id.membership_root);
        VoxiUtils.applyPaddingFlags(view, true, true, true, true);
        // The builder must exist before renderFromBuilder and refreshMembership below, since both
        // return early without it.
        this.summaryBuilder = new BenefitSummaryBuilder(this);
        this.adapter = new MembershipListAdapter(this.getLayoutInflater(), new ResultHandler(21, this));
        ImageButton button = (ImageButton)this.findViewById(R.id.membership_back_button);
        this.titleView = (TextView)this.findViewById(R.id.membership_title);
        this.listView = (ListView)this.findViewById(R.id.membership_list);
        this.loadingView = this.findViewById(R.id.membership_loading);
        this.emptyView = (TextView)this.findViewById(R.id.membership_empty);
        button.setImageResource(R.drawable.ic_scene_back);
        button.setImageTintList(null);
        button.setOnClickListener(new ClickHandler(10, this));
        if (this.listView != null && this.adapter != null) {
            this.listView.setAdapter(this.adapter);
        }
        // Cached data is drawn first, then the network refresh starts.
        this.renderFromBuilder();
        this.refreshMembership();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // While a refresh runs, re-rendering is skipped so the loading view is not hidden;
        // refreshMembership then returns early on its own guard.
        if (!this.refreshInProgress) {
            this.renderFromBuilder();
        }
        this.refreshMembership();
    }

    @Override
    public final void onStart() {
        super.onStart();
        LogOverlay logOverlay = LogOverlay.INSTANCE;
        // Posts the attach task to the overlay's main handler with 1; onStop posts the same task
        // type with 0.
        logOverlay.mainHandler.post(new LogOverlayAttachTask(logOverlay, this, 1));
        BleConnection bleConnection;
        // An application of any other class leaves bleConnection null, and no listener is added.
        if (this.getApplication() instanceof VoxiGoApplication) {
            bleConnection = ((VoxiGoApplication) this.getApplication()).getBleManager();
        } else {
            bleConnection = null;
        }
        if (bleConnection != null) {
            bleConnection.addListener(this.bleCallback);
        }
    }

    @Override
    public final void onStop() {
        BleConnection bleConnection;
        if (this.getApplication() instanceof VoxiGoApplication) {
            bleConnection = ((VoxiGoApplication) this.getApplication()).getBleManager();
        } else {
            bleConnection = null;
        }
        if (bleConnection != null) {
            // Removes the listener before super.onStop, mirroring onStart, which adds it after
            // super.onStart.
            bleConnection.removeListener(this.bleCallback);
        }
        LogOverlay logOverlay = LogOverlay.INSTANCE;
        logOverlay.mainHandler.post(new LogOverlayAttachTask(logOverlay, this, 0));
        super.onStop();
    }

    public final boolean isAlive() {
        return !this.isFinishing() && !this.isDestroyed();
    }

    public final void refreshMembership() {
        BenefitSummaryBuilder builder = this.summaryBuilder;
        // A missing builder or a running refresh makes this a no-op; the in-progress flag is not
        // set in that case.
        if (builder == null || this.refreshInProgress) {
            return;
        }
        this.refreshInProgress = true;
        // The pending flag is cleared because this refresh covers any request made while waiting.
        this.refreshPending = false;
        BenefitSummary summary = builder.buildSummary();
        BleConnection bleConnection = null;
        // Without cached data, show the loading view while the quota request runs.
        if (!summary.loaded) {
            if (this.titleView != null) {
                this.titleView.setText(summary.sectionTitle);
            }
            if (this.adapter != null) {
                this.adapter.items = null;
                this.adapter.notifyDataSetChanged();
            }
            if (this.listView != null) {
                this.listView.setVisibility(8);
            }
            if (this.emptyView != null) {
                this.emptyView.setVisibility(8);
            }
            if (this.loadingView != null) {
                this.loadingView.setVisibility(0);
            }
        }
        BenefitSummaryBuilder summaryBuilder = this.summaryBuilder;
        MembershipCenterTask onSuccess = new MembershipCenterTask(this, 0);
        ResultHandler onFailure = new ResultHandler(21, this);
        AccountManager accountManager = AccountManager.instance;
        // The account is loaded before its profile is read, so profile reflects the stored
        // account.
        accountManager.loadAccount();
        UserProfile userProfile = accountManager.profile;
        // A null profile or an empty user ID sends no quota request and takes the else branch
        // instead.
        if (userProfile != null && !((String) userProfile.userId).isEmpty()) {
            // The application is reached through the builder's activity, which is this activity as
            // passed in onCreate.
            Application applicationContext = (Application) ((MembershipCenterActivity) summaryBuilder.activity).getApplicationContext();
            if (applicationContext instanceof VoxiGoApplication) {
                bleConnection = ((VoxiGoApplication) applicationContext).getBleManager();
            }
            // The MAC is sent only when the BLE connection exists and reports connected; otherwise
            // the query gets "".
            String macText = bleConnection != null && bleConnection.isConnected() ? BenefitSummaryBuilder.toText(bleConnection.macAddress) : "";
            // The success task and the failure handler are each wrapped in a ResultHandler before
            // being passed to the query.
            ApiClient.INSTANCE.queryBenefitQuota(macText, new ResultHandler(24, onSuccess), new ResultHandler(25, onFailure));
        } else {
            this.runOnUiThread(new MembershipCenterTask(this, 2));
        }
    }
}
