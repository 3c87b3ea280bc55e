/*
 * Forwards an authentication error to the home screen. onError unpacks the TaggedHolder, whose
 * first slot must be a String, second a UserProfile and third the HomeActivity, and passes them
 * with the stored sheet listener and the exception to reportAuthFailure. Both modes make the same
 * call.
 */
package app.network;

import com.dalvetro.VoxiGo.HomeActivity;

import app.util.UserProfile;
import app.wrapper.TaggedHolder;

public final class AuthFailureCallback implements ErrorCallback2 {
    public final int mode;
    public final TaggedHolder callback;
    public final SheetStateListener request;

    /**
     * This is the instance AuthSuccessCallback builds as the failure handler when it starts the
     * device login.
     */
    public AuthFailureCallback(final TaggedHolder callback, final SheetStateListener request) {
        this.mode = 1;
        this.callback = callback;
        this.request = request;
    }

    @Override
    public final void onError(final Exception ex) {
        final SheetStateListener sheetStateListener = this.request;
        final TaggedHolder taggedHolder = this.callback;
        switch (this.mode) {
            case 0: {
                ((HomeActivity)taggedHolder.third).reportAuthFailure((String)taggedHolder.first, sheetStateListener, (UserProfile)taggedHolder.second, ex);
                return;
            }
            default: {
                ((HomeActivity)taggedHolder.third).reportAuthFailure((String)taggedHolder.first, sheetStateListener, (UserProfile)taggedHolder.second, ex);
                return;
            }
        }
    }
    
    public AuthFailureCallback(final String s, final TaggedHolder callback, final SheetStateListener request) {
        this.mode = 0;
        this.callback = callback;
        this.request = request;
    }
}
