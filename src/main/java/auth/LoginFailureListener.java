/*
 * Turns a failed login request into a message for an ErrorListener. The message is the exception's
 * trimmed text if it has any, otherwise the login-failed string.
 */
package auth;

import app.network.ErrorCallback2;
import com.dalvetro.VoxiGo.R;

public final class LoginFailureListener implements ErrorCallback2 {
   public final int type;
   public final AuthRepository owner;
   public final ErrorListener callback;

   public LoginFailureListener(AuthRepository owner, ErrorListener callback, int type) {
      this.type = type;
      this.owner = owner;
      this.callback = callback;
   }

   @Override
   public void onError(Exception exception) {
   // loginWithIdToken passes type 1 and loginWithAccessToken passes type 0, yet both branches
   // produce the same message.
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
