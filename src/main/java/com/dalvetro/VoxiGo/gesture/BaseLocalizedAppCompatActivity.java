/*
 * Base activity that attaches a locale-wrapped context, using the language LanguageManager
 * resolves, before the activity starts. It also passes each permission result on to the
 * application's auto-BLE coordinator once the superclass has handled it.
 */
package com.dalvetro.VoxiGo.gesture;

import app.network.LanguageManager;
import app.network.VoxiUtils;

import android.app.Application;
import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.dalvetro.VoxiGo.VoxiGoApplication;

public abstract class BaseLocalizedAppCompatActivity extends AppCompatActivity {
    @Override
    public final void attachBaseContext(Context newBase) {
        super.attachBaseContext(VoxiUtils.wrapWithLocale(newBase, (new LanguageManager(newBase)).resolveSystemLanguage()));
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Application application = this.getApplication();
        // When the application object is any other Application type, the result is not passed on.
        VoxiGoApplication voxiGoApplication = application instanceof VoxiGoApplication ? (VoxiGoApplication) application : null;
        if (voxiGoApplication != null) {
            voxiGoApplication.getAppAutoBleCoordinator().onPermissionResult(this, requestCode, permissions, grantResults);
        }

    }
}
