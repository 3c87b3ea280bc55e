/*
 * Drives the plans screen: onCreate finds the views, shows the loading text and starts loading the
 * catalogue through ProductCatalogLoader, with loadState marking the load as running. Once catalog
 * is set, renderTabs and renderCurrentTab draw it, and getSelectedTab clamps selectedTabIndex so
 * that an index out of range still picks a tab. The button is enabled or disabled only through
 * setPurchaseEnabled, which also takes purchaseInProgress into account. Order confirmation is
 * polled through mainHandler, and onDestroy removes all of its pending callbacks.
 */
package com.dalvetro.VoxiGo.controllers.settings.productpurchase;

import app.billing.catalog.CancelFlag;
import app.billing.catalog.CatalogLoadCallback;
import app.billing.catalog.CatalogTab;
import app.billing.catalog.CatalogTabAdapter;
import app.billing.catalog.GoodsItem;
import app.billing.catalog.ProductCatalog;
import app.billing.catalog.ProductCatalogLoader;
import app.compat.LogFormatter;
import app.holder.ActivityHolder;
import app.logview.LogOverlay;
import app.network.VoxiUtils;
import app.payment.ParamRunnable;
import app.payment.ProductTabClickListener;
import app.payment.PurchaseClickListener;
import app.wxpay.WeChatPayHandler;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dalvetro.VoxiGo.R;
import com.dalvetro.VoxiGo.controllers.settings.productpurchase.view.ProductPurchaseListView;
import com.dalvetro.VoxiGo.gesture.BaseSwipeBackActivity;

import java.util.List;

/**
 * The plans screen: the catalogue's tabs, the goods of the selected tab and the WeChat Pay
 * button. A purchase asks the backend for the pay parameters, opens WeChat, then polls the
 * backend until the order is confirmed; while it runs, tabs, goods and the button are locked.
 */
public final class ProductPurchaseActivity extends BaseSwipeBackActivity {
    public static final int DEFAULT_STATE = 0;
    public static final int REQUEST_CODE = 4101;

    /**
     * Runs the delayed order polls; onDestroy removes everything posted to it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Marked as loading before the catalogue request and handed to its callback.
     */
    public final CancelFlag loadState = new CancelFlag();
    public ProductCatalog catalog;
    /**
     * May lie outside catalog.tabs; getSelectedTab clamps it before use.
     */
    public int selectedTabIndex;
    /**
     * While true, setPurchaseEnabled keeps the button disabled whatever it is asked to do.
     */
    public boolean purchaseInProgress;
    public WeChatPayHandler weChatHelper;
    public CatalogTabAdapter tabAdapter;
    public LinearLayout tabContainer;
    public ProductPurchaseListView goodsList;
    public TextView emptyView;
    public TextView purchaseButton;

    public static void logEvent(String tag, String message) {
        LogOverlay.INSTANCE.logPay(tag, message);
    }

    /**
     * A null goods item gives the text "null" rather than an exception.
     */
    public static String describeGoods(GoodsItem goods) {
        if (goods == null) {
            return "null";
        }
        return "{goodsId=" + goods.goodsId + ", name=" + goods.goodsName + ", price=" + goods.price + ", term=" + goods.term
                + ", platformGoodsId=" + goods.getPlatformGoodsId() + "}";
    }

