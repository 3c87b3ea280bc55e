/*
 * Adapts an exception callback so that each failure, together with the stored ErrorCallback2, is
 * handed to ApiClient.postError.
 */
package app.network;

public final class ErrorForwarder2 implements ExceptionCallback {
   public final int kind;
   public final ApiClient client;
   public final ErrorCallback2 callback;

   public ErrorForwarder2(ApiClient client, ErrorCallback2 callback, int kind) {
      this.kind = kind;
      this.client = client;
      this.callback = callback;
   }

   @Override
   public final void onFailure(Exception e) {
      // Every branch makes the same call, so any kind value, including ones other than 0 and 1,
      // behaves the same way.
      switch (this.kind) {
      case 0 -> this.client.postError(this.callback, e);
      case 1 -> this.client.postError(this.callback, e);
      default -> this.client.postError(this.callback, e);
      }

   }
}
