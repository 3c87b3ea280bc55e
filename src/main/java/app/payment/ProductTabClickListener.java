/*
 * Handles a tap on one product tab of ProductPurchaseActivity. The listener holds the activity,
 * the tab's index and its CatalogTab. On click it either logs why the tap is ignored or makes this
 * tab the selected one. Selection writes activity.selectedTabIndex and then calls renderTabs
 * followed by renderCurrentTab, so both redraws read the new index.
 */
package app.payment;

import app.billing.catalog.CatalogTab;
import app.compat.LogFormatter;

import android.view.View;

import com.dalvetro.VoxiGo.controllers.settings.productpurchase.ProductPurchaseActivity;

/**
 * Click listener of one product tab.
 */
public final class ProductTabClickListener implements View.OnClickListener {
    public final ProductPurchaseActivity activity;
    /**
     * Position of this tab in the activity's tab list, compared against activity.selectedTabIndex
     * on each click.
     */
    public final int index;
    public final CatalogTab tab;

    public ProductTabClickListener(ProductPurchaseActivity activity, int index, CatalogTab tab) {
        this.activity = activity;
        this.index = index;
        this.tab = tab;
    }

    @Override
    public final void onClick(View view) {
        ProductPurchaseActivity activity = this.activity;
        // The in-progress flag is tested before the selected-index check, so during a purchase
        // even a tap on a different tab only produces a log entry.
        boolean inProgress = activity.purchaseInProgress;
        CatalogTab tab = this.tab;
        int index = this.index;
        // tab clicks are ignored while a purchase is in progress
        if (inProgress) {
            ProductPurchaseActivity.logEvent(
                    "TAB_CLICK_IGNORED",
                    "Product tab click ignored: purchase in progress, index=" + index + ", title=" + activity.getTabTitle(tab));
        } else if (index == activity.selectedTabIndex) {
            // clicking the selected tab again changes nothing
            ProductPurchaseActivity.logEvent(
                    "TAB_CLICK_IGNORED",
                    "Product tab click ignored: already selected, index=" + index + ", title=" + activity.getTabTitle(tab));
        } else {
            ProductPurchaseActivity.logEvent(
                    "TAB_CLICK",
                    "Product tab selected: from=" + activity.selectedTabIndex + ", to=" + index
                            + ", kind=" + LogFormatter.tabKindLabel(tab.position)
                            + ", title=" + activity.getTabTitle(tab));
            // index changes before the tabs are rendered again
            activity.selectedTabIndex = index;
            activity.renderTabs();
            activity.renderCurrentTab();
        }
    }
}
