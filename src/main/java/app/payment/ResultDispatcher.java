/*
 * Dispatches asynchronous results for several screens and API calls through one object that
 * implements four callback interfaces, with three untyped slots whose meaning depends on the kind.
 * onValue and onError finish or undo a word-image download for NewWordsActivity, and addListener
 * forwards a BLE scan hit to a listener. onSuccess switches on kind. It forwards payment info to
 * the UI thread, builds and caches the product catalog for a language, resolves a translation
 * record's image to a local file, or logs an API response and passes it on through
 * ApiClient.postResult. The slot contents must match the casts of the chosen kind.
 */
package app.payment;

import ble.BleListener;
import ble.EventRetryTask;
import ble.ListenerRegistry;

import app.network.ApiClient;
import app.network.ErrorCallback2;
import app.network.LanguageManager;
import app.network.StringCallback2;
import app.network.SuccessCallback;
import app.network.VoxiUtils;

import app.billing.catalog.CatalogLoadCallback;
import app.billing.catalog.CatalogTab;
import app.billing.catalog.GoodsGroup;
import app.billing.catalog.GoodsItem;
import app.billing.catalog.ProductCatalog;
import app.billing.catalog.ProductCatalogLoader;
import app.billing.catalog.SortComparator;
import app.logview.LogOverlay;
import app.translation.AudioTaskCallback;
import app.translation.RecordTarget;
import app.translation.TranslationRecordController;
import app.wxpay.WeChatPayHandler;
import auth.LoginSuccessListener;
import com.dalvetro.VoxiGo.controllers.newwords.NewWordsActivity;
import com.dalvetro.VoxiGo.controllers.settings.productpurchase.ProductPurchaseActivity;
import history.TranslationDraft;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class ResultDispatcher implements SuccessCallback, ListenerRegistry, StringCallback2, ErrorCallback2 {

    /**
     * Used only by onSuccess. The other three callback methods ignore it and read the slots
     * directly.
     */
    public final int kind;

    /**
     * Untyped slots filled by the constructor. For instance, for kinds 4 to 9 first is the
     * ApiClient, second the request params and third the final callback.
     */
    public final Object first;
    public final Object second;
    public final Object third;

    public ResultDispatcher(Object obj, Object obj2, Object obj3, int i) {
        this.kind = i;
        this.first = obj;
        this.second = obj2;
        this.third = obj3;
    }

    /**
     * Hands the downloaded value to the activity together with the draft and key stored in second
     * and third.
     */
    @Override // app.network.StringCallback2
    public final void onValue(String s) {
        ((NewWordsActivity) this.first).applyDownloadedImage((TranslationDraft) this.second, (String) this.third, s);
    }

    @Override // app.network.ErrorCallback2
    public final void onError(Exception exc) {
        // On download failure the key is dropped from the pending set and any partial file at
        // third is deleted, so a retry is not blocked or served a broken file.
        NewWordsActivity activity = (NewWordsActivity) this.first;
        activity.pendingImageKeys.remove((String) this.second);
        File file = (File) this.third;
        if (file.exists()) {
            file.delete();
        }
    }

    @Override // net.SuccessCallback
    public final void onSuccess(Object obj) {
        switch (this.kind) {
            case 0:
                ProductPurchaseActivity purchaseActivity = (ProductPurchaseActivity) this.first;
                purchaseActivity.getClass();
                LinkedHashMap hashMap = (LinkedHashMap) this.second;
                WeChatPayHandler payHandler = (WeChatPayHandler) this.third;
                // The response is moved to the UI thread as a PaymentTask of kind 0, carrying the
                // request params and the pay handler along with it.
                purchaseActivity.runOnUiThread(new PaymentTask(purchaseActivity, obj, hashMap, payHandler, 0));
                return;
            case 1:
                ProductCatalogLoader loader = (ProductCatalogLoader) this.first;
                Context context = (Context) this.second;
                String str = (String) this.third;
                loader.getClass();
                // Goods labels are built with a context localized to the requested language rather
                // than the device's current one.
                Context localizedContext = VoxiUtils.wrapWithLocale(context, str);
                Object obj2 = ProductCatalog.getField(obj, "data");
                List categories = ProductCatalog.toObjectList(ProductCatalog.getField(obj2, "categories"));
                // Categories are read from data.categories first. If that list is empty, a
                // top-level categories field is tried.
                if (categories.isEmpty()) {
                    categories = ProductCatalog.toObjectList(ProductCatalog.getField(obj, "categories"));
                }
                ArrayList<CatalogTab> tabs = new ArrayList<>();
                ArrayList arrayList = new ArrayList(categories);
                // Categories are sorted on a copy, so the parsed list itself is left in its
                // original order.
                arrayList.sort(new SortComparator(0));
                Iterator iterator = arrayList.iterator();
                while (iterator.hasNext()) {
                    Object obj3 = iterator.next();
                    if (ProductCatalog.toText(ProductCatalog.getField(obj3, "code")).isEmpty()) {
                        String.valueOf(ProductCatalog.toInt(ProductCatalog.getField(obj3, "id")));
                    }
                    String title = ProductCatalog.toText(ProductCatalog.getField(obj3, "name"));
                    int planType = ProductCatalog.planType(obj3);
                    String text = ProductCatalog.toText(ProductCatalog.getField(obj3, "code"));
                    // A category without a code is keyed by its numeric id as text.
                    if (text.isEmpty()) {
                        text = String.valueOf(ProductCatalog.toInt(ProductCatalog.getField(obj3, "id")));
                    }
                    String name = ProductCatalog.toText(ProductCatalog.getField(obj3, "name"));
                    CatalogTab catalogTab = new CatalogTab(title, planType, ProductCatalog.buildGoods(localizedContext, obj3, ProductCatalog.planType(obj3), text, name));
                    // Categories that produce no goods groups are left out of the catalog
                    // entirely.
                    if (catalogTab.groups.isEmpty()) {
                        continue;
                    }
                    // Preselect the item flagged as default, else the first item of the first group.
                    GoodsItem defaultGoodsItem = null;
                    // Only the first recommended item across all groups is selected. For example,
                    // with no recommended items and a first group holding items A and B, A becomes
                    // selected.
                    findDefault: for (Object goodsGroup : catalogTab.groups) {
                        for (Object goods : ((GoodsGroup) goodsGroup).goods) {
                            GoodsItem item = (GoodsItem) goods;
                            if (item.recommended) {
                                defaultGoodsItem = item;
                                break findDefault;
                            }
                        }
                    }
                    if (defaultGoodsItem == null && !catalogTab.groups.isEmpty() && !((GoodsGroup) catalogTab.groups.get(0)).goods.isEmpty()) {
                        defaultGoodsItem = (GoodsItem) ((GoodsGroup) catalogTab.groups.get(0)).goods.get(0);
                    }
                    if (defaultGoodsItem != null) {
                        defaultGoodsItem.selected = true;
                    }
                    tabs.add(catalogTab);
                }
                ProductCatalog productCatalog = new ProductCatalog(0, tabs);
                List callbacks = null;
                // The loader's shared maps and cached catalog are changed only under its lock.
                // Callbacks are collected here and run outside it.
                synchronized (loader) {
                    loader.loadingLanguages.remove(str);
                    if (!productCatalog.tabs.isEmpty()) {
                        // The system language is normalized before comparing. For example, "zh_CN
                        // " becomes "zh-cn", so only a catalog for the device's own language is
                        // cached as current.
                        String systemLanguage = new LanguageManager(context).resolveSystemLanguage().trim().replace('_', '-').toLowerCase(Locale.US);
                        if (systemLanguage.equals(str)) {
                            loader.catalog = productCatalog;
                            loader.currentLanguage = str;
                        }
                    }
                    // Removing the waiting callbacks delivers each queued request once. A language
                    // with none yields an empty list.
                    callbacks = (List) loader.pendingCallbacks.remove(str);
                    if (callbacks == null) {
                        callbacks = new ArrayList<>();
                    }
                }
                ProductCatalogLoader.logEvent("CATALOG_READY", "queryAvailableProducts cached: language=" + str + ", tabs=" + productCatalog.tabs.size() + ", callbacks=" + callbacks.size());
                Iterator it = callbacks.iterator();
                while (it.hasNext()) {
                    CatalogLoadCallback callback = (CatalogLoadCallback) it.next();
                    if (callback == null) {
                        continue;
                    } else {
                        // Each non-null waiter receives the same catalog on the main handler
                        // through a UiTaskRunnable of kind 2, even when the catalog has no tabs.
                        loader.mainHandler.post(new UiTaskRunnable(callback, 2, productCatalog));
                    }
                }
                return;
            case 2:
                TranslationRecordController recordController = (TranslationRecordController) this.first;
                RecordTarget target = (RecordTarget) this.second;
                ApiClient client = (ApiClient) this.third;
                // Once the controller is stopped, the key is released from in-flight and the
                // response is ignored.
                if (recordController.stopped) {
                    recordController.inFlight.remove(target.key);
                    return;
                }

                String imageUrl = VoxiUtils.findUrl(obj, ApiClient.imageUrlKeys);
                // A response with no image URL is reported with the "__no_image__" marker, so the
                // record is not left waiting.
                if (imageUrl.isEmpty()) {
                    recordController.inFlight.remove(target.key);
                    recordController.onAudioReady(target.key, "__no_image__");
                    return;
                }

                String targetKey = target.key;

                File dir = new File(recordController.appContext.getFilesDir(), "home_translation_record_images");
                // The extension comes from the last path segment without the query. For example,
                // ".../photo.JPG?size=2" gives ".jpg", while ".../v2.5/photo" has its dot before
                // the slash and falls back to ".img".
                int q = imageUrl.indexOf('?');
                String noQuery = q >= 0 ? imageUrl.substring(0, q) : imageUrl;
                int slash = noQuery.lastIndexOf('/');
                int dot = noQuery.lastIndexOf('.');
                String ext = ".img";
                if (dot > slash) {
                    String candidate = noQuery.substring(dot).toLowerCase(Locale.ROOT);
                    if (candidate.matches("\\.[a-z0-9]{1,5}")) {
                        ext = candidate;
                    }
                }
                // The file name is the SHA-256 hex of the record key, so the same record always
                // maps to the same cached file.
                String fileName = TranslationRecordController.sha256Hex(targetKey) + ext;
                String outputPath = new File(dir, fileName).getAbsolutePath();

                File localFile = new File(outputPath);
                // An already downloaded file is reused without any network request.
                if (localFile.exists()) {
                    recordController.inFlight.remove(target.key);
                    recordController.onAudioReady(target.key, localFile.getAbsolutePath());
                } else {
                    // Otherwise the image is fetched to that path, with two AudioTaskCallback
                    // objects of kinds 1 and 2 handling completion.
                    client.fetchText(imageUrl, outputPath, new AudioTaskCallback(recordController, target, 1), new AudioTaskCallback(recordController, target, 2));
                }
                return;
            case 4:
                LinkedHashMap hashMap2 = (LinkedHashMap) this.second;
                ApiClient queryClient = (ApiClient) this.first;
                queryClient.getClass();
                // The query response is logged on the pay channel with its params, and then the
                // raw response goes to the callback in third.
                String str5 = "queryWeChatPayOrder response: url=" + "https://api.backend.example/api/v1/wechat_pay_query" + ", params=" + ApiClient.toJsonString(hashMap2) + ", response=" + ApiClient.toJsonString(obj);
                LogOverlay.INSTANCE.logPay("WECHAT_QUERY_RESP", str5);
                queryClient.postResult((WeChatQueryCallback) this.third, obj);
                return;
            case 5:
                LinkedHashMap hashMap3 = (LinkedHashMap) this.second;
                ApiClient loginClient = (ApiClient) this.first;
                loginClient.getClass();
                ApiClient.toJsonString(hashMap3);
                ApiClient.toJsonString(obj);
                loginClient.postResult((LoginSuccessListener) this.third, obj);
                return;
            case 6:
                ApiClient productClient = (ApiClient) this.first;
                productClient.getClass();
                String str7 = "queryAvailableProducts response: url=" + "https://api.backend.example" + "/api/v1/goods_category_list" + ", params=" + ApiClient.toJsonString((Map) this.second) + ", response=" + ApiClient.toJsonString(obj);
                LogOverlay.INSTANCE.logPay("PRODUCT_API_RESP", str7);
                // The product list response is passed on to another ResultDispatcher held in third
                // rather than to a plain listener.
                productClient.postResult((ResultDispatcher) this.third, obj);
                return;
            case 7:
                LinkedHashMap hashMap4 = (LinkedHashMap) this.second;
                ApiClient bindClient = (ApiClient) this.first;
                bindClient.getClass();
                String str9 = "url=" + "https://api.backend.example" + "/api/v1/macaddr_bind" + ", params=" + ApiClient.toJsonString(hashMap4) + ", response=" + ApiClient.toJsonString(obj);
                LogOverlay.INSTANCE.logBle("MAC_BIND_RESP", str9);
                LogOverlay.INSTANCE.logNet("MAC_BIND_RESP", str9);
                // The bind response is written to both the BLE and network logs before it reaches
                // the retry task.
                bindClient.postResult((EventRetryTask) this.third, obj);
                return;
            case 8:
                LinkedHashMap hashMap5 = (LinkedHashMap) this.second;
                ApiClient payClient = (ApiClient) this.first;
                payClient.getClass();
                String str11 = "fetchWeChatPayInfo response: url=" + "https://api.backend.example/api/v1/wechat_pay" + ", params=" + ApiClient.toJsonString(hashMap5) + ", response=" + ApiClient.toJsonString(obj);
                LogOverlay.INSTANCE.logPay("WECHAT_INFO_RESP", str11);
                payClient.postResult((ResultDispatcher) this.third, obj);
                return;
            case 9:
                ApiClient callbackClient = (ApiClient) this.first;
                callbackClient.getClass();
                ApiClient.toJsonString((Map) this.second);
                ApiClient.toJsonString(obj);
                // This kind forwards the response to a generic SuccessCallback, and the JSON it
                // builds is not logged.
                callbackClient.postResult((SuccessCallback) this.third, obj);
                return;
            default:
                // Any kind not matched above is treated as a login-style response and delivered to
                // a LoginSuccessListener.
                LinkedHashMap params = (LinkedHashMap) this.second;
                ApiClient client2 = (ApiClient) this.first;
                client2.getClass();
                ApiClient.toJsonString(params);
                ApiClient.toJsonString(obj);
                client2.postResult((LoginSuccessListener) this.third, obj);
                return;
        }
    }

    @Override // ble.ListenerRegistry
    public final void addListener(BleListener bleListener) {
        // The signal strength is read from the scan result in second, and the device and the
        // string in third are passed alongside it.
        int rssi = ((ScanResult) this.second).getRssi();
        bleListener.onDeviceFound((BluetoothDevice) this.first, rssi, (String) this.third);
    }
}