    public final String describeCatalog(ProductCatalog productCatalog) {
        if (productCatalog == null) {
            return "null";
        }
        // A catalogue with one tab titled A holding two groups gives "tabs=1, A(2 groups)".
        StringBuilder builder = new StringBuilder("tabs=").append(productCatalog.tabs.size());
        for (Object tab : productCatalog.tabs) {
            builder.append(", ").append(getTabTitle((CatalogTab) tab)).append('(').append(((CatalogTab) tab).groups.size()).append(" groups)");
        }
        return builder.toString();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_purchase);
        VoxiUtils.setLightStatusBars(getWindow(), true);
        VoxiUtils.applyPaddingFlags(findViewById(R.id.purchase_root), true, true, true, true);
        tabContainer = findViewById(R.id.purchase_tabs);
        goodsList = findViewById(R.id.purchase_goods);
        emptyView = findViewById(R.id.purchase_empty);
        purchaseButton = findViewById(R.id.spk_btn);
        tabAdapter = new CatalogTabAdapter(this);
        goodsList.setAdapter(tabAdapter);
        findViewById(R.id.purchase_back).setOnClickListener(new PurchaseClickListener(this, 0));
        purchaseButton.setOnClickListener(new PurchaseClickListener(this, 1));
        // Shows the loading text and disables the button until the catalogue arrives.
        showEmptyState(getString(R.string.purchase_loading));
        // Set before loadCatalog, so it is already true whenever the callback reads it.
        loadState.loading = true;
        ProductCatalogLoader.instance.loadCatalog(this, false, new CatalogLoadCallback(loadState, new ActivityHolder(this), this));
    }

    public final boolean isActive() {
        return !isFinishing() && !isDestroyed();
    }

    public final CatalogTab getSelectedTab() {
        // With no catalogue or no tabs this returns null, which the callers here treat as nothing
        // to buy.
        if (catalog == null || catalog.tabs.isEmpty()) {
            return null;
        }
        // Clamped into range: index 5 with 3 tabs gives the last tab, and index -1 gives the
        // first.
        return (CatalogTab) catalog.tabs.get(Math.max(0, Math.min(selectedTabIndex, catalog.tabs.size() - 1)));
    }

    /**
     * The catalogue's title, else the name of the tab's kind.
     */
    public final String getTabTitle(CatalogTab tab) {
        // A null or blank title falls back to the label for the tab's position.
        String title = tab.title == null ? "" : tab.title.trim();
        return title.isEmpty() ? LogFormatter.tabKindLabel(tab.position) : title;
    }

    public final void setPurchaseInProgress(boolean inProgress) {
        purchaseInProgress = inProgress;
        CatalogTab tab = getSelectedTab();
        // Re-checks the selected tab, so ending a purchase enables the button again only if that
        // tab still has a recommended goods item.
        setPurchaseEnabled(tab != null && tab.findRecommendedGoods() != null);
    }

    /**
     * The button works only with a product selected and no purchase running.
     */
    public final void setPurchaseEnabled(boolean enabled) {
        // For example, enabled set to true during a purchase still gives a disabled button at 0.45
        // alpha.
        boolean usable = enabled && !purchaseInProgress;
        purchaseButton.setEnabled(usable);
        purchaseButton.setAlpha(usable ? 1.0f : 0.45f);
    }

    public final void showEmptyState(String message) {
        emptyView.setText(message);
        emptyView.setVisibility(View.VISIBLE);
        // Hides the list so only the message shows; setPurchaseEnabled(false) then disables the
        // button.
        goodsList.setVisibility(View.GONE);
        setPurchaseEnabled(false);
    }

    public final void renderTabs() {
        // Rebuilds every tab view from scratch, so calling it again after a selection change
        // updates the colours.
        tabContainer.removeAllViews();
        List tabs = catalog.tabs;
        for (int index = 0; index < tabs.size(); index++) {
            CatalogTab tab = (CatalogTab) tabs.get(index);
            TextView tabView = new TextView(this);
            tabView.setText(getTabTitle(tab));
            tabView.setTextSize(16.0f);
            tabView.setPadding(dp(12), dp(10), dp(12), dp(10));
            // Only the tab at selectedTabIndex gets the selected colour; an index past the end
            // colours none of them, even though getSelectedTab clamps it.
            tabView.setTextColor(ContextCompat.getColor(this, index == selectedTabIndex ? R.color.new_words_selected_tab_color : R.color.new_words_unselected_tab_color));
            // Each listener keeps its own index and tab.
            tabView.setOnClickListener(new ProductTabClickListener(this, index, tab));
            tabContainer.addView(tabView);
        }
    }

    public final void renderCurrentTab() {
        CatalogTab tab = getSelectedTab();
        // A null tab is passed on when there is no catalogue or no tab.
        tabAdapter.setTab(tab);
        emptyView.setVisibility(View.GONE);
        goodsList.setVisibility(View.VISIBLE);
        setPurchaseEnabled(tab != null && tab.findRecommendedGoods() != null);
    }

    /**
     * Asks the backend for the order's result after delayMillis; each unconfirmed answer tries
     * again until attempts run out.
     */
    public final void pollWeChatPayResult(String outTradeNo, int attempts, long delayMillis) {
        logEvent("WECHAT_CONFIRM_SCHEDULE", "Query WeChat Pay order in " + delayMillis + " ms: outTradeNo=" + outTradeNo + ", remainingAttempts=" + attempts);
        // No query is made here; it happens in the posted runnable after delayMillis.
        mainHandler.postDelayed(new ParamRunnable(this, outTradeNo, attempts, 0), delayMillis);
    }

    public final int dp(float value) {
        // Rounds to the nearest pixel: 12 dp at density 2.75 gives 33 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    public final void onDestroy() {
        // A null token removes every pending callback and message, scheduled polls included, so
        // none of them runs on a destroyed screen.
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
