/*
 * Binding-request callback for the my-devices screen, where kind picks the path for both outcomes.
 * Kind 0 renders the device list while the activity is alive, from the returned bindings on
 * success and from the repository's stored result on failure. Any other kind starts scanning
 * through a static method on the activity.
 */
package devices;

import app.network.BindingCallback;
import app.network.BindingRepository;

import ui.dialog.DialogBuilder;

import com.dalvetro.VoxiGo.controllers.settings.devicemanagement.MyDevicesActivity;

public final class MyDevicesFailureHandler implements BindingCallback {
    public final MyDevicesActivity activity;
    public final int kind;

    public MyDevicesFailureHandler(MyDevicesActivity myDevicesActivity, int i) {
        this.kind = i;
        this.activity = myDevicesActivity;
    }

    @Override
    public final void onFailure(Exception exc) {
        MyDevicesActivity myDevicesActivity = this.activity;
        switch (this.kind) {
            case 0:
                if(myDevicesActivity.isActivityAlive()) {
                    // A failure still redraws the list, using whatever result the repository holds
                    // instead of the callback's data.
                    myDevicesActivity.renderDevices(BindingRepository.INSTANCE.getResult());
                }
                return;
            default:
                MyDevicesActivity.startScanning(myDevicesActivity);
                return;
        }
    }

    @Override
    public final void onSuccess(DialogBuilder builder) {
        MyDevicesActivity myDevicesActivity = this.activity;
        switch (this.kind) {
            case 0:
                if(myDevicesActivity.isActivityAlive()) {
                    myDevicesActivity.renderDevices(builder);
                }
                return;
            default:
                MyDevicesActivity.startScanning(myDevicesActivity);
                return;
        }
    }
}
