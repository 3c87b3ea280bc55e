/*
 * Click handler for the my-devices screen, with the kind set at construction: kind 0 closes the
 * screen, and any other kind opens the add-device screen with no transition animation.
 */
package devices;

import android.content.Intent;
import android.view.View;

import com.dalvetro.VoxiGo.controllers.settings.devicemanagement.AddDeviceActivity;
import com.dalvetro.VoxiGo.controllers.settings.devicemanagement.MyDevicesActivity;

public final class MyDevicesClickHandler implements View.OnClickListener {
    public final MyDevicesActivity activity;
    public final int kind;

    public MyDevicesClickHandler(MyDevicesActivity myDevicesActivity, int i) {
        this.kind = i;
        this.activity = myDevicesActivity;
    }

    @Override
    public final void onClick(View view) {
        MyDevicesActivity myDevicesActivity = this.activity;
        switch (this.kind) {
            case 0:
                myDevicesActivity.finish();
                return;
            default:
                myDevicesActivity.getClass();
                myDevicesActivity.startActivity(new Intent(myDevicesActivity, AddDeviceActivity.class));
                // Passing 0 for both the enter and exit animation makes the switch immediate.
                myDevicesActivity.overridePendingTransition(0, 0);
                return;
        }
    }
}
