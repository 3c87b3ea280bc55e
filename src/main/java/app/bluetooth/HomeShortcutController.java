package app.bluetooth;

import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.dalvetro.VoxiGo.HomeActivity;
import com.dalvetro.VoxiGo.R;
import com.dalvetro.VoxiGo.controllers.fenmetro.FenmeTroActivity;
import com.dalvetro.VoxiGo.controllers.newwords.NewWordsActivity;

import app.logview.EdgeSlidePanel;
import app.wrapper.TaggedHolder;

/**
 * The home screen's two shortcut cards: word study on the left edge and scene practice on the
 * right. A tap or a swipe in from the edge expands a card and then opens its screen; a card opens
 * once until the screen comes back. Each card's vertical place is kept in the preferences that its
 * holder names (first the context, second the file, third the key).
 */
public final class HomeShortcutController {
    public final AppCompatActivity activity;
    public final HomeActivity homeActivity;
    public final TaggedHolder newWordsCard;
    public final TaggedHolder fenmeTroCard;
    public EdgeSlidePanel leftTip;
    public EdgeSlidePanel rightTip;
    public boolean leftCollapsed;
    public boolean rightCollapsed;
    public boolean leftSwipeArmed;
    public boolean rightSwipeArmed;
    public float leftDownX;
    public float leftDownY;
    public float rightDownX;
    public float rightDownY;
    public final Runnable leftCollapseRunnable = new PopupStateTask(this, 5);
    public final Runnable rightCollapseRunnable = new PopupStateTask(this, 6);
    public final Runnable leftIdleRunnable = new PopupStateTask(this, 4);
    public final Runnable rightIdleRunnable = new PopupStateTask(this, 3);

    public HomeShortcutController(AppCompatActivity activity, HomeActivity homeActivity, TaggedHolder newWordsCard, TaggedHolder fenmeTroCard) {
        this.activity = activity;
        this.homeActivity = homeActivity;
        this.newWordsCard = newWordsCard;
        this.fenmeTroCard = fenmeTroCard;
    }

    public static boolean isTouchInside(View view, float rawX, float rawY) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight())
                .contains((int) rawX, (int) rawY);
    }

    public final int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /** Whether a touch starts within 24 dp of the left (or right) screen edge. */
    public final boolean isInEdgeZone(float rawX, float rawY, boolean left) {
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        return left ? rawX <= dp(24.0f) : rawX >= width - dp(24.0f);
    }

    /** Whether a touch lands on the top bar or the start panel, which keep their own gestures. */
    public final boolean isOverControls(float rawX, float rawY) {
        View topBar = activity.findViewById(R.id.homeTopBar);
        View startPanel = activity.findViewById(R.id.homeStartPanel);
        return topBar != null && topBar.isShown() && isTouchInside(topBar, rawX, rawY)
                || startPanel != null && startPanel.isShown() && isTouchInside(startPanel, rawX, rawY);
    }

    /** Places the word-study card below the top bar unless a saved place wins. */
    public final void restoreLeftTipPosition(FrameLayout root) {
        View anchor = activity.findViewById(R.id.homeTopBar);
        if (anchor != null) {
            root.post(new PositionRestoreTask(this, root, anchor, 0));
        }
    }

    /** Places the scene-practice card above the start panel unless a saved place wins. */
    public final void restoreRightTipPosition(FrameLayout root) {
        View anchor = activity.findViewById(R.id.homeStartPanel);
        if (anchor != null) {
            root.post(new PositionRestoreTask(this, root, anchor, 1));
        }
    }

    public final void openWordStudy() {
        homeActivity.stopForNavigation("word_study");
        activity.startActivity(new Intent(activity, NewWordsActivity.class));
        activity.overridePendingTransition(0, 0);
    }

    public final void openScenePractice() {
        homeActivity.stopForNavigation("scene_practice");
        activity.startActivity(new Intent(activity, FenmeTroActivity.class));
        activity.overridePendingTransition(0, 0);
    }
}
