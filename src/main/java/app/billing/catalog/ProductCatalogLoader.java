/*
 * Process-wide singleton that caches one product catalog for one language and merges concurrent
 * loads. loadCatalog normalizes the device language and, under the object lock, either serves the
 * cache, joins a request already running for that language, or marks the language as loading and
 * sends a new request. Waiting callbacks are queued per language in pendingCallbacks. The
 * dispatcher and handler built for the request receive this loader and the language.
 */
package app.billing.catalog;

import app.payment.CallbackHandler;
import app.payment.ResultDispatcher;
import app.payment.UiTaskRunnable;

import app.logview.LogOverlay;

import app.network.ApiClient;
import app.network.ApiTask;
import app.network.LanguageManager;
import app.network.ProductQueryErrorHandler;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class ProductCatalogLoader {

	public static final ProductCatalogLoader instance = new ProductCatalogLoader();
	/**
	 * Bound to the main looper, so cache-hit callbacks run on the UI thread.
	 */
	public final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Languages with a request in flight, read and written only under synchronized(this).
	 */
	public final HashSet loadingLanguages = new HashSet();
	public final LinkedHashMap pendingCallbacks = new LinkedHashMap();
	/**
	 * Starts empty, so the first call always misses the cache.
	 */
	public ProductCatalog catalog = new ProductCatalog(0, Collections.emptyList());
	public String currentLanguage = "";

	public static void logEvent(String str, String str2) {
		LogOverlay.INSTANCE.logPay(str, str2);
	}

	public final void loadCatalog(Context context, boolean z, CatalogLoadCallback callback) {
		boolean alreadyLoading;
		ProductCatalog productCatalog;
		Context applicationContext = context.getApplicationContext();
		// Normalization lets "en_US" and "en-us" share one cache entry.
		String language = new LanguageManager(applicationContext).currentLanguageTag().trim().replace('_', '-').toLowerCase(Locale.US);
		boolean zStartsLoad;
		synchronized (this) {
			// A cache hit needs no forced refresh, non-empty tabs and a non-empty language equal
			// to the cached one. An empty language never hits the cache.
			if (!z && !this.catalog.tabs.isEmpty() && !language.isEmpty() && this.currentLanguage.equals(language)) {
				productCatalog = this.catalog;
				logEvent("CATALOG_CACHE_HIT", "Product catalog cache hit: language=" + language + ", tabs=" + this.catalog.tabs.size());
				zStartsLoad = false;
			} else {
				// A forced refresh also joins a running load instead of starting a second request.
				alreadyLoading = this.loadingLanguages.contains(language);
				productCatalog = null;
				if (alreadyLoading) {
					zStartsLoad = false;
					if (callback != null) {
						((List) this.pendingCallbacks.computeIfAbsent(language, key -> new ArrayList())).add(callback);
					}
					logEvent("CATALOG_LOAD_JOIN", "Product catalog load joined: language=" + language + ", callback=" + (callback != null));
				} else {
					HashSet hashSet = this.loadingLanguages;
					hashSet.add(language);
					if (callback != null) {
						((List) this.pendingCallbacks.computeIfAbsent(language, key -> new ArrayList())).add(callback);
					}
					logEvent("CATALOG_LOAD_START", "Product catalog load start: language=" + language + ", forceRefresh=" + z + ", callback=" + (callback != null));
					zStartsLoad = true;
				}
			}
		}
		// Delivery happens outside the lock so callback work can't block other callers.
		if (productCatalog != null) {
			if (callback != null) {
				this.mainHandler.post(new UiTaskRunnable(callback, 2, productCatalog));
				return;
			}
			return;
		}
		if (!zStartsLoad) {
			logEvent("CATALOG_LOAD_WAIT", "Product catalog load waiting for existing request: language=" + language);
			return;
		}
		logEvent("CATALOG_REQUEST", "Product catalog requestProducts: language=" + language);
		ApiClient apiClient = ApiClient.INSTANCE;
		ResultDispatcher captureContext = new ResultDispatcher(this, applicationContext, language, 1);
		CallbackHandler callbackHandler = new CallbackHandler(this, 1, language);
		// Products are requested with empty parameters. The same map is logged and passed to both
		// the task and the error handler.
		Map params = Collections.emptyMap();
		String requestLog = "queryAvailableProducts request: url=https://catalog-host.example/api/v1/goods_category_list, params="
				+ ApiClient.toJsonString(params);
		LogOverlay.INSTANCE.logPay("PRODUCT_API_REQ", requestLog);
		apiClient.sendRequest(new ApiTask(apiClient, params, captureContext, callbackHandler, 0),
				new ProductQueryErrorHandler(apiClient, params, callbackHandler, 0));
	}
}
