/*
 * Runnable for the translation socket client's connection events. The one-argument constructor
 * makes the open handler, which marks the connection open only when the ActivityRef's id still
 * equals the client's connectionId; the two-argument constructor makes a task that only checks the
 * owner is present.
 */
package app.network;

import app.payment.TaskRunnable;

public final class StateOpenTask implements Runnable {
    public final int mode;
    public final ActivityRef holder;

    public StateOpenTask(ActivityRef holder) {
        this.mode = 1;
        this.holder = holder;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // Only checks that the session is set.
                ((TranslationSocketClient) this.holder.owner).getClass();
                return;
            default:
                ActivityRef current = this.holder;
                TranslationSocketClient sessionManager = (TranslationSocketClient) current.owner;
                long id = current.id;
                // Stale opens are dropped: with id 3 and connectionId 4, after a manual disconnect
                // for example, no state changes and no listener is called.
                if (id == sessionManager.connectionId) {
                    sessionManager.open = true;
                    // A successful open resets the reconnect count, so later failures start
                    // retrying from zero.
                    sessionManager.reconnectAttempts = 0;
                    sessionManager.reconnectScheduled = false;
                    sessionManager.log("OPEN", "generation=" + id);
                    VoidCallback l = sessionManager.connectListener;
                    if (l != null) {
                        // The connect listener is notified on the callback executor, and only when
                        // one is set.
                        sessionManager.callbackExecutor.execute(new TaskRunnable(15, l));
                        return;
                    }
                    return;
                }
                return;
        }
    }

    public StateOpenTask(ActivityRef holder, byte[] bytes) {
        this.mode = 0;
        this.holder = holder;
    }
}
