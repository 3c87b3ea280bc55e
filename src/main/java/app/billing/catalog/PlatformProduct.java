/*
 * Records one store listing of a goods item and classifies its platform string. Both checks trim
 * and lower-case the platform with Locale.US before matching a fixed set of names, so "
 * Google_Play " counts as Google and "WXPay" as WeChat. A null platform throws.
 */
package app.billing.catalog;

import java.util.Locale;

public final class PlatformProduct {

	public final String platform;
	public final String platformGoodsId;
	public final String productType;

	public PlatformProduct(String platform, String platformGoodsId, String productType) {
		this.platform = platform;
		this.platformGoodsId = platformGoodsId;
		this.productType = productType;
	}

	public static boolean isGooglePlatform(PlatformProduct platformProduct) {
		String str = platformProduct.platform.trim().toLowerCase(Locale.US);
		return "google".equals(str) || "google_play".equals(str) || "android".equals(str);
	}

	public static boolean isWeChatPlatform(PlatformProduct platformProduct) {
		String str = platformProduct.platform.trim().toLowerCase(Locale.US);
		return "wechat".equals(str) || "wechat_pay".equals(str) || "weixin".equals(str) || "weixin_pay".equals(str)
				|| "wxpay".equals(str) || "wx_pay".equals(str);
	}
}
