/*
 * Handles the buttons of ProductPurchaseActivity, branching on the kind given at construction: 0
 * finishes the activity, 1 starts a WeChat Pay purchase for the recommended goods of the selected
 * tab, and any other value shows the loading-payment toast. The purchase path checks in turn for a
 * running purchase, for a selected tab with recommended goods and for a non-empty platform goods
 * id, logging and toasting on each failure. When all checks pass it builds an ordered context map,
 * sets the activity's purchase-in-progress flag and posts a /wechat_pay request through ApiClient
 * with the trimmed id. The request task carries a ResultDispatcher for the result and a kind-0
 * PurchaseRefreshCallback for errors.
 */
package app.payment;

import app.network.ApiClient;
import app.network.StatusException;
import app.network.ApiTask;
import app.network.WeChatPayFailureCallback;
import app.network.VoxiUtils;
import app.billing.catalog.CatalogTab;
import app.billing.catalog.GoodsItem;
import app.compat.LogFormatter;
import app.logview.LogOverlay;
import app.wxpay.WeChatPayHandler;

import android.text.TextUtils;
import android.view.View;

import com.dalvetro.VoxiGo.R;
import com.dalvetro.VoxiGo.controllers.settings.productpurchase.ProductPurchaseActivity;

import java.util.LinkedHashMap;

/**
 * Click listeners of ProductPurchaseActivity.
 * kind 0 = closes the page, 1 = starts a WeChat Pay purchase, any other value = shows a toast.
 */
public final class PurchaseClickListener implements View.OnClickListener {
    /**
     * Selects the branch taken in onClick; every value other than 0 and 1 falls through to the
     * toast branch.
     */
    public final int kind;
    public final ProductPurchaseActivity activity;

