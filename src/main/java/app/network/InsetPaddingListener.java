/*
 * Sets a view's padding to fixed base values plus the system bar insets, adding each side's inset
 * only when that side's flag is set. The insets are returned unconsumed.
 */
package app.network;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class InsetPaddingListener implements OnApplyWindowInsetsListener {
    public final int paddingLeft;
    public final boolean applyLeftInset;
    public final int paddingTop;
    public final boolean applyTopInset;
    public final int paddingRight;
    public final boolean applyRightInset;
    public final int paddingBottom;
    public final boolean applyBottomInset;

    public InsetPaddingListener(int paddingLeft, boolean applyLeftInset, int paddingTop, boolean applyTopInset, int paddingRight, boolean applyRightInset, int paddingBottom, boolean applyBottomInset) {
        this.paddingLeft = paddingLeft;
        this.applyLeftInset = applyLeftInset;
        this.paddingTop = paddingTop;
        this.applyTopInset = applyTopInset;
        this.paddingRight = paddingRight;
        this.applyRightInset = applyRightInset;
        this.paddingBottom = paddingBottom;
        this.applyBottomInset = applyBottomInset;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        // 7 selects the system bar insets
        Insets types = insets.getInsets(7);
        // Padding is set on every pass, even when it is unchanged. Example: paddingTop 8 with
        // applyTopInset and a 24 px top bar gives 32; with the flag off it stays 8.
        view.setPadding(
            paddingLeft + (applyLeftInset ? types.left : 0),
            paddingTop + (applyTopInset ? types.top : 0),
            paddingRight + (applyRightInset ? types.right : 0),
            paddingBottom + (applyBottomInset ? types.bottom : 0)
        );
        return insets;
    }
}
