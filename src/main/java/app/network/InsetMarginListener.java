/*
 * Keeps a view's margins equal to fixed base margins plus the system bar insets. The left, top and
 * right insets are each added only when their flag is set, and the bottom inset is always added.
 * It acts only on views whose layout params carry margins, and it returns the insets unconsumed.
 */
package app.network;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class InsetMarginListener implements OnApplyWindowInsetsListener {
    public final int marginLeft;
    public final boolean applyLeftInset;
    public final int marginTop;
    public final boolean applyTopInset;
    public final int marginRight;
    public final boolean applyRightInset;
    public final int marginBottom;

    public InsetMarginListener(int marginLeft, boolean applyLeftInset, int marginTop, boolean applyTopInset, int marginRight, boolean applyRightInset, int marginBottom) {
        this.marginLeft = marginLeft;
        this.applyLeftInset = applyLeftInset;
        this.marginTop = marginTop;
        this.applyTopInset = applyTopInset;
        this.marginRight = marginRight;
        this.applyRightInset = applyRightInset;
        this.marginBottom = marginBottom;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            // 7 selects the system bar insets
            Insets types = insets.getInsets(7);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) layoutParams;
            // Example: a marginBottom of 16 with a 48 px bottom bar gives a bottom margin of 64,
            // whatever the flags are.
            int leftMargin = marginLeft + (applyLeftInset ? types.left : 0);
            int topMargin = marginTop + (applyTopInset ? types.top : 0);
            int rightMargin = marginRight + (applyRightInset ? types.right : 0);
            int bottomMargin = marginBottom + types.bottom;
            // Layout params are reassigned only when a value changes. setLayoutParams requests a
            // new layout, so repeated insets passes would otherwise relayout the view each time.
            if (params.leftMargin != leftMargin || params.topMargin != topMargin || params.rightMargin != rightMargin || params.bottomMargin != bottomMargin) {
                params.leftMargin = leftMargin;
                params.topMargin = topMargin;
                params.rightMargin = rightMargin;
                params.bottomMargin = bottomMargin;
                v.setLayoutParams(params);
            }
        }
        return insets;
    }
}
