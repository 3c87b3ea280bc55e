/*
 * Callback that gets the cached profile inside AccountManager.withAccount, before that profile is
 * saved again.
 */
package app.network;

import app.util.UserProfile;

public interface AccountCallback {
    void apply(UserProfile profile);
}
