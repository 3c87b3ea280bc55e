/*
 * Caches the child views of one membership center card, found by id once in the constructor,
 * together with the ResultHandler passed in by the caller. Binding code fills the level, name,
 * expiry, price, tag, status and progress views through these fields. Because every field is
 * final, the holder stays tied to a single itemView and a single handler.
 */
package app.settings.holders;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.google.android.material.card.MaterialCardView;
import com.dalvetro.VoxiGo.R;
import com.dalvetro.VoxiGo.controllers.settings.view.SettingsMembershipProgressView;

import app.records.ResultHandler;

public final class MembershipCenterHolder {
        public final View itemView;
        public final MaterialCardView cardView;
        public final FrameLayout contentContainer;
        public final AppCompatImageView iconView;
        public final TextView levelText;
        public final TextView nameText;
        public final TextView expiryText;
        public final TextView priceText;
        public final TextView tagText;
        public final SettingsMembershipProgressView progressView;
        public final TextView statusText;
        /**
         * Stored exactly as given by the caller; nothing in this class calls it.
         */
        public final ResultHandler resultHandler;

        /**
         * Ids missing from itemView's tree leave their fields null. A view whose type does not
         * match its field throws ClassCastException here.
         */
        public MembershipCenterHolder(View itemView, ResultHandler resultHandler) {
            this.itemView = itemView;
            this.resultHandler = resultHandler;
            cardView = itemView.findViewById(R.id.membership_center_card);
            contentContainer = itemView.findViewById(R.id.membership_center_content);
            iconView = itemView.findViewById(R.id.membership_center_icon);
            levelText = itemView.findViewById(R.id.membership_center_level);
            nameText = itemView.findViewById(R.id.membership_center_title);
            expiryText = itemView.findViewById(R.id.membership_center_expiry);
            priceText = itemView.findViewById(R.id.membership_center_price);
            tagText = itemView.findViewById(R.id.membership_center_tag);
            progressView = itemView.findViewById(R.id.membership_center_progress);
            statusText = itemView.findViewById(R.id.membership_center_status);
        }
}
