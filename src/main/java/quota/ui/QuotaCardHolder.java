/*
 * Looks up the root card and the four text views of one quota item once, when the holder is built,
 * so binding code can set expiry, plan, hours and source text without further view lookups.
 */
package quota.ui;

import android.view.View;
import android.widget.TextView;

import com.dalvetro.VoxiGo.R;
import com.google.android.material.card.MaterialCardView;

/**
 * Holds the views of a single quota card.
 */
public final class QuotaCardHolder {

    public final MaterialCardView card;
    public final TextView expiryView;
    public final TextView planView;
    public final TextView hoursView;
    public final TextView sourceView;

    /**
     * The view must contain these ids. A missing id leaves its field null, and the casts fail if a
     * view has another type.
     */
    public QuotaCardHolder(View view) {
        card = (MaterialCardView) view.findViewById(R.id.itemQuotaRoot);
        expiryView = (TextView) view.findViewById(R.id.itemQuotaExpiry);
        planView = (TextView) view.findViewById(R.id.itemQuotaPlan);
        hoursView = (TextView) view.findViewById(R.id.itemQuotaHours);
        sourceView = (TextView) view.findViewById(R.id.itemQuotaSource);
    }
}
