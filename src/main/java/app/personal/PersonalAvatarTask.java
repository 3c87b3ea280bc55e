/*
 * Runs the stages of saving an avatar for PersonalActivity, chosen by the action code. Action 0
 * validates the stored string and posts it under the "avatar" key through ApiClient, with a
 * follow-up task of action 1 handed to the response handler. Action 1 moves to the UI thread as
 * action 2. Action 2 updates the activity's cached avatar state and starts a PaymentTask. Each
 * path that ends without a request clears activity.saving and refreshes the logout button.
 */
package app.personal;

import android.graphics.Bitmap;

import app.compat.ObjectAdapter;
import app.network.AccountManager;
import app.network.ApiClient;
import app.network.ApiTask;
import app.network.StatusException;
import app.newwords.callbacks.NewWordsResponseHandler;
import app.payment.CallbackHandler;
import app.payment.PaymentTask;
import app.util.UserProfile;

import com.dalvetro.VoxiGo.controllers.settings.personal.PersonalActivity;

import java.util.LinkedHashMap;
import java.util.Map;
import com.dalvetro.VoxiGo.R;

public final class PersonalAvatarTask implements Runnable {

    public PersonalAvatarTask(PersonalActivity personalActivity, String str, Bitmap bitmap, int action) {
        this.action = action;
        this.activity = personalActivity;
        // This string, not the bitmap, is what action 0 trims and sends as the avatar value.
        this.nickname = str;
        this.avatar = bitmap;
    }

    @Override
    public final void run() {
        PersonalActivity activity = this.activity;
        switch (action) {
            case 0: {
                String str = this.nickname;
                Bitmap bitmap = this.avatar;
                if (activity.isAlive()) {
                    ObjectAdapter adapter = activity.adapter;
                    if (adapter != null) {
                        // Built now but only run later by NewWordsResponseHandler, carrying the
                        // same string and bitmap into the UI-side stage.
                        PersonalAvatarTask personalAvatarTask = new PersonalAvatarTask(activity, str, bitmap, 1);
                        PersonalCallback personalCallback = new PersonalCallback(activity, 0);
                        // Null and whitespace-only values both become "" and fail here with a
                        // toast. Showing it through PersonalCallback action 0 also clears saving.
                        String v = str == null ? "" : str.trim();
                        if (v.isEmpty()) {
                            personalCallback.showMessage(((PersonalActivity) adapter.target).getString(R.string.personal_avatar_failed));
                            return;
                        }
                        AccountManager accountManager = AccountManager.instance;
                        // The profile is reloaded before it is read, and a missing profile is
                        // replaced with an empty one so the handler always receives a non-null
                        // UserProfile.
                        accountManager.loadAccount();
                        UserProfile userProfile = accountManager.profile;
                        if (userProfile == null) {
                            userProfile = new UserProfile("", "");
                        }
                        ApiClient apiClient = ApiClient.INSTANCE;
                        NewWordsResponseHandler responseHandler =
                                new NewWordsResponseHandler(adapter, personalCallback, userProfile, v, personalAvatarTask);
                        CallbackHandler errorTask = new CallbackHandler(adapter, 17, personalCallback);
                        String avatarValue = ApiClient.asTrimmedString(v);
                        // A second emptiness check runs on ApiClient's own trimmed form, and it
                        // reports a failure through the error task as StatusException -1022 rather
                        // than as a toast.
                        if (avatarValue.isEmpty()) {
                            apiClient.postError(errorTask, new StatusException(-1022, "avatar is required"));
                            return;
                        }
                        Map map = new LinkedHashMap<>();
                        map.put("avatar", avatarValue);
                        // The LinkedHashMap keeps key insertion order, and the same errorTask
                        // serves both as the ApiTask's error handler and as the sendRequest
                        // fallback.
                        apiClient.sendRequest(new ApiTask(apiClient, map, responseHandler, errorTask, 15), errorTask);
                        return;
                    }
                }
                // Reached when the activity has died or has no adapter: the save is ended with no
                // request sent.
                activity.saving = false;
                activity.updateLogoutButton();
                return;
            }
            case 1: {
                activity.runOnUiThread(new PersonalAvatarTask(activity, this.nickname, this.avatar, 2));
                return;
            }
            default: {
                activity.saving = false;
                activity.updateLogoutButton();
                if (activity.isAlive()) {
                    ObjectAdapter adapter = activity.adapter;
                    if (adapter != null) {
                        // A non-blank email from the account settings wins and is trimmed.
                        // Otherwise the stored string is used, so with an email of "  a@b  " the
                        // pending value becomes "a@b".
                        String configuredNickname = ((String) adapter.buildAccountSettings().email);
                        if (configuredNickname == null || configuredNickname.trim().isEmpty()) {
                            configuredNickname = nickname;
                        } else {
                            configuredNickname = configuredNickname.trim();
                        }
                        activity.pendingName = configuredNickname;
                        // The pending and cached avatar URLs are set equal with the bitmap, and
                        // loadSeq is bumped once per applied avatar so older loads are dropped.
                        activity.cachedAvatarUrl = configuredNickname;
                        activity.cachedAvatar = avatar;
                        activity.loadSeq += 1;
                        activity.showAvatar(activity.cachedAvatar);
                        PersonalRunnable buttonClickListener = new PersonalRunnable(this.activity, 0);
                        // Runs on the activity's executor with the same value and bitmap, and
                        // PersonalRunnable 0 is passed to PaymentTask.
                        activity.executor.execute(new PaymentTask(activity, configuredNickname, buttonClickListener, avatar, 5));
                    }
                }
            }
        }
    }

    public final int action;
    public final PersonalActivity activity;
    public final String nickname;
    public final Bitmap avatar;
}
