package app.network;

import android.view.View;

/**
 * Sets padding to the fixed base values plus the system bar insets on the chosen sides. Because
 * the base is kept apart, repeated inset passes do not accumulate: base 16 plus a top inset of 24
 * gives 40 every time. Insets are returned unconsumed.
 */
public final class InsetPaddingListener implements I.s_2 {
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
    public final I.y0_2 g(View view, I.y0_2 insets) {
        // 7 selects the system bar insets
        A.c_2 types = insets.a.f(7);
        view.setPadding(
            paddingLeft + (applyLeftInset ? types.a : 0),
            paddingTop + (applyTopInset ? types.b_2 : 0),
            paddingRight + (applyRightInset ? types.c : 0),
            paddingBottom + (applyBottomInset ? types.d : 0)
        );
        return insets;
    }
}
