/*
 * Passes a successful reply to a verification-code request on to
 * AuthRepository.handleSignUpResponse. There, code 1 reports the code-sent message to
 * successCallback, and any other code reports a failure message to failureCallback.
 */
package auth;

import accountverification.AccountVerificationCallback;

import app.network.SuccessCallback;

public final class AuthSuccessListener implements SuccessCallback {
   public final int type;
   public final AuthRepository owner;
   public final AccountVerificationCallback failureCallback;
   public final AccountVerificationCallback successCallback;

   /**
    * The constructor takes the success callback before the failure callback, the same order
    * handleSignUpResponse expects.
    */
   public AuthSuccessListener(AuthRepository owner, AccountVerificationCallback successCallback, AccountVerificationCallback failureCallback, int type) {
      this.type = type;
      this.owner = owner;
      this.failureCallback = failureCallback;
      this.successCallback = successCallback;
   }

   @Override
   public void onSuccess(Object response) {
   // Both branches make the same call with the same two callbacks, so type does not change the
   // result.
   switch (type) {
      case 0:
      AccountVerificationCallback success = successCallback;
      AccountVerificationCallback failure = failureCallback;

      owner.handleSignUpResponse(
              response,
              success,
              failure
      );
      break;

      default:
      AccountVerificationCallback success2 = successCallback;
      AccountVerificationCallback failure2 = failureCallback;

      owner.handleSignUpResponse(
              response,
              success2,
              failure2
      );
      break;
   }
   }
}
