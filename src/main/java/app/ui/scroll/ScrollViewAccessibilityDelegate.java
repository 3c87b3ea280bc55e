/*
 * Adjusts the accessibility information a view reports, with the constructor's mode choosing the
 * behaviour. Mode 0 treats the view as a NestedScrollView and presents it as a plain ScrollView.
 * Its events carry scroll position and range, its node info offers scroll actions only toward
 * directions with room left, and its page actions move by one viewport height. Mode 2 marks the
 * node as not scrollable, and every other nonzero mode clears the node's collection info. Outside
 * mode 0, events and actions use the default handling.
 */
package app.ui.scroll;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ScrollView;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat.AccessibilityActionCompat;
import androidx.core.widget.NestedScrollView;

public final class ScrollViewAccessibilityDelegate extends AccessibilityDelegateCompat {
    public final int mode;

    public ScrollViewAccessibilityDelegate(int i) {
        super();
        this.mode = i;
    }

    @Override
    public void onInitializeAccessibilityEvent(View view, AccessibilityEvent accessibilityEvent) {
        switch (this.mode) {
            case 0:
                super.onInitializeAccessibilityEvent(view, accessibilityEvent);
                NestedScrollView scrollView = (NestedScrollView) view;
                accessibilityEvent.setClassName(ScrollView.class.getName());
                boolean scrollable = true;
                // The view counts as scrollable only when its content is taller than its viewport.
                if (scrollRange(scrollView) <= 0) {
                    scrollable = false;
                }
                accessibilityEvent.setScrollable(scrollable);
                accessibilityEvent.setScrollX(scrollView.getScrollX());
                accessibilityEvent.setScrollY(scrollView.getScrollY());
                accessibilityEvent.setMaxScrollX(scrollView.getScrollX());
                accessibilityEvent.setMaxScrollY(scrollRange(scrollView));
                return;
            default:
                super.onInitializeAccessibilityEvent(view, accessibilityEvent);
                return;
        }
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfoCompat accessibilityNodeCompat) {
        switch (this.mode) {
            case 0:
                AccessibilityNodeInfo accessibilityNodeInfo = accessibilityNodeCompat.unwrap();
                super.onInitializeAccessibilityNodeInfo(view, accessibilityNodeCompat);
                NestedScrollView scrollView = (NestedScrollView) view;
                accessibilityNodeInfo.setClassName(ScrollView.class.getName());
                // A disabled view, or one whose content fits, gets neither the scrollable flag nor
                // any scroll action.
                if (scrollView.isEnabled()) {
                    int scrollRange = scrollRange(scrollView);
                    if (scrollRange > 0) {
                        accessibilityNodeInfo.setScrollable(true);
                        // With a range of 500, scrollY 0 offers only forward and down, and scrollY
                        // 500 offers only backward and up.
                        if (scrollView.getScrollY() > 0) {
                            accessibilityNodeCompat.addAction(AccessibilityActionCompat.ACTION_SCROLL_BACKWARD);
                            accessibilityNodeCompat.addAction(AccessibilityActionCompat.ACTION_SCROLL_UP);
                        }
                        if (scrollView.getScrollY() < scrollRange) {
                            accessibilityNodeCompat.addAction(AccessibilityActionCompat.ACTION_SCROLL_FORWARD);
                            accessibilityNodeCompat.addAction(AccessibilityActionCompat.ACTION_SCROLL_DOWN);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 1:
                super.onInitializeAccessibilityNodeInfo(view, accessibilityNodeCompat);
                accessibilityNodeCompat.unwrap().setCollectionInfo(null);
                return;
            case 2:
                super.onInitializeAccessibilityNodeInfo(view, accessibilityNodeCompat);
                accessibilityNodeCompat.unwrap().setScrollable(false);
                return;
            default:
                super.onInitializeAccessibilityNodeInfo(view, accessibilityNodeCompat);
                accessibilityNodeCompat.unwrap().setCollectionInfo(null);
                return;
        }
    }

    @Override
    public boolean performAccessibilityAction(View view, int i, Bundle bundle) {
        switch (this.mode) {
            case 0:
                boolean handled = super.performAccessibilityAction(view, i, bundle);
                if (handled) {
                    return true;
                }
                NestedScrollView nestedScrollView = (NestedScrollView) view;
                if (!nestedScrollView.isEnabled()) {
                    return false;
                }
                int height = nestedScrollView.getHeight();
                Rect rect = new Rect();
                // When the view is untransformed and partly on screen, only its visible height is
                // used, so one page step doesn't skip content that is cut off.
                if (nestedScrollView.getMatrix().isIdentity() && nestedScrollView.getGlobalVisibleRect(rect)) {
                    height = rect.height();
                }
                // Actions 4096 and 16908346 take the forward branch, and 8192 and 16908344 take
                // the backward branch. Any other action returns false.
                if (i != 4096) {
                    if (i == 8192 || i == 16908344) {
                        // Scroll back by one page.
                        int viewportHeight = (height - nestedScrollView.getPaddingBottom()) - nestedScrollView.getPaddingTop();
                        // With a height of 1000, no padding and scrollY 300, the target is
                        // max(-700, 0) = 0. At the top the target equals scrollY, so false reports
                        // that nothing moved.
                        int targetY = Math.max(nestedScrollView.getScrollY() - viewportHeight, 0);
                        if (targetY == nestedScrollView.getScrollY()) {
                            return false;
                        }
                        // The x delta of minus scrollX also returns any horizontal offset to 0.
                        nestedScrollView.smoothScrollBy(0 - nestedScrollView.getScrollX(), targetY - nestedScrollView.getScrollY());
                        return true;
                    }
                    if (i != 16908346) {
                        return false;
                    }
                }
                // Scroll forward by one page.
                int viewportHeight2 = (height - nestedScrollView.getPaddingBottom()) - nestedScrollView.getPaddingTop();
                // Forward with scrollY 300, a viewport of 1000 and a range of 800 targets
                // min(1300, 800) = 800, a scroll of 500.
                int targetY2 = Math.min(nestedScrollView.getScrollY() + viewportHeight2, scrollRange(nestedScrollView));
                if (targetY2 == nestedScrollView.getScrollY()) {
                    return false;
                }
                nestedScrollView.smoothScrollBy(0 - nestedScrollView.getScrollX(), targetY2 - nestedScrollView.getScrollY());
                return true;
            default:
                return super.performAccessibilityAction(view, i, bundle);
        }
    }

    /** How far the content can scroll: its height past the viewport, 0 when it fits. */
    public static int scrollRange(NestedScrollView view) {
        return Math.max(0, view.computeVerticalScrollRange() - view.computeVerticalScrollExtent());
    }
}
