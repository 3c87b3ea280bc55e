/*
 * Callback that receives an error message together with its exception.
 */
package app.network;

public interface ErrorListener2 {
    void onError(String message, Exception exception);
}
