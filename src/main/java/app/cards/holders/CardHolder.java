/*
 * Looks up the card's views once, when the holder is built, and makes rounded backgrounds whose dp
 * sizes are scaled by the row's screen density.
 */
package app.cards.holders;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.dalvetro.VoxiGo.R;
import com.google.android.material.card.MaterialCardView;

/**
 * The views of one permission card, looked up once from the inflated row.
 */
public final class CardHolder {
    public final View rootView;
    public final MaterialCardView card;
    public final View container;
    public final AppCompatImageView icon;
    public final TextView titleText;
    public final TextView subtitleText;
    public final TextView tagText;

    public CardHolder(View rootView) {
        this.rootView = rootView;
        // The fields are final, so these lookups happen only here; a holder belongs to one
        // inflated row.
        card = rootView.findViewById(R.id.permission_card_root);
        container = rootView.findViewById(R.id.permission_card_container);
        icon = rootView.findViewById(R.id.permission_card_icon);
        titleText = rootView.findViewById(R.id.permission_card_title);
        subtitleText = rootView.findViewById(R.id.permission_card_subtitle);
        tagText = rootView.findViewById(R.id.permission_card_tag);
    }

    /**
     * A rounded rectangle; the stroke width and corner radius are in dp, and a width of zero draws
     * no border.
     */
    public GradientDrawable createBackground(float strokeWidthDp, float cornerRadiusDp, int fillColor, int strokeColor) {
        float density = rootView.getResources().getDisplayMetrics().density;
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(fillColor);
        // With a density of 2.0, a 12 dp radius gives 24 px; Math.round takes the nearest whole
        // pixel.
        drawable.setCornerRadius(Math.round(cornerRadiusDp * density));
        // A width of zero or below skips setStroke, so no border is drawn and strokeColor goes
        // unused.
        if (strokeWidthDp > 0.0f) {
            drawable.setStroke(Math.round(strokeWidthDp * density), strokeColor);
        }
        return drawable;
    }
}
