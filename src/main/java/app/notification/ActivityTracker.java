/*
 * Watches activity lifecycle callbacks for the one activity passed in and records whether it
 * started and whether it was destroyed. After that activity is destroyed without ever starting,
 * the next pause of any activity is checked against the saved hash and savedTag. On a match it
 * reads two reflected fields and posts a DeferredInvocation to the front of the main handler's
 * queue, at most once. savedTag must be set from outside, because nothing here assigns it a
 * non-null value.
 */
package app.notification;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import app.concurrent.DeferredInvocation;

public final class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * Set to null in onActivityDestroyed, so later checks cannot compare by identity and use
     * activityHash instead.
     */
    public Activity activity;
    public final int activityHash;
    public boolean started = false;
    public boolean destroyed = false;
    public boolean finished = false;
    /**
     * Compared by reference with the activity's keyField value in onActivityPaused, then cleared
     * once the invocation has been posted.
     */
    public Object savedTag;

    public ActivityTracker(Activity activity) {
        this.activity = activity;
        activityHash = activity.hashCode();
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public final void onActivityStarted(Activity activity) {
        if (this.activity == activity) {
            started = true;
        }
    }

    @Override
    public final void onActivityResumed(Activity activity) {
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        // Only a tracked activity that was destroyed and never reached onActivityStarted
        // qualifies, and finished stops this block from running a second time.
        if (destroyed && !finished && !started) {
            Object savedTag = this.savedTag;
            try {
                // (1)通过反射读取activity上的对象，与保存的对象比较
                Object readyNotifier = ActivityReflection.keyField.get(activity);
                if (readyNotifier != savedTag) {
                    return;
                }
                // Both the reflected tag and the hash captured at construction must match before
                // anything is posted, so a pause from an unrelated activity leaves the state
                // untouched.
                if (activity.hashCode() != activityHash) {
                    return;
                }
                // (2)通过反射读取activity上的另一个对象
                Object tracker = ActivityReflection.ownerField.get(activity);
                // (3)发送消息。
                ActivityReflection.mainHandler.postAtFrontOfQueue(new DeferredInvocation(
                        tracker, readyNotifier, 16, false
                ));
                // Set only after postAtFrontOfQueue returns, so a reflection failure leaves
                // finished false and a later pause can try again.
                finished = true;
                this.savedTag = null;
            } catch (Throwable ignore) {

            }
        }
    }

    @Override
    public final void onActivityStopped(Activity activity) {

    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
        // Only the tracked instance matters: other activities' destroy callbacks leave the state
        // alone.
        if (this.activity == activity) {
            this.activity = null;
            destroyed = true;
        }
    }
}
