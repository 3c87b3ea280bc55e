/*
 * Base for swipe-to-close activities. It wraps the context with the resolved language and passes
 * permission results to the application's auto-BLE coordinator. It also sets up the swipe-back
 * gesture on create. Subclasses cannot override the locale or permission handling, because both
 * methods are final.
 */
package com.dalvetro.VoxiGo.gesture;

import app.network.LanguageManager;
import app.network.VoxiUtils;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.dalvetro.VoxiGo.VoxiGoApplication;
import com.dalvetro.VoxiGo.controllers.newwords.NewWordsActivity;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

public abstract class BaseSwipeBackActivity extends SwipeBackActivity {
    @Override
    public final void attachBaseContext(Context newBase) {
        super.attachBaseContext(VoxiUtils.wrapWithLocale(newBase, (new LanguageManager(newBase)).resolveSystemLanguage()));
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Application application = this.getApplication();
        VoxiGoApplication voxiGoApplication = application instanceof VoxiGoApplication ? (VoxiGoApplication) application : null;
        if (voxiGoApplication != null) {
            voxiGoApplication.getAppAutoBleCoordinator().onPermissionResult(this, requestCode, permissions, grantResults);
        }

    }

    /**
     * The gesture is off only for NewWordsActivity. Subclasses can override this, and onCreate
     * reads it after the swipe layout has been set up.
     */
    public boolean isSwipeBackEnabled() {
        return !(this instanceof NewWordsActivity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SwipeBackLayout swipeBackLayout = this.getSwipeBackLayout();
        swipeBackLayout.setEdgeTrackingEnabled(3);
        // The 0.25 threshold sets how far the swipe must go before releasing it closes the
        // activity.
        swipeBackLayout.setScrollThresHold(0.25F);
        boolean enabled = this.isSwipeBackEnabled();
        SwipeBackLayout gestureLayout = this.getSwipeBackLayout();
        gestureLayout.setEnableGesture(enabled);
    }

    @Override
    public void finish() {
        super.finish();
        // Called after finish so the closing activity leaves with no window animation.
        this.overridePendingTransition(0, 0);
    }
}
