package app.billing.catalog;

import com.dalvetro.VoxiGo.controllers.settings.productpurchase.ProductPurchaseActivity;

import app.holder.ActivityHolder;

/**
 * Pairs a CancelFlag with the holder and purchase activity for a single catalog request.
 */
public final class CatalogLoadCallback {
    public final CancelFlag flag;
    public final ActivityHolder callback;
    public final ProductPurchaseActivity activity;

    public CatalogLoadCallback(CancelFlag flag, ActivityHolder callback, ProductPurchaseActivity activity) {
        this.flag = flag;
        this.callback = callback;
        this.activity = activity;
    }
}
