/*
 * Reports the outcome of requests made by ProductPurchaseActivity, choosing the action by kind.
 * Kind 0 moves a WeChat payment-info error onto the UI thread through UiTaskRunnable kind 0. Kinds
 * 1 and other values only log failures of the user-info and benefit-quota refreshes that follow a
 * purchase. onSuccess ignores kind: it logs the response as a benefit-quota result and passes it
 * to UserSessionManager.persistBenefitQuota.
 */
package app.payment;

import app.network.ErrorCallback2;
import app.network.SuccessCallback;
import app.network.UserSessionManager;

import com.dalvetro.VoxiGo.controllers.settings.productpurchase.ProductPurchaseActivity;

/**
 * Request callbacks of ProductPurchaseActivity.
 * kind 0 = WeChat payment-info onError, 1 = user info refresh onError,
 * any other value = benefit quota refresh onError.
 */
public final class PurchaseRefreshCallback implements ErrorCallback2, SuccessCallback {
    public final int kind;
    public final ProductPurchaseActivity activity;

    public PurchaseRefreshCallback(ProductPurchaseActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onError(Exception error) {
        ProductPurchaseActivity activity = this.activity;
        switch (kind) {
            case 0:
                activity.getClass();
                // Only kind 0 touches the UI, so only it switches to the UI thread. There
                // UiTaskRunnable kind 0 clears the purchase-in-progress flag and shows a toast if
                // the activity is still active.
                activity.runOnUiThread(new UiTaskRunnable(activity, 0, error));
                return;
            case 1:
                activity.getClass();
                // The log text is built from the exception's simple class name and message; a null
                // message is printed as "null".
                ProductPurchaseActivity.logEvent("ACCOUNT_REFRESH_USER_FAIL",
                        "queryUserInfo after purchase failed: "
                                + error.getClass().getSimpleName() + ": " + error.getMessage());
                return;
            default:
                activity.getClass();
                ProductPurchaseActivity.logEvent("ACCOUNT_REFRESH_QUOTA_FAIL",
                        "queryBenefitQuotaList after purchase failed: "
                                + error.getClass().getSimpleName() + ": " + error.getMessage());
                return;
        }
    }

    @Override
    public void onSuccess(Object response) {
        activity.getClass();
        ProductPurchaseActivity.logEvent("ACCOUNT_REFRESH_QUOTA_SUCCESS",
                "queryBenefitQuotaList after purchase success: response=" + response);
        // The response is persisted whatever kind this callback was built with.
        UserSessionManager.persistBenefitQuota(response);
    }
}
