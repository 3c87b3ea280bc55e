/*
 * Holds references to the child views of one membership card item, looked up by id a single time
 * in the constructor. Binding code can then set text, icons, progress and the contents of the
 * benefits and actions containers through these fields without searching the view tree again. Each
 * holder belongs to exactly one itemView and cannot be pointed at another.
 */
package app.settings.holders;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.google.android.material.card.MaterialCardView;
import com.dalvetro.VoxiGo.R;
import com.dalvetro.VoxiGo.controllers.settings.view.SettingsMembershipProgressView;

public final class MembershipCardHolder {
        public final View itemView;
        public final MaterialCardView cardView;
        public final View dividerView;
        public final TextView titleText;
        public final TextView subtitleText;
        public final LinearLayout benefitsContainer;
        public final View footerView;
        public final TextView footerText;
        public final LinearLayout actionsContainer;
        public final AppCompatImageView badgeIcon;
        public final TextView valueText;
        public final SettingsMembershipProgressView progressView;

        /**
         * findViewById returns null when an id is not in itemView's tree, and the field then stays
         * null. A view of the wrong type fails with ClassCastException at assignment, because the
         * generic result is cast to the field's type.
         */
        public MembershipCardHolder(View itemView) {
            this.itemView = itemView;
            cardView = itemView.findViewById(R.id.membership_card_root);
            dividerView = itemView.findViewById(R.id.membership_card_divider);
            titleText = itemView.findViewById(R.id.membership_card_title);
            subtitleText = itemView.findViewById(R.id.membership_card_subtitle);
            benefitsContainer = itemView.findViewById(R.id.membership_card_benefits_container);
            footerView = itemView.findViewById(R.id.membership_card_footer);
            footerText = itemView.findViewById(R.id.membership_card_footer_text);
            actionsContainer = itemView.findViewById(R.id.membership_card_actions_container);
            badgeIcon = itemView.findViewById(R.id.membership_card_badge);
            valueText = itemView.findViewById(R.id.membership_card_value);
            progressView = itemView.findViewById(R.id.membership_card_progress);
        }
}
