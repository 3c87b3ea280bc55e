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
                int i = MyDevicesActivity.COLOR_TEXT_DARK;
                myDevicesActivity.finish();
                return;
            default:
                int i2 = MyDevicesActivity.COLOR_TEXT_DARK;
                myDevicesActivity.getClass();
                int i3 = AddDeviceActivity.DEFAULT_STATE;
                myDevicesActivity.startActivity(new Intent(myDevicesActivity, AddDeviceActivity.class));
                myDevicesActivity.overridePendingTransition(0, 0);
                return;
        }
    }
}
