package app.network;

/**
 * A connection that waits for a fresh access token. With the token it is tried again on the
 * client's scheduler; without one it ends like a dropped connection.
 */
public final class PendingConnectTask implements ErrorListener2 {
    public final TranslationSocketClient client;
    public final String url;
    public final boolean resetAttempts;

    public PendingConnectTask(TranslationSocketClient client, String url, boolean resetAttempts) {
        this.client = client;
        this.url = url;
        this.resetAttempts = resetAttempts;
    }

    @Override
    public void onError(String token, Exception exception) {
        if (exception != null || token == null) {
            client.scheduler.execute(() -> client.handleDisconnect(true, exception));
            return;
        }
        client.scheduler.execute(() -> client.connect(url, resetAttempts));
    }
}
