/*
 * Keeps a SearchView's suggestion drop-down aligned with its edit frame whenever a layout pass
 * changes, for every kind other than 0. The drop-down width starts from the frame's width, adds
 * the drop-down background's left and right padding and, when the view is iconified by default,
 * the icon width plus text padding, then subtracts the search plate's left padding. The horizontal
 * offset is the negative background left padding in RTL. In LTR it is the plate padding minus the
 * background padding and any extra.
 */
package ui.search;

import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;
import android.widget.AutoCompleteTextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.ViewUtils;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.dalvetro.VoxiGo.R;

public final class SearchViewLayoutListener implements View.OnLayoutChangeListener {
    public final int kind;
    public final Object target;

    public SearchViewLayoutListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        switch (this.kind) {
            case 0:
                ((BottomAppBar.Behavior) this.target).getClass();
                throw null;
            default:
                SearchView search = (SearchView) this.target;
                View anchor = search.findViewById(androidx.appcompat.R.id.search_edit_frame);
                // Nothing is adjusted until the drop-down anchor is wider than one pixel.
                if (anchor.getWidth() > 1) {
                    // The two extra dimensions come from this context's resources, so they follow
                    // the current density.
                    Resources resources = search.getContext().getResources();
                    int paddingLeft = search.findViewById(androidx.appcompat.R.id.search_plate).getPaddingLeft();
                    Rect rect = new Rect();
                    boolean isRtl = ViewUtils.isLayoutRtl(search);
                    int extraPadding = 0;
                    // When the search view is iconified by default, two dimensions are added to the drop-down width and
                    // subtracted from the LTR offset.
                    if (search.isIconfiedByDefault()) {
                        int dimensionPixelSize = resources.getDimensionPixelSize(R.dimen.abc_dropdownitem_icon_width);
                        int dimensionPixelOffset = resources.getDimensionPixelSize(R.dimen.abc_dropdownitem_text_padding_left);
                        extraPadding = dimensionPixelSize + dimensionPixelOffset;
                    }
                    AutoCompleteTextView autoComplete = search.findViewById(androidx.appcompat.R.id.search_src_text);
                    autoComplete.getDropDownBackground().getPadding(rect);
                    // For example, in LTR with a plate padding of 16 and a background left padding
                    // of 8 and no extra, the offset is 16 - 8 = 8.
                    autoComplete.setDropDownHorizontalOffset(isRtl ? -rect.left : paddingLeft - (rect.left + extraPadding));
                    // With a frame width of 600, left and right padding of 8 each and no extra,
                    // the width is 600 + 8 + 8 + 0 - 16 = 600.
                    autoComplete.setDropDownWidth(anchor.getWidth() + rect.left + rect.right + extraPadding - paddingLeft);
                }
                return;
        }
    }
}
