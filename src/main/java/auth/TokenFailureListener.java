/*
 * Turns a request exception into a message for an AccountVerificationCallback. It uses the
 * exception's trimmed message or, when that is empty, the login-failed string.
 */
package auth;

import accountverification.AccountVerificationCallback;

import app.network.ErrorCallback2;
import com.dalvetro.VoxiGo.R;

public final class TokenFailureListener implements ErrorCallback2 {
   public final int type;
   public final AuthRepository owner;
   public final AccountVerificationCallback callback;

   public TokenFailureListener(AuthRepository owner, AccountVerificationCallback callback, int type) {
      this.type = type;
      this.owner = owner;
      this.callback = callback;
   }

   @Override
   public void onError(Exception exception) {
   // Both cases do the same thing. Unlike AuthFailureListener, which falls back to the
   // send-code-failed text, the fallback here is the login-failed text.
   switch (type) {
      case 0:
      String msg = owner.getErrorMessage(
              exception,
              R.string.account_error_login_failed
      );
      callback.onError(msg);
      break;

      default:
      String msg2 = owner.getErrorMessage(
              exception,
              R.string.account_error_login_failed
      );
      callback.onError(msg2);
      break;
   }
   }
}
