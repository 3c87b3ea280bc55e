/*
 * Routes a click on the add-device screen by the kind code given at construction: kind 0 closes
 * the screen, and any other kind asks the activity to start a device scan if it is ready.
 */
package devices;

import android.view.View;

import com.dalvetro.VoxiGo.controllers.settings.devicemanagement.AddDeviceActivity;

public final class AddDeviceClickHandler implements View.OnClickListener {
    public final AddDeviceActivity activity;
    public final int kind;

    public AddDeviceClickHandler(AddDeviceActivity addDeviceActivity, int i) {
        this.kind = i;
        this.activity = addDeviceActivity;
    }

    @Override
    public final void onClick(View view) {
        AddDeviceActivity addDeviceActivity = this.activity;
        switch (this.kind) {
            case 0:
                addDeviceActivity.finish();
                return;
            default:
                addDeviceActivity.startScanIfReady();
                return;
        }
    }
}
