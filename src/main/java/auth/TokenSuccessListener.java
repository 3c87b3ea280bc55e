/*
 * Hands a successful reply to AuthRepository.handleLoginResponse with acceptCode3 false. Only
 * codes 1 and 2 sign the user in, and code 3 goes to failureCallback. This is stricter than
 * LoginSuccessListener, which accepts code 3.
 */
package auth;

import accountverification.AccountVerificationCallback;

import app.network.SuccessCallback;

public final class TokenSuccessListener implements SuccessCallback {
   public final int type;
   public final AuthRepository owner;
   public final AccountVerificationCallback failureCallback;
   public final AccountVerificationCallback successCallback;

   public TokenSuccessListener(AuthRepository owner, AccountVerificationCallback successCallback, AccountVerificationCallback failureCallback, int type) {
      this.type = type;
      this.owner = owner;
      this.failureCallback = failureCallback;
      this.successCallback = successCallback;
   }

   @Override
   public void onSuccess(Object response) {
   // The branches are identical: the fields are copied to locals and passed in
   // success-then-failure order whatever the type is.
   switch (type) {
      case 0:
      AccountVerificationCallback success = this.successCallback;
      AccountVerificationCallback failure = this.failureCallback;

      owner.handleLoginResponse(
              response,
              success,
              failure,
              false
      );
      break;

      default:
      AccountVerificationCallback success2 = this.successCallback;
      AccountVerificationCallback failure2 = this.failureCallback;

      owner.handleLoginResponse(
              response,
              success2,
              failure2,
              false
      );
      break;
   }
   }
}
