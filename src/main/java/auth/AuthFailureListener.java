/*
 * Turns a network error into a message for the verification-code flow. The message is the
 * exception's own trimmed text when it has any; otherwise it is the send-code-failed string. The
 * message is passed to the callback.
 */
package auth;

import accountverification.AccountVerificationCallback;

import app.network.ErrorCallback2;
import com.dalvetro.VoxiGo.R;

public final class AuthFailureListener implements ErrorCallback2 {
   public final int type;
   public final AuthRepository owner;
   public final AccountVerificationCallback callback;

   public AuthFailureListener(AuthRepository owner, AccountVerificationCallback callback, int type) {
      this.type = type;
      this.owner = owner;
      this.callback = callback;
   }

   @Override
   public void onError(Exception e) {
   // Both branches give the same result, so the stored type does not change what the callback
   // receives.
   switch (type) {
      case 0:
      String message = owner.getErrorMessage(e, R.string.account_error_send_code_failed);
      callback.onError(message);
      break;

      default:
      String message2 = owner.getErrorMessage(e, R.string.account_error_send_code_failed);
      callback.onError(message2);
      break;
   }
   }
}
