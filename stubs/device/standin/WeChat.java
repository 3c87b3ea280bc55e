/*
 * Stand-in (test-side) for the WeChat app, a host program that is not rebuilt: it is installed in
 * Robolectric's package manager with the pay screen that WeChat's served SDK looks up, takes the
 * pay request the SDK sends it and answers through the app's WXPayEntryActivity, in the message
 * format the SDK reads. Its pay screen only closes: no money moves here, so the server never
 * holds an order as paid.
 */
package standin;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.a.b;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

public final class WeChat {
    public static final String PACKAGE = "com.tencent.mm";
    static final String PAY_SCREEN = PACKAGE + ".standin.PayActivity";

    private WeChat() {
    }

    /** Installs WeChat on the phone, naming its pay screen the way the SDK reads it. */
    public static void install() {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", PAY_SCREEN);
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The pay request that WeChat's pay screen was opened with, or null when none came. */
    public static PayReq payRequest() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = Shadows.shadowOf(app).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && PAY_SCREEN.equals(intent.getComponent().getClassName())) {
                PayReq request = new PayReq();
                request.fromBundle(intent.getExtras());
                return request;
            }
        }
        return null;
    }

    /**
     * WeChat's pay screen closing: the answer to the request, as WeChat opens the app's
     * WXPayEntryActivity with it (errCode 0: the screen finished; the server holds the order's state).
     */
    public static Intent answer(PayReq request, int errCode) {
        PayResp response = new PayResp();
        response.errCode = errCode;
        response.prepayId = request.prepayId;
        response.extData = request.extData;
        Bundle extras = new Bundle();
        response.toBundle(extras);
        String content = "weixin://sendresp?appid=" + request.appId;
        String app = RuntimeEnvironment.getApplication().getPackageName();
        return new Intent().setClassName(app, app + ".wxapi.WXPayEntryActivity").putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", Build.SDK_INT)
                .putExtra("_mmessage_appPackage", PACKAGE)
                .putExtra("_mmessage_checksum", b.a(content, Build.SDK_INT, PACKAGE));
    }
}
