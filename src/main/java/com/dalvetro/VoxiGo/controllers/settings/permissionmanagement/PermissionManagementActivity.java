/*
 * Shows a settings page of three permission cards (Bluetooth, microphone and camera) built through
 * ActivityHolder.createItem with codes 1–3, and handles permission request results.
 * refreshPermissionItems rebuilds the cards and the header texts in onCreate, in onResume, and
 * after every result. Two launchers are registered as field initializers, one for several
 * permissions at once and one for a single permission, and each reports through a
 * PermissionResultCallback. onPermissionResult removes the purpose overlay, consumes
 * pendingRequest (-1 when no request is tracked) and refreshes the cards. On denial it shows a
 * toast chosen by that pending code.
 */
package com.dalvetro.VoxiGo.controllers.settings.permissionmanagement;

import app.records.MultiTypeAdapter;

import app.network.VoxiUtils;

import permissions.PermissionClickListener;
import permissions.PermissionResultCallback;

import app.records.SettingsItemClickListener;

import app.holder.ActivityHolder;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.activity.result.contract.ActivityResultContracts;

import com.dalvetro.VoxiGo.R;
import com.dalvetro.VoxiGo.gesture.BaseSwipeBackActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PermissionManagementActivity extends BaseSwipeBackActivity {
    public static final int DEFAULT_STATE = 0;

    public ActivityHolder holder;

    public MultiTypeAdapter adapter;

    public AlertDialog dialog;

    public TextView titleView;

    public TextView subtitleView;

    /**
     * Holds the code of the request being tracked (1 Bluetooth, 2 microphone, 3 camera, matching
     * showPermissionOverlay), or -1 for none.
     */
    public int pendingRequest = -1;

    /**
     * Registering during construction satisfies the Activity Result API, which requires
     * registration before the activity reaches STARTED.
     */
    public final ActivityResultLauncher firstLauncher = this.registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new PermissionResultCallback(this, 0));

    public final ActivityResultLauncher secondLauncher = this.registerForActivityResult(new ActivityResultContracts.RequestPermission(), new PermissionResultCallback(this, 1));

    /**
     * Any mode other than 1, 2 or 3 shows no overlay.
     */
    public final void showPermissionOverlay(int mode) {
        if (mode == 1) {
            VoxiUtils.showPermissionPurposeOverlay((Context)this, R.drawable.ic_purpose_bluetooth, R.string.purpose_bluetooth_title, R.string.purpose_bluetooth_detail);
        } else if (mode == 2) {
            VoxiUtils.showPermissionPurposeOverlay((Context)this, R.drawable.ic_purpose_microphone, R.string.purpose_microphone_title, R.string.purpose_microphone_detail);
        } else if (mode == 3) {
            VoxiUtils.showPermissionPurposeOverlay((Context)this, R.drawable.ic_purpose_camera, R.string.purpose_camera_title, R.string.purpose_camera_detail);
        }
    }

    public final void onPermissionResult(boolean ok) {
        VoxiUtils.removePermissionOverlay((Context)this);
        // The code is read and then reset to -1 before anything else, so a later result cannot
        // reuse a stale code.
        int mode = this.pendingRequest;
        this.pendingRequest = -1;
        this.refreshPermissionItems();
        // When granted, no toast is shown; the cards were already rebuilt above.
        if (ok) {
            return;
        }
        ActivityHolder activityHolder = this.holder;
        if (activityHolder == null) {
            return;
        }
        // Skips the toast when the activity is finishing or destroyed.
        if (this.isFinishing() || this.isDestroyed()) {
            return;
        }
        // Maps the code to its denial message, e.g. code 2 gives the microphone message; -1 or any
        // unknown code gives 0 and returns without a toast.
        int n = mode == 1 ? R.string.permission_denied_bluetooth : (mode == 2 ? R.string.permission_denied_microphone : (mode == 3 ? R.string.permission_denied_camera : 0));
        if (n == 0) {
            return;
        }
        VoxiUtils.showResourceToast((Context)this, n, VoxiUtils.getToastOffsetPx((Context)this), 0);
    }

    /**
     * Returns early until onCreate has created both the holder and the adapter, so a call before
     * then is a no-op.
     */
    public final void refreshPermissionItems() {
        ActivityHolder activityHolder = this.holder;
        if (activityHolder == null) {
            return;
        }
        MultiTypeAdapter multiTypeAdapter = this.adapter;
        if (multiTypeAdapter == null) {
            return;
        }
        ArrayList list = new ArrayList<>();
        // Cards are always added in the order Bluetooth, microphone, camera, and each card's first
        // argument matches the request codes 1–3.
        list.add(activityHolder.createItem(1, R.drawable.ic_purpose_bluetooth, R.string.permission_card_bluetooth_title, R.string.permission_card_bluetooth_summary, R.color.permission_bluetooth_tint, R.color.permission_bluetooth_background));
        list.add(activityHolder.createItem(2, R.drawable.ic_purpose_microphone, R.string.permission_card_microphone_title, R.string.permission_card_microphone_summary, R.color.permission_microphone_tint, R.color.permission_microphone_background));
        list.add(activityHolder.createItem(3, R.drawable.ic_purpose_camera, R.string.permission_card_camera_title, R.string.permission_card_camera_summary, R.color.permission_camera_tint, R.color.permission_camera_background));
        // The holder's value is this activity (set in onCreate), so the strings resolve from its
        // resources.
        Context activity = (PermissionManagementActivity) activityHolder.value;
        activity.getString(R.string.settings_page_title);
        String title = activity.getString(R.string.settings_permissions_title);
        String subtitle = activity.getString(R.string.permission_page_subtitle);
        List items = Collections.unmodifiableList(list);
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
        if (this.subtitleView != null) {
            this.subtitleView.setText(subtitle);
        }
        ArrayList adapterItems = multiTypeAdapter.items;
        // The adapter's own list is cleared and refilled in place rather than replaced.
        adapterItems.clear();
        adapterItems.addAll(items);
        multiTypeAdapter.notifyDataSetChanged();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_permission_management);
        VoxiUtils.setLightStatusBars(this.getWindow(), true);
        View view = this.findViewById(R.id.permission_management_root);
        VoxiUtils.applyPaddingFlags(view, true, true, true, true);
        // The holder and adapter must exist before refreshPermissionItems runs at the end of
        // onCreate, or it would return without building cards.
        this.holder = new ActivityHolder((Object)this);
        this.adapter = new MultiTypeAdapter(this.getLayoutInflater(), 2);
        ImageButton button = (ImageButton)this.findViewById(R.id.permission_management_back_button);
        View view2 = this.findViewById(R.id.permission_management_logo_button);
        ListView listView = (ListView)this.findViewById(R.id.permission_management_list);
        this.titleView = (TextView)this.findViewById(R.id.permission_management_title);
        this.subtitleView = (TextView)this.findViewById(R.id.permission_management_subtitle);
        button.setImageResource(R.drawable.ic_scene_back);
        // A null tint list shows the back icon in its own drawable colors.
        button.setImageTintList(null);
        button.setOnClickListener(new PermissionClickListener(this, 0));
        view2.setOnClickListener(new PermissionClickListener(this, 1));
        if (this.adapter != null) {
            listView.setAdapter(this.adapter);
        }
        listView.setOnItemClickListener(new SettingsItemClickListener(6, this));
        this.refreshPermissionItems();
    }

    @Override
    public final void onDestroy() {
        // Dismisses any open dialog and removes the purpose overlay before the activity is torn
        // down.
        AlertDialog g_22 = this.dialog;
        if (g_22 != null) {
            g_22.dismiss();
            this.dialog = null;
        }
        VoxiUtils.removePermissionOverlay((Context)this);
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Rebuilds the cards each time the activity returns to the foreground.
        this.refreshPermissionItems();
    }
}
