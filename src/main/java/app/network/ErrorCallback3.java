/*
 * Callback that receives a runtime exception when an operation fails.
 */
package app.network;

public interface ErrorCallback3 {
    void onError(RuntimeException runtimeException);
}
