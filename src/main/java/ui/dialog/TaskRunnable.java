/*
 * Packs several kinds of deferred work into one Runnable: kind picks the case in run(), and the
 * three untyped slots first, second and third hold whatever that case casts them to. Kind 0 runs a
 * callback and posts its result to a handler, kind 1 starts a view animation, and kind 2 applies a
 * queued operation once. Kind 3 and every other kind run a task continuation and complete a
 * TaskSource. Each constructor fills the slots in the order its kind expects, so a mismatched slot
 * shows up as a ClassCastException in run().
 */
package ui.dialog;

import ble.DeliveryTask;

import widget.AnimationHelper;
import widget.ViewHelper;

import app.audio.AudioRouteInfo;

import app.compat.StateApplier;

import tasks.Continuation;
import tasks.SuccessContinuation;
import tasks.Task;
import tasks.TaskSource;

import android.animation.ValueAnimator;
import android.os.Handler;
import android.view.View;

import androidx.fragment.app.Q_2;

import java.util.ArrayList;
import java.util.concurrent.CancellationException;

public final class TaskRunnable implements Runnable {
    // Selects which task run() performs.
    public final int kind;
    public Object first;
    public Object second;
    public Object third;

    /**
     * Leaves all slots null; before running, the caller must set first to an ActivityCallback,
     * second to a ResultSink and third to a Handler.
     */
    public TaskRunnable() {
        this.kind = 0;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ActivityCallback activityCallback = (ActivityCallback) this.first;
                Object obj = null;
                try {
                    // An exception from the callback is swallowed and obj stays null, so the sink
                    // still gets a delivery with a null result.
                    obj = activityCallback.call();
                } catch (Exception ignored) {
                }
                DeliveryTask deliveryTask = new DeliveryTask((ResultSink) this.second, obj, 5, false);
                ((Handler) this.third).post(deliveryTask);
                return;
            case 1:
                View view = (View) this.first;
                AudioRouteInfo apiInfo = (AudioRouteInfo) this.second;
                ViewHelper.dispatchStart(view, apiInfo);
                ((ValueAnimator) this.third).start();
                return;
            case 2:
                ArrayList arrayList = (ArrayList) this.first;
                Q_2 operation = (Q_2) this.second;
                // The contains check turns a second run for the same operation into a no-op once
                // it has been removed.
                if (arrayList.contains(operation)) {
                    arrayList.remove(operation);
                    StateApplier.apply(operation.c.E, operation.a);
                    return;
                }
                return;
            case 3:
                TaskSource taskSource = (TaskSource) this.first;
                // The SuccessContinuation's return value is ignored. Normal completion sets a null
                // result, a CancellationException cancels the source, and any other exception
                // fails it.
                try {
                    ((SuccessContinuation) this.second).then((Task) this.third);
                    taskSource.setResult(null);
                    return;
                } catch (CancellationException e) {
                    taskSource.setCancelled();
                    return;
                } catch (Exception e) {
                    taskSource.setException(e);
                    return;
                }
            default:
                TaskSource taskSource2 = (TaskSource) this.first;
                try {
                    Task task = (Task) ((Continuation) this.second).then((Task) this.third);
                    // A null task completes the source at once with null; otherwise completion is
                    // left to a listener built around this runnable.
                    if (task == null) {
                        taskSource2.setResult(null);
                        return;
                    } else {
                        task.addOnCompleteListener(new SuccessContinuation(this));
                        return;
                    }
                } catch (CancellationException e) {
                    taskSource2.setCancelled();
                    return;
                } catch (Exception e) {
                    taskSource2.setException(e);
                    return;
                }
        }
    }

    public TaskRunnable(TaskSource taskSource, Continuation continuation, Task task, int kind) {
        this.kind = kind;
        this.first = taskSource;
        this.second = continuation;
        this.third = task;
    }

    public TaskRunnable(androidx.fragment.app.i_2 controller, ArrayList arrayList, Q_2 operation) {
        this.kind = 2;
        this.third = controller;
        this.first = arrayList;
        this.second = operation;
    }

    public TaskRunnable(View view, AnimationHelper helper, AudioRouteInfo info, ValueAnimator valueAnimator) {
        this.kind = 1;
        this.first = view;
        this.second = info;
        this.third = valueAnimator;
    }
}
