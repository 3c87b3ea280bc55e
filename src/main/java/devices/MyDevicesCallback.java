/*
 * Success and error callback for requests made from the my-devices screen, with the kind code
 * choosing the follow-up. A kind 1 success saves the benefit quota and posts TaskRunnable 26 for
 * the activity. Any other success, and any error outside kinds 0 and 2, requests bindings with a
 * MyDevicesFailureHandler of kind 1, which starts scanning. Errors of kinds 0 and 2 post the same
 * TaskRunnable.
 */
package devices;

import app.network.ErrorCallback2;
import app.network.SuccessCallback;
import app.network.BindingRepository;
import app.network.UserSessionManager;

import app.payment.TaskRunnable;

import com.dalvetro.VoxiGo.controllers.settings.devicemanagement.MyDevicesActivity;

public final class MyDevicesCallback implements ErrorCallback2, SuccessCallback {
    public final MyDevicesActivity activity;
    public final int kind;

    public MyDevicesCallback(MyDevicesActivity myDevicesActivity, int i) {
        this.kind = i;
        this.activity = myDevicesActivity;
    }

    @Override
    public void onError(Exception exc) {
        MyDevicesActivity myDevicesActivity = this.activity;
        switch (this.kind) {
            case 0:
                myDevicesActivity.mainHandler.post(new TaskRunnable(26, myDevicesActivity));
                return;
            case 2:
                myDevicesActivity.mainHandler.post(new TaskRunnable(26, myDevicesActivity));
                return;
            default:
                myDevicesActivity.getClass();
                // The kind-1 binding handler starts scanning whether the binding request succeeds
                // or fails.
                BindingRepository.INSTANCE.requestBindings(new MyDevicesFailureHandler(myDevicesActivity, 1));
                return;
        }
    }

    @Override
    public void onSuccess(Object obj) {
        MyDevicesActivity myDevicesActivity = this.activity;
        switch (this.kind) {
            case 1:
                myDevicesActivity.getClass();
                UserSessionManager.persistBenefitQuota(obj);
                // The task is posted to mainHandler only after the quota is stored, and runs on
                // that handler's thread.
                myDevicesActivity.mainHandler.post(new TaskRunnable(26, myDevicesActivity));
                return;
            default:
                myDevicesActivity.getClass();
                BindingRepository.INSTANCE.requestBindings(new MyDevicesFailureHandler(myDevicesActivity, 1));
                return;
        }
    }
}
