/*
 * Holds the views of one product card, looked up once from the given root, so binding code can set
 * the card, its indicator, and the title, price, detail, status and tag texts without repeated
 * findViewById calls. Every lookup is by id inside root, and an id missing from that layout leaves
 * its field null.
 */
package app.ui.viewholders;

import android.view.View;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;
import com.dalvetro.VoxiGo.R;

public final class ProductCardHolder {
    public final MaterialCardView card;
    public final View indicator;
    public final View root;
    public final TextView titleText;
    public final TextView priceText;
    public final TextView detailText;
    public final TextView statusText;
    public final TextView tagText;

    public ProductCardHolder(View root) {
        this.root = root;
        this.card = (MaterialCardView) root.findViewById(R.id.product_card);
        this.indicator = root.findViewById(R.id.product_card_indicator);
        this.titleText = (TextView) root.findViewById(R.id.product_card_title);
        this.priceText = (TextView) root.findViewById(R.id.product_card_price);
        this.detailText = (TextView) root.findViewById(R.id.product_card_detail);
        this.statusText = (TextView) root.findViewById(R.id.product_card_status);
        this.tagText = (TextView) root.findViewById(R.id.product_card_tag);
    }
}
