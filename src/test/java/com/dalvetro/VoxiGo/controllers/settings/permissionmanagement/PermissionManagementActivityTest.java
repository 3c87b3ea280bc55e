/*
 * Checks the permission list. The camera card at position 2 reads Turn on until the permission is
 * granted through it; after that it reads On and is disabled, while the card at position 1 stays
 * unchanged.
 */
package com.dalvetro.VoxiGo.controllers.settings.permissionmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.Manifest;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvetro.VoxiGo.Host;
import com.dalvetro.VoxiGo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagementActivityTest {

    @Test
    public void aPermissionGrantedFromItsCardShowsOnAndTheCardThenTakesNoTaps() {
        PermissionManagementActivity activity = Robolectric.buildActivity(PermissionManagementActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.permission_management_list);
        assertEquals("Turn on", tag(activity, list, 2));

        // Tapping the card shows the app's prompt; Allow leads to the system request, which is
        // then answered as granted.
        Host.tap(activity, "Camera");
        Host.tap("Allow");
        // The first permission in the system request is the camera permission.
        assertEquals(Manifest.permission.CAMERA, Shadows.shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        Host.answerPermissions(activity, true);

        assertEquals("On", tag(activity, list, 2));
        assertFalse(activity.adapter.isEnabled(2));
        assertEquals("Turn on", tag(activity, list, 1));
    }

    /**
     * Builds a fresh row view from the adapter, so the tag reflects the adapter's current state
     * without any scrolling.
     */
    private static String tag(PermissionManagementActivity activity, ListView list, int position) {
        TextView tag = activity.adapter.getView(position, null, list).findViewById(R.id.permission_card_tag);
        return tag.getText().toString();
    }
}
