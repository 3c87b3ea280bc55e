package app.billing.catalog;

import java.util.Collections;
import java.util.List;

/**
 * One product of the catalog, with its price text, its term text and the platforms that sell it.
 * selected is the one mutable field: the purchase page marks the chosen product with it.
 */
public final class GoodsItem {
    public final int goodsId;
    public final String goodsName;
    public final String displayTitle;
    public final String term;
    public final String price;
    public final String groupLabel;
    public final int amount;
    public final boolean recommended;
    public final List<PlatformProduct> platforms;
    public boolean selected;

    public GoodsItem(int goodsId, String goodsName, String displayTitle, String term, String price, String groupLabel,
            int amount, boolean recommended, List<PlatformProduct> platforms) {
        this.goodsId = goodsId;
        this.goodsName = goodsName;
        this.displayTitle = displayTitle;
        this.term = term;
        this.price = price;
        this.groupLabel = groupLabel;
        this.amount = amount;
        this.recommended = recommended;
        this.platforms = Collections.unmodifiableList(platforms);
    }

    /**
     * The product id on the first WeChat platform entry, or "" when WeChat does not sell it.
     */
    public String getPlatformGoodsId() {
        for (PlatformProduct platform : platforms) {
            if (PlatformProduct.isWeChatPlatform(platform)) {
                return platform.platformGoodsId;
            }
        }
        return "";
    }
}
