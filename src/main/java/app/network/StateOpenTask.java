package app.network;

import app.payment.TaskRunnable;

/**
 * The one-argument constructor sets mode 1. The constructor with a byte array sets mode 0 and does
 * not keep the bytes.
 */
public final class StateOpenTask implements Runnable {
    public final int mode;
    public final SessionHolder holder;

    public StateOpenTask(SessionHolder holder) {
        this.mode = 1;
        this.holder = holder;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // Only checks that the session is set.
                ((TranslationSocketClient) this.holder.session).getClass();
                return;
            default:
                SessionHolder current = this.holder;
                TranslationSocketClient sessionManager = (TranslationSocketClient) current.session;
                long id = current.generation;
                // An open event counts only if its generation still equals connectionId. A
                // disconnect bumps the id, so opens from a replaced socket are dropped.
                if (id == sessionManager.connectionId) {
                    sessionManager.open = true;
                    sessionManager.reconnectAttempts = 0;
                    sessionManager.reconnectScheduled = false;
                    sessionManager.log("OPEN", "generation=" + id);
                    VoidCallback l = sessionManager.connectListener;
                    if (l != null) {
                        // The connect listener runs on callbackExecutor, not this thread.
                        sessionManager.callbackExecutor.execute(new TaskRunnable(15, l));
                        return;
                    }
                    return;
                }
                return;
        }
    }

    public StateOpenTask(SessionHolder holder, byte[] bytes) {
        this.mode = 0;
        this.holder = holder;
    }
}
