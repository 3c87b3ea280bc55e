package com.dalvetro.VoxiGo.controllers.settings.permissionmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvetro.VoxiGo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagementActivityTest {

    @Test
    public void aCardShowsItsPermissionOffUntilGrantedAndThenTakesNoTaps() {
        PermissionManagementActivity activity = Robolectric.buildActivity(PermissionManagementActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.permission_management_list);
        assertEquals(3, activity.adapter.getCount());
        assertEquals(activity.getString(R.string.permission_status_off), tag(activity, list, 1));
        assertTrue(activity.adapter.isEnabled(1));

        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.refreshPermissionItems();

        assertEquals(activity.getString(R.string.permission_status_on), tag(activity, list, 1));
        assertFalse(activity.adapter.isEnabled(1));
        assertEquals(activity.getString(R.string.permission_status_off), tag(activity, list, 2));
    }

    private static String tag(PermissionManagementActivity activity, ListView list, int position) {
        TextView tag = activity.adapter.getView(position, null, list).findViewById(R.id.permission_card_tag);
        return tag.getText().toString();
    }
}
