package app.records;

import app.personal.MembershipCenterTask;
import com.dalvetro.VoxiGo.controllers.settings.personal.MembershipCenterActivity;

import app.home.listeners.DispatchRunnable;
import app.network.ErrorCallback2;
import app.network.SheetStateListener;
import app.network.SuccessCallback;
import app.network.UserSessionManager;
import app.network.TokenManager;
import app.util.UserProfile;
import app.wrapper.TaggedHolder;

import androidx.core.widget.NestedScrollView;

import com.dalvetro.VoxiGo.HomeActivity;
import com.dalvetro.VoxiGo.home.content.view.HomeContentView;

import java.util.ArrayList;
import java.util.Date;

/**
 * Merged handler, its kind set by the call site that builds it. Kind 8: the token session, which
 * holds the ApiClient that refreshes the token. Kind 10: one token refresh of the TokenManager,
 * whose outcome goes to every request waiting for a token. Kind 9: the device login of a refresh
 * failed, which ends that refresh. Kind 11: the benefits after the account bootstrap could not be
 * fetched, which fails the bootstrap on the home screen. Kinds 0, 1 and 2 hold the home records'
 * delete, play and word listeners; kind 3 follows the records' scrolling to load more. Kind 12:
 * the benefit quota the settings asked for is stored, then its task runs. Kind 21: the membership
 * centre, whose failed quota request shows what is stored, with the empty state; kind 24 stores the
 * quota and runs the centre's task; kinds 25 and 26 hand a failure to the callback they hold (the
 * centre's, the personal page's profile request).
 */
public final class ResultHandler implements ErrorCallback2, SuccessCallback, NestedScrollView.OnScrollChangeListener {
    public final int kind;
    public final Object target;
    public final Object extra;

    public ResultHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.extra = null;
    }

    public ResultHandler(TaggedHolder callback, SheetStateListener attempt) {
        this.kind = 11;
        this.target = callback;
        this.extra = attempt;
    }

    /**
     * Ends the refresh: the waiting requests get the new token, or the error, each through the
     * manager's handler. The token itself was stored by the refresh's reply.
     */
    public void scheduleEventRecord(String token, Date expiry, Throwable error) {
        TokenManager tokenManager = (TokenManager) target;
        ArrayList<Object> waiting;
        synchronized (tokenManager.lock) {
            tokenManager.refreshing = false;
            waiting = new ArrayList<>(tokenManager.listeners);
            tokenManager.listeners.clear();
        }
        Exception failure = error == null ? null : error instanceof Exception ? (Exception) error : new Exception(error);
        for (Object listener : waiting) {
            tokenManager.handler.post(new DispatchRunnable(listener, failure == null ? token : null, failure, 7));
        }
    }

    @Override
    public void onSuccess(Object response) {
        UserSessionManager.persistBenefitQuota(response);
        ((Runnable) target).run();
    }

    @Override
    public void onScrollChange(NestedScrollView view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        HomeContentView.handleScrollChanged((HomeContentView) target, scrollY);
    }

    @Override
    public void onError(Exception exception) {
        if (kind == 25 || kind == 26) {
            ((ErrorCallback2) target).onError(exception);
            return;
        }
        if (kind == 21) {
            MembershipCenterActivity activity = (MembershipCenterActivity) target;
            activity.runOnUiThread(new MembershipCenterTask(activity, 2));
            return;
        }
        if (kind == 9) {
            ((ResultHandler) target).scheduleEventRecord(null, null, exception);
            return;
        }
        TaggedHolder callback = (TaggedHolder) target;
        ((HomeActivity) callback.third).reportAuthFailure((String) callback.first, (SheetStateListener) extra, (UserProfile) callback.second, exception);
    }
}
