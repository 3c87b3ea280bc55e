package app.network;

import java.util.LinkedHashMap;

/**
 * Takes the access token that a request waited for: the request goes out with the auth header
 * ("Bearer <token>"), or its error callback gets the failure to obtain a token.
 */
public final class TokenAuthCallback implements ErrorListener2 {
    public final ApiClient client;
    public final ErrorCallback2 error;
    public final MapCallback request;

    public TokenAuthCallback(ApiClient client, ErrorCallback2 error, MapCallback request) {
        this.client = client;
        this.error = error;
        this.request = request;
    }

    @Override
    public void onError(String token, Exception exception) {
        if (exception != null) {
            client.postError(error, exception);
            return;
        }
        TokenManager tokenManager = TokenManager.INSTANCE;
        LinkedHashMap<String, Object> headers = new LinkedHashMap<>();
        headers.put(tokenManager.authHeaderName, tokenManager.tokenType + " " + token);
        request.accept(headers);
    }
}
