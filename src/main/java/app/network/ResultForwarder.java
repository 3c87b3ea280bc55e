/*
 * Continues an API request once a parameter map arrives. The kind set at construction picks one of
 * three endpoints, deduct, unbind or quota list. Each branch builds parameters with
 * LogFormatter.mergeHeaders from the client and the received map, then adds the client's device
 * headers. It sends the request with the shared cache map, a handler wrapping errorCallback, and a
 * QuotaRequestCallback wrapping resultCallback.
 */
package app.network;

import app.compat.LogFormatter;
import app.payment.CallbackHandler;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ResultForwarder implements MapCallback {
   public final int kind;
   public final ApiClient client;
   public final LinkedHashMap cache;
   public final ErrorCallback2 resultCallback;
   /**
    * errorCallback goes to the response handler, while resultCallback goes to
    * QuotaRequestCallback.
    */
   public final SuccessCallback errorCallback;

   public ResultForwarder(ApiClient client, LinkedHashMap cache, SuccessCallback errorCallback, ErrorCallback2 resultCallback, int kind) {
      this.kind = kind;
      this.client = client;
      this.cache = cache;
      this.errorCallback = errorCallback;
      this.resultCallback = resultCallback;
   }

   @Override
   public final void accept(Map unused) {
      // Kind 0 runs an HttpPostTask on the client's executor. Kind 1 and every other value use
      // postJson with ResponseHandler variants 0 and 1. The QuotaRequestCallback kinds 2, 3 and 4
      // keep the three branches distinct.
      switch (this.kind) {
      case 0: {
         ApiClient client = this.client;
         LinkedHashMap params = LogFormatter.mergeHeaders(client, unused);
         Map deviceHeaders = client.buildDeviceHeaders();
         // Device headers are added last, so they overwrite any same-named keys from the merge.
         if (deviceHeaders != null && !deviceHeaders.isEmpty()) {
            params.putAll(deviceHeaders);
         }

         CallbackHandler handler = new CallbackHandler(client, 4, this.errorCallback);
         client.executor.execute(new HttpPostTask(client, "https://api.server.example/api/v1/benefit_deduct", this.cache, 30000, 30000, params, handler, new QuotaRequestCallback(client, this.cache, this.resultCallback, 2)));
         return;
      }
      case 1: {
         ApiClient client = this.client;
         LinkedHashMap params = LogFormatter.mergeHeaders(client, unused);
         Map deviceHeaders = client.buildDeviceHeaders();
         if (deviceHeaders != null && !deviceHeaders.isEmpty()) {
            params.putAll(deviceHeaders);
         }

         ResponseHandler handler = new ResponseHandler(client, this.cache, this.errorCallback, 0);
         client.postJson("https://api.server.example/api/v1/macaddr_unbind", this.cache, params, handler, new QuotaRequestCallback(client, this.cache, this.resultCallback, 3));
         return;
      }
      default: {
         ApiClient client = this.client;
         LinkedHashMap params = LogFormatter.mergeHeaders(client, unused);
         Map deviceHeaders = client.buildDeviceHeaders();
         if (deviceHeaders != null && !deviceHeaders.isEmpty()) {
            params.putAll(deviceHeaders);
         }

         ResponseHandler handler = new ResponseHandler(client, this.cache, this.errorCallback, 1);
         client.postJson("https://api.server.example/api/v1/benefit_quota_list", this.cache, params, handler, new QuotaRequestCallback(client, this.cache, this.resultCallback, 4));
      }
      }

   }
}
