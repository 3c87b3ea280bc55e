/*
 * Tests of the membership centre's list. The first test stores a profile whose extra map carries a
 * quota with one VIP benefit, 1800 of its 3600 seconds left, and checks that the centre renders it
 * with no server started; collect gathers every text in each row. The second test stores a profile
 * with no quota plus a valid token. It holds the server's monitor while the centre starts so the
 * loading view can be seen, then waits for that view to hide once the server answers.
 */
package com.dalvetro.VoxiGo.controllers.settings.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.network.AccountManager;
import app.network.TokenManager;
import app.util.UserProfile;

import com.dalvetro.VoxiGo.Host;
import com.dalvetro.VoxiGo.HostTest;
import com.dalvetro.VoxiGo.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MembershipCenterActivityTest extends HostTest {

    @Test
    public void theStoredQuotaShowsEachBenefitWithItsStatus() {
        // One benefit detail, keyed as the profile's extra map expects.
        LinkedHashMap<String, Object> detail = new LinkedHashMap<>();
        detail.put("source_type", "vip");
        detail.put("benefit_name", "VIP");
        detail.put("remaining_seconds", 1800);
        detail.put("total_seconds", 3600);
        LinkedHashMap<String, Object> quota = new LinkedHashMap<>();
        quota.put("total_remaining_seconds", 1800);
        // The single detail goes into a mutable ArrayList rather than the fixed singleton list.
        quota.put("benefit_details", new ArrayList<>(Collections.singletonList(detail)));
        LinkedHashMap<String, Object> extra = new LinkedHashMap<>();
        extra.put("benefit_quota_list", quota);
        UserProfile profile = new UserProfile("u1", "Ann");
        profile.setExtra(extra);
        // Saved before the activity starts, so the centre reads this quota when it is created.
        AccountManager.instance.saveAccount(profile);

        MembershipCenterActivity activity = Robolectric.buildActivity(MembershipCenterActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.membership_list);
        List<String> texts = new ArrayList<>();
        // Rows are rebuilt from the adapter and their texts collected, so every row is seen
        // whether or not it is on screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            collect(list.getAdapter().getView(i, null, list), texts);
        }
        assertTrue(texts.toString(), texts.contains("VIP"));
        // The benefit with time left shows the normal status string.
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.membership_status_normal)));
        // The idea line is a single TextView that holds the title and the text joined by a space.
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.membership_idea_title) + " "
                + activity.getString(R.string.membership_idea_text)));
    }

    @Test
    public void withNoStoredQuotaTheCentreShowsItIsLoadingUntilTheServerAnswers() throws Exception {
        StandInServer server = Host.online();
        AccountManager.instance.saveAccount(new UserProfile("u1", "Ann"));
        // The token expires an hour (3,600,000 ms) from now, so it is still valid when the centre
        // asks the server.
        TokenManager.INSTANCE.setToken("token", new Date(System.currentTimeMillis() + 3_600_000));
        MembershipCenterActivity activity;
        View loading;
        // The server answers nothing while the test holds it.
        synchronized (server) {
            // The activity is built inside the lock, so the loading view is checked before any
            // answer can arrive.
            activity = Robolectric.buildActivity(MembershipCenterActivity.class).setup().get();
            loading = activity.findViewById(R.id.membership_loading);
            assertEquals(View.VISIBLE, loading.getVisibility());
        }
        // Once the lock is released the server replies, and the loading view must leave the
        // visible state.
        Host.waitFor("the answer", () -> loading.getVisibility() != View.VISIBLE);
    }

    /**
     * Depth-first walk that adds each TextView's text in layout order, descending into every
     * ViewGroup.
     */
    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
