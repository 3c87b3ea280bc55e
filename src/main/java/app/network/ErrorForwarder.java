/*
 * Moves handling of a socket error off the calling thread: onError wraps the message and
 * exception, together with the URL and reconnect flag fixed at construction, in a DeliveryTask and
 * queues it on the client's scheduler.
 */
package app.network;

import ble.DeliveryTask;

public final class ErrorForwarder implements ErrorListener2 {
    public final TranslationSocketClient sessionManager;
    public final String url;
    public final boolean reconnect;

    public ErrorForwarder(TranslationSocketClient sessionManager, String url, boolean reconnect) {
        this.sessionManager = sessionManager;
        this.url = url;
        this.reconnect = reconnect;
    }

    @Override
    public final void onError(String message, Exception exc) {
        TranslationSocketClient sessionManager = this.sessionManager;
        // Throws NullPointerException at once when no client was given.
        sessionManager.getClass();
        sessionManager.scheduler.execute(new DeliveryTask(sessionManager, exc, message, this.url, this.reconnect));
    }
}
