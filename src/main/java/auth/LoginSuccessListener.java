/*
 * Feeds a successful login reply into AuthRepository.handleLoginResponse with acceptCode3 set. As
 * a result, reply codes 1, 2 and 3 all sign the user in, and any other code reaches
 * failureCallback.
 */
package auth;

import app.network.SuccessCallback;

public final class LoginSuccessListener implements SuccessCallback {
   public final int type;
   public final AuthRepository owner;
   public final ErrorListener failureCallback;
   public final ErrorListener successCallback;

   public LoginSuccessListener(AuthRepository owner, ErrorListener successCallback, ErrorListener failureCallback, int type) {
      this.type = type;
      this.owner = owner;
      this.failureCallback = failureCallback;
      this.successCallback = successCallback;
   }

   @Override
   public void onSuccess(Object response) {
   // loginWithIdToken creates this listener with type 0 and loginWithAccessToken with type 1. Both
   // branches pass identical arguments, so they behave the same.
   switch (type) {
      case 0:
         owner.handleLoginResponse(
                 response,
                 successCallback,
                 failureCallback,
                 true
         );
         break;
      default:
         owner.handleLoginResponse(
                 response,
                 successCallback,
                 failureCallback,
                 true
         );
         break;
   }
   }
}
