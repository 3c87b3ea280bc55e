/*
 * Callback that is polled to find out whether an ongoing operation should stop.
 */
package app.network;

public interface CancellationCheck {
    boolean isCancelled();
}
