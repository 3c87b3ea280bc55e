package app.billing.catalog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class CatalogTab {
    public final String title;
    public final int position;
    public final List groups;

    public CatalogTab(String str, int i, List list) {
        this.title = str;
        this.position = i;
        // A copy is taken, so the caller's list can change later without affecting this tab.
        this.groups = Collections.unmodifiableList(new ArrayList(list));
    }

    /**
     * Searches groups in order, then goods in order, and returns the first selected item (the one
     * the user picked, or the page preselected), or null if none is flagged.
     */
    public final GoodsItem findRecommendedGoods() {
        Iterator it2 = this.groups.iterator();
        while (it2.hasNext()) {
            for (GoodsItem goodsItem : (List<GoodsItem>) ((GoodsGroup) it2.next()).goods) {
                if (goodsItem.selected) {
                    return goodsItem;
                }
            }
        }
        return null;
    }
}
