/*
 * Callback that receives the exception of a failed operation.
 */
package app.network;

public interface ErrorCallback2 {
    void onError(Exception exception);
}
