package com.dalvetro.VoxiGo.wxapi;

import app.wxpay.WeChatPayHandler;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * WeChat's pay-result entry: WeChat opens it with the result, which goes to the pay handler; the
 * screen then closes.
 */
public final class WXPayEntryActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WeChatPayHandler.INSTANCE.dispatchIntent(this, getIntent());
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        WeChatPayHandler.INSTANCE.dispatchIntent(this, intent);
        finish();
    }
}
