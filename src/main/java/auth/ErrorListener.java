/*
 * Receives a ready-to-show message; the auth code uses it for success and failure alike.
 */
package auth;

public interface ErrorListener {
   void onError(String message);
}
