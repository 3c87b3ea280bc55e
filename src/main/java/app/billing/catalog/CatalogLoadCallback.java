/*
 * Immutable bundle passed to the catalog loader: a shared CancelFlag, the holder to notify and the
 * purchase activity, each stored as given with no checks.
 */
package app.billing.catalog;

import com.dalvetro.VoxiGo.controllers.settings.productpurchase.ProductPurchaseActivity;

import app.holder.ActivityHolder;

public final class CatalogLoadCallback {
    public final CancelFlag loadState;
    public final ActivityHolder holder;
    public final ProductPurchaseActivity context;

    public CatalogLoadCallback(CancelFlag flag, ActivityHolder callback, ProductPurchaseActivity activity) {
        this.loadState = flag;
        this.holder = callback;
        this.context = activity;
    }
}
