package com.dalvetro.VoxiGo.controllers.settings.productpurchase.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public final class ProductPurchaseListView extends ListView {
    public ProductPurchaseListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Measures all rows so the list takes its full content height inside a scrolling parent.
    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Integer.MAX_VALUE >> 2 is the largest size that fits in a MeasureSpec, whose top two
        // bits hold the mode.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }

    /**
     * Reports that it never scrolls, so vertical drags go to the scrolling parent.
     */
    @Override
    public final boolean canScrollVertically(int direction) {
        return false;
    }
}
