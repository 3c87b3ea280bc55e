package app.ui.viewholders;

import android.view.View;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;

/**
 * Looks up the card's child views once, so binding does not repeat findViewById. An id absent from
 * the layout leaves its field null.
 */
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
        this.card = (MaterialCardView) root.findViewById(2131231301);
        this.indicator = root.findViewById(2131231320);
        this.titleText = (TextView) root.findViewById(2131231316);
        this.priceText = (TextView) root.findViewById(2131231314);
        this.detailText = (TextView) root.findViewById(2131231313);
        this.statusText = (TextView) root.findViewById(2131231315);
        this.tagText = (TextView) root.findViewById(2131231312);
    }
}
