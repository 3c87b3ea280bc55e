/*
 * A launcher screen that turns off fitting the window to the system bars, shows its layout and at
 * once starts HomeActivity, flagging that an account login is required on start.
 */
package com.dalvetro.VoxiGo;

import window.LegacyWindowHelper;
import window.WindowHelper;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;

import com.dalvetro.VoxiGo.gesture.BaseLocalizedAppCompatActivity;

public class MainActivity extends BaseLocalizedAppCompatActivity {
    @Override
    public final void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        final Window window = this.getWindow();
        // API 30 and up uses one helper and older versions another; both receive false for fitting
        // the decor to the system windows.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowHelper.setDecorFitsSystemWindows(window, false);
        } else {
            LegacyWindowHelper.setDecorFitsSystemWindows(window, false);
        }
        this.setContentView(R.layout.activity_main);
        final Intent intent = new Intent(this, HomeActivity.class);
        intent.addFlags(268468224);
        intent.putExtra("require_account_login_on_start", true);
        this.startActivity(intent);
    }
}