    public PurchaseClickListener(ProductPurchaseActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        ProductPurchaseActivity activity = this.activity;
        switch (kind) {
            case 0:
                // closes the page
                activity.finish();
                break;
            case 1:
                // Guards against repeated taps: the flag is set further down before the request is
                // sent, so a second purchase click during that time is only logged.
                if (activity.purchaseInProgress) {
                    ProductPurchaseActivity.logEvent("CLICK_IGNORED", "Purchase click ignored: purchase already in progress");
                    break;
                }
                CatalogTab selectedTab = activity.getSelectedTab();
                // findRecommendedGoods is called only when a tab is selected; a missing tab and a
                // tab without recommended goods both lead to the same failure branch below.
                GoodsItem goods = selectedTab == null ? null : selectedTab.findRecommendedGoods();

                // no selected product: log the failure and show a toast
                if (selectedTab == null || goods == null) {
                    ProductPurchaseActivity.logEvent("CLICK_FAIL", "Purchase click failed: selected product is empty");
                    VoxiUtils.showResourceToast(activity, R.string.purchase_no_selected_product,
                            VoxiUtils.getToastOffsetPx(activity), 0);
                    break;
                }

                ProductPurchaseActivity.logEvent(
                        "PAY_CHANNEL_SELECT",
                        "Use WeChat Pay: platform=" + LogFormatter.platformName(5)
                                + ", selected=" + ProductPurchaseActivity.describeGoods(goods));
                // reuse the stored WeChat Pay handler, falling back to the shared instance
                WeChatPayHandler form = activity.weChatHelper;
                if (form == null) {
                    form = WeChatPayHandler.INSTANCE;
                }
                // Writing the handler back stores it on the activity, so on first use the shared
                // INSTANCE is kept there for later clicks.
                activity.weChatHelper = form;

                // The returned id is dereferenced without a null check, so getPlatformGoodsId is
                // assumed to return a non-null string.
                String platformGoodsId = goods.getPlatformGoodsId();
                // Only an exactly empty id stops here; a whitespace-only id passes and is checked
                // again after trimming below.
                if (platformGoodsId.isEmpty()) {
                    ProductPurchaseActivity.logEvent(
                            "WECHAT_CLICK_FAIL",
                            "WeChat Pay click failed: platform_goods_id is empty"
                                    + ", tabKind=" + LogFormatter.tabKindLabel(selectedTab.position)
                                    + ", item=" + ProductPurchaseActivity.describeGoods(goods));
                    VoxiUtils.showResourceToast(activity, R.string.purchase_wechat_product_missing,
                            VoxiUtils.getToastOffsetPx(activity), 0);
                    break;
                }

                int goodsId;
                {
                    // LinkedHashMap keeps insertion order, so the logged context lists goods_id,
                    // goods_name, display_title, source_page, selected_tab_index, platform and
                    // platform_goods_id in that order. The same map is passed with the request to
                    // ResultDispatcher.
                    LinkedHashMap contextData = new LinkedHashMap();
                    goodsId = goods.goodsId;
                    contextData.put("goods_id", Integer.valueOf(goodsId));
                    String goodsName = goods.goodsName;
                    contextData.put("goods_name", goods.goodsName);
                    contextData.put("display_title", goods.displayTitle);
                    contextData.put("source_page", "settings_product_purchase");
                    contextData.put("selected_tab_index", Integer.valueOf(activity.selectedTabIndex));
                    if (!TextUtils.isEmpty("wechat")) {
                        contextData.put("platform", "wechat");
                    }

                    String trimmedGoodsId = platformGoodsId.trim();
                    // platform_goods_id enters the context only when text remains after trimming,
                    // so an id of "  " leaves the key out.
                    if (!trimmedGoodsId.isEmpty()) {
                        contextData.put("platform_goods_id", trimmedGoodsId);
                    }

                    ProductPurchaseActivity.logEvent("WECHAT_SELECTED_PRODUCT",
                            "Selected WeChat Pay product: tabKind=" + LogFormatter.tabKindLabel(selectedTab.position)
                                    + ", item=" + ProductPurchaseActivity.describeGoods(goods)
                                    + ", context=" + contextData);

                    ProductPurchaseActivity.logEvent("WECHAT_CLICK",
                            "WeChat Pay click: tabKind=" + LogFormatter.tabKindLabel(selectedTab.position)
                                    + ", goodsId=" + goodsId
                                    + ", name=" + goodsName
                                    + ", weChatProductId=" + platformGoodsId
                                    + ", price=" + goods.price
                                    + ", term=" + goods.term);
                    // The flag is set before the request is sent, so purchase and tab clicks are
                    // ignored until a result or error handler clears it.
                    activity.setPurchaseInProgress(true);
                    ProductPurchaseActivity.logEvent("WECHAT_PAY_INFO_REQUEST",
                            "Request /wechat_pay: platformGoodsId=" + platformGoodsId + ", context=" + contextData);
                    // inlined fetchWeChatPayInfo: validates the platform_goods_id and requests /wechat_pay
                    ApiClient apiClient = ApiClient.INSTANCE;
                    // ResultDispatcher receives the context map and the WeChat handler. The kind-0
                    // callback routes request errors to UiTaskRunnable kind 0, which clears the
                    // in-progress flag and shows a failure toast while the page is active.
                    ResultDispatcher captureContext = new ResultDispatcher(activity, contextData, form, 0);
                    PurchaseRefreshCallback callback = new PurchaseRefreshCallback(activity, 0);
                    apiClient.getClass();
                    String platformGoodsIdTrimmed = ApiClient.asTrimmedString(platformGoodsId);
                    // On validation failure onClick returns without any request, and the error is
                    // posted to the kind-0 callback. That callback's error path is what resets the
                    // in-progress flag set above.
                    if (platformGoodsIdTrimmed.isEmpty()) {
                        StatusException error = new StatusException(-1016, "platform_goods_id is required");
                        String log = "fetchWeChatPayInfo validation failed: url=https://api.example/api/v1/wechat_pay, error="
                                + ApiClient.describeError(error);
                        LogOverlay.INSTANCE.logPay("WECHAT_INFO_VALIDATION_FAIL", log);
                        apiClient.postError(callback, error);
                        return;
                    }
                    // The request body has a single key, platform_goods_id, holding the trimmed
                    // value; it is converted to JSON here only for the log line.
                    LinkedHashMap params = new LinkedHashMap();
                    params.put("platform_goods_id", platformGoodsIdTrimmed);
                    String requestLog = ApiClient.toJsonString(params);
                    requestLog = "fetchWeChatPayInfo request: url=https://api.example/api/v1/wechat_pay"
                            + ", params="
                            + requestLog;
                    LogOverlay.INSTANCE.logPay("WECHAT_INFO_REQ", requestLog);
                    // The task gets the params, the result dispatcher and the error callback.
                    // WeChatPayFailureCallback receives the same params and callback for the
                    // failure side.
                    apiClient.sendRequest(new ApiTask(apiClient, params, captureContext, callback, 4),
                            new WeChatPayFailureCallback(apiClient, params, callback, 0));
                }
                break;
            default:
                // shows a short toast
                activity.getClass();
                // Any kind other than 0 and 1 only shows the loading-payment-info toast and leaves
                // the activity's state unchanged.
                VoxiUtils.showResourceToast(activity, R.string.loading_payment_info, VoxiUtils.getToastOffsetPx(activity), 0);
                break;
        }
    }
}
