/*
 * Error callback for a product-list query: it logs the serialized params and the error description
 * under a tag chosen by mode, then passes the same exception to the callback through
 * client.postError.
 */
package app.network;

import app.logview.LogOverlay;
import app.payment.CallbackHandler;

import java.util.Map;

/** Logs a failed product query and forwards the error to the callback. */
public final class ProductQueryErrorHandler implements ErrorCallback2 {
  /**
   * Selects the log message and tag.
   */
  public final int mode;
  public final ApiClient client;
  public final Map params;
  public final CallbackHandler callback;

  public ProductQueryErrorHandler(ApiClient client, Map params, CallbackHandler callback, int mode) {
    this.mode = mode;
    this.client = client;
    this.params = params;
    this.callback = callback;
  }

  @Override
  public final void onError(Exception e) {
    // Mode 0 logs under PRODUCT_API_AUTH_FAIL with a "before request" message. Every other value,
    // including negative ones, logs under PRODUCT_API_FAIL. Both branches post the original
    // exception unchanged.
    switch (mode) {
      case 0: {
        String message = "queryAvailableProducts failed before request: url=https://server.example/api/v1/goods_category_list, params="
          + ApiClient.toJsonString(this.params) + ", error=" + ApiClient.describeError(e);
        LogOverlay.INSTANCE.log("PRODUCT_API_AUTH_FAIL", message);
        client.postError(callback, e);
        return;
      }
      default: {
        String message = "queryAvailableProducts failed: url=https://server.example/api/v1/goods_category_list, params="
          + ApiClient.toJsonString(this.params) + ", error=" + ApiClient.describeError(e);
        LogOverlay.INSTANCE.log("PRODUCT_API_FAIL", message);
        client.postError(callback, e);
        return;
      }
    }
  }
}
