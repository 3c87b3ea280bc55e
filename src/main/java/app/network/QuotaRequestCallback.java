/*
 * Adapts request failures into the owner's error delivery, where kind chooses the logging done
 * first. Both onFailure and onError pass the exception to owner.postError with the wrapped
 * callback. kind 0 logs nothing, kinds 1 and 3 log through logMacUnbindFailure, kind 4 logs a
 * benefit-quota request failure to LogOverlay, and every other value, including 2, logs a failure
 * before the request.
 */
package app.network;

import app.logview.LogOverlay;

import java.util.LinkedHashMap;
import java.util.Objects;

/**
 * Implements both callback interfaces so that one object can be registered for either failure
 * path.
 */
public final class QuotaRequestCallback implements ErrorCallback2, ExceptionCallback {

    /**
     * Selects the branch in onError and is fixed at construction, so each instance always logs the
     * same way.
     */
    public final int kind;
    public final ApiClient owner;
    /**
     * Request parameters used only for the log text in the logging branches.
     */
    public final LinkedHashMap params;
    public final ErrorCallback2 callback;

    public QuotaRequestCallback(ApiClient owner, LinkedHashMap params, ErrorCallback2 callback, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.params = params;
        this.callback = callback;
    }

    /**
     * Forwards to postError without logging, whatever the value of kind.
     */
    @Override
    public void onFailure(Exception e) {
        ApiClient owner = this.owner;
        owner.getClass();
        Objects.toString(params);
        owner.postError(callback, e);
    }

    @Override
    public void onError(Exception error) {
        switch (kind) {
            case 0: {
                ApiClient owner = this.owner;
                owner.getClass();
                Objects.toString(params);
                owner.postError(callback, error);
                return;
            }
            case 1: {
                LinkedHashMap params = this.params;
                ApiClient owner = this.owner;
                owner.getClass();
                // Logged with the "auth" label, where kind 3 uses "request".
                ApiClient.logMacUnbindFailure("auth", params, error);
                owner.postError(callback, error);
                return;
            }
            case 3: {
                LinkedHashMap params = this.params;
                ApiClient owner = this.owner;
                owner.getClass();
                ApiClient.logMacUnbindFailure("request", params, error);
                owner.postError(callback, error);
                return;
            }
            case 4: {
                LinkedHashMap params = this.params;
                ApiClient owner = this.owner;
                owner.getClass();
                // Serializes the parameters and describes the error so the log line is
                // self-contained, for example "params={...}, error=...".
                String paramsJson = ApiClient.toJsonString(params);
                String errorMessage = ApiClient.describeError(error);
                StringBuilder builder = new StringBuilder();
                builder.append("queryBenefitQuotaList failed: url=https://server.example/api/v1/benefit_quota_list, params=");
                builder.append(paramsJson);
                builder.append(", error=");
                builder.append(errorMessage);
                String message = builder.toString();
                // Uses the BENEFIT_QUOTA_FAIL tag, while the default branch uses
                // BENEFIT_QUOTA_AUTH_FAIL, which keeps the two failure stages apart in the
                // overlay.
                LogOverlay.INSTANCE.logNet("BENEFIT_QUOTA_FAIL", message);
                owner.postError(callback, error);
                return;
            }
            // Reached for kind 2 and any value other than 0, 1, 3 or 4.
            default: {
                LinkedHashMap params = this.params;
                ApiClient owner = this.owner;
                owner.getClass();
                String paramsJson = ApiClient.toJsonString(params);
                String errorMessage = ApiClient.describeError(error);
                StringBuilder builder = new StringBuilder();
                builder.append("queryBenefitQuotaList failed before request: url=https://server.example/api/v1/benefit_quota_list, params=");
                builder.append(paramsJson);
                builder.append(", error=");
                builder.append(errorMessage);
                String message = builder.toString();
                LogOverlay.INSTANCE.logNet("BENEFIT_QUOTA_AUTH_FAIL", message);
                owner.postError(callback, error);
                return;
            }
        }
    }
}
