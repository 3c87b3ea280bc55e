/*
 * Immutable record of a clicked product: a section and item index that the purchase branch of
 * DispatchClickListener bounds-checks against the current tab, plus a code, label and goods item.
 */
package app.ui.viewholders;

import app.billing.catalog.GoodsItem;

public final class SelectedItem {
    public final int code;
    public final String label;
    public final int sectionIndex;
    public final int itemIndex;
    public final GoodsItem tab;

    public SelectedItem(int code, String label, int sectionIndex, int itemIndex, GoodsItem tab) {
        this.code = code;
        this.label = label;
        this.sectionIndex = sectionIndex;
        this.itemIndex = itemIndex;
        this.tab = tab;
    }
}
