/*
 * Binds the views of one membership card in settings. Every view is looked up once from the row
 * view in the constructor, and the holder keeps the host that MembershipRowClickListener reads on
 * click. It also builds rounded background drawables sized in dp, converting to pixels through the
 * root view's display density.
 */
package app.membership.adapter;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import app.settings.listeners.ValueParser;

import com.google.android.material.card.MaterialCardView;
import com.dalvetro.VoxiGo.R;
import com.dalvetro.VoxiGo.controllers.settings.view.SettingsMembershipProgressView;

public final class MembershipViewHolder {
    public final MaterialCardView cardView;

    public final TextView titleText;

    public final TextView subtitleText;

    public final LinearLayout badgeLayout;

    public final View separatorView;

    public final TextView statusText;

    public final LinearLayout progressLayout;

    public final AppCompatImageView iconView;

    public final TextView progressLabel;

    public final SettingsMembershipProgressView progressView;

    public final LinearLayout contentLayout;

    public final TextView actionLabel;

    public final View footerDivider;

    public final Button actionButton;

    public final View dividerView;

    public final View root;

    /**
     * Read by MembershipRowClickListener, which does nothing on click when this is null.
     */
    public final ValueParser host;

    public MembershipViewHolder(View view, ValueParser host) {
        this.root = view;
        this.host = host;

        // findViewById returns null for an id absent from this layout, so any of these fields may
        // hold null.
        cardView = view.findViewById(R.id.settings_membership_class_card);
        dividerView = view.findViewById(R.id.settings_membership_header_divider);
        titleText = view.findViewById(R.id.settings_membership_card_title_text);
        subtitleText = view.findViewById(R.id.settings_membership_card_subtitle_text);
        badgeLayout = view.findViewById(R.id.settings_membership_badge_layout);
        separatorView = view.findViewById(R.id.settings_membership_badge_separator_view);
        statusText = view.findViewById(R.id.settings_membership_status_text);
        progressLayout = view.findViewById(R.id.settings_membership_progress_layout);
        iconView = view.findViewById(R.id.settings_membership_progress_icon_view);
        progressLabel = view.findViewById(R.id.settings_membership_progress_label_text);
        progressView = view.findViewById(R.id.settings_membership_progress_view);
        contentLayout = view.findViewById(R.id.settings_membership_content_layout);
        actionLabel = view.findViewById(R.id.settings_membership_action_label_text);
        footerDivider = view.findViewById(R.id.settings_membership_footer_divider);
        actionButton = view.findViewById(R.id.settings_membership_action_button);
    }

    /**
     * Multiplies dp by density and rounds to the nearest pixel. For example, 8 dp at density 2.75
     * gives 22.0, and 1.5 dp at density 1.5 gives 2.25, which rounds to 2.
     */
    public static int dpToPx(View view, float dp) {
        return Math.round(dp * view.getResources().getDisplayMetrics().density);
    }

    /**
     * Returns a new drawable on each call, with the fill color set and the corner radius converted
     * to pixels against the root view. A stroke is added only when its width is positive.
     */
    public final GradientDrawable createRoundedDrawable(float strokeWidthDp, float cornerRadiusDp, int fillColor, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        // Shape 0 is GradientDrawable.RECTANGLE, whose corners the radius below rounds.
        drawable.setShape(0);
        drawable.setColor(fillColor);
        View view = root;
        drawable.setCornerRadius(dpToPx(view, cornerRadiusDp));
        // A zero or negative width skips the stroke, and strokeColor is then ignored.
        if (strokeWidthDp > 0.0f) {
            drawable.setStroke(dpToPx(view, strokeWidthDp), strokeColor);
        }
        return drawable;
    }
}
