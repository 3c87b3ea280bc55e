/*
 * Callback that receives the result of a successful operation as an untyped object.
 */
package app.network;

public interface SuccessCallback {
    void onSuccess(Object result);
}
