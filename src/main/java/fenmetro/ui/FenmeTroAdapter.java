/*
 * Adapts the scenes list into three kinds of list rows, chosen by each entry's type. Type 1
 * becomes a strip of up to three mode cards, type 2 a swipeable scene card, and any other type a
 * plain icon row. Each kind keeps its own holder in the view's tag, so a recycled view is reused
 * only for a matching kind and then rebound in full. Click listeners created here read and change
 * the shared lockedIds and selectedSceneId, and clearSelection redraws the list whenever it drops
 * a selection. Entries added to scenes appear only after notifyDataSetChanged.
 */
package fenmetro.ui;

import androidx.core.widget.ImageViewCompat;
import androidx.core.content.ContextCompat;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.google.android.material.card.MaterialCardView;
import com.dalvetro.VoxiGo.R;
import com.dalvetro.VoxiGo.controllers.fenmetro.view.FenmeTroSwipeRevealLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import app.audio.AudioRouteInfo;
import net.welrolor.request.ItemSpec;
import net.welrolor.request.RequestParams;
import net.welrolor.request.SceneItem;

import app.holder.ActivityHolder;

public final class FenmeTroAdapter extends BaseAdapter {
    /**
     * Rows in display order; the position passed to every adapter method indexes straight into
     * this list.
     */
    public final ArrayList<RequestParams> scenes = new ArrayList<>();
    /**
     * Scene ids treated as completed. getView dims those cards, turns off their swipe and blocks
     * both the state icon and the test launch for them.
     */
    public final HashSet<Integer> lockedIds = new HashSet<>();
    public final LayoutInflater inflater;
    public final ActivityHolder presenter;
    /**
     * Scene id whose card is swiped open. Any value of 0 or less means none, and clearSelection
     * stores -1.
     */
    public int selectedSceneId = -1;

    public FenmeTroAdapter(LayoutInflater inflater, ActivityHolder presenter) {
        this.inflater = inflater;
        this.presenter = presenter;
    }

    @Override
    public int getCount() {
        return scenes.size();
    }

    @Override
    public Object getItem(int position) {
        return scenes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return scenes.get(position).id;
    }

    @Override
    public int getViewTypeCount() {
        // getItemViewType hands back the raw type field, so each entry's type must be 0, 1 or 2
        // for the list's view recycling to work.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        return scenes.get(position).type;
    }

    @Override
    public boolean isEnabled(int position) {
        // No row is enabled, so the list itself reports no item clicks; every interaction goes
        // through listeners that getView attaches to child views.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RequestParams item = scenes.get(position);
        ActivityHolder activityHolder = this.presenter;
        LayoutInflater inflater = this.inflater;
        if (item.type == 1) {
            ThreeCardHolder helpHolder;
            // A recycled view is reused only if its tag holds the holder for this row kind;
            // otherwise a fresh layout is inflated and tagged.
            if (convertView != null && convertView.getTag() instanceof ThreeCardHolder) {
                helpHolder = (ThreeCardHolder) convertView.getTag();
            } else {
                convertView = inflater.inflate(R.layout.scene_train_help_row, parent, false);
                helpHolder = new ThreeCardHolder(convertView, activityHolder);
                convertView.setTag(helpHolder);
            }

            int index = 0;
            // Loops over all three card slots rather than over the items, so slots without an item
            // are cleared instead of keeping stale content. Each entry of items is cast to
            // ItemSpec.
            while (index < helpHolder.cards.length) {
                if (index < item.items.size()) {
                    int typeMode = index;
                    ItemSpec action = (ItemSpec) item.items.get(index);
                    helpHolder.cards[index].setVisibility(View.VISIBLE);
                    AppCompatImageView icon = helpHolder.icons[typeMode];
                    icon.setImageResource(action.kind);
                    TextView title = helpHolder.titles[typeMode];
                    title.setText(action.text);
                    TextView subtitle = helpHolder.subtitles[typeMode];
                    subtitle.setText(action.label);
                    MaterialCardView card = helpHolder.cards[typeMode];
                    Context context = card.getContext();
                    int primary = ContextCompat.getColor(context, R.color.ui_color_primary);
                    int inverted = ContextCompat.getColor(context, R.color.ui_color_action_text);
                    int muted = ContextCompat.getColor(context, R.color.ui_color_text_subtle);
                    // enabled picks the palette. When true the card gets the surface fill, a
                    // primary border and primary text and icon. When false it gets the alternate
                    // fill, the plain border, an action-text foreground and a subtle subtitle.
                    boolean fillAlpha = action.enabled;
                    int containerColor = ContextCompat.getColor(context, fillAlpha ? R.color.ui_color_surface : R.color.ui_color_surface_alt);
                    int border = ContextCompat.getColor(context, fillAlpha ? R.color.ui_color_primary : R.color.ui_color_border);
                    int foreground = fillAlpha ? primary : inverted;
                    card.setCardBackgroundColor(containerColor);
                    card.setStrokeColor(border);
                    ColorStateList tint = ColorStateList.valueOf(foreground);
                    ImageViewCompat.setImageTintList(icon, tint);
                    title.setTextColor(foreground);
                    subtitle.setTextColor(((!fillAlpha ? muted : primary)));
                    // Only the first two slots are tappable, mapped to ModeClickListener actions 0
                    // and 1. The third slot is shown but disabled, with its listener removed.
                    // Listeners are set on every bind because the holder may come from a recycled
                    // row.
                    switch (typeMode) {
                        case 0: {
                            View.OnClickListener listener = new ModeClickListener(helpHolder, 0);
                            MaterialCardView hitArea = helpHolder.cards[typeMode];
                            hitArea.setEnabled(true);
                            hitArea.setOnClickListener(listener);
                            break;
                        }
                        case 1: {
                            View.OnClickListener listener = new ModeClickListener(helpHolder, 1);
                            MaterialCardView hitArea = helpHolder.cards[typeMode];
                            hitArea.setEnabled(true);
                            hitArea.setOnClickListener(listener);
                            break;
                        }
                        default: {
                            MaterialCardView hitArea = helpHolder.cards[typeMode];
                            hitArea.setEnabled(false);
                            hitArea.setOnClickListener(null);
                        }
                    }
                }
                 else {
                    // INVISIBLE rather than GONE keeps the empty slot's space, so the visible
                    // cards keep their widths and places.
                    MaterialCardView hidden = helpHolder.cards[index];
                    hidden.setVisibility(View.INVISIBLE);
                    helpHolder.cards[index].setOnClickListener(null);
                }

                index++;
            }
            return convertView;
        }
        if (item.type == 2) {
            FenmeTroCardHolder cardHolder;
            if (convertView != null && convertView.getTag() instanceof FenmeTroCardHolder) {
                cardHolder = (FenmeTroCardHolder) convertView.getTag();
            } else {
                convertView = inflater.inflate(R.layout.scene_train_card, parent, false);
                cardHolder = new FenmeTroCardHolder(this, convertView, activityHolder);
                convertView.setTag(cardHolder);
            }
            // The card's rank among type-2 rows picks one of three palettes
            int colorIndex = 0;
            int cardCount = 0;
            // Counts type-2 rows up to and including this position. Example: with types [1, 2, 0,
            // 2, 2] at position 4, the loop passes cards at 1 and 3, so cardCount is 2 and
            // colorIndex is 2 % 3 = 2, the third palette.
            for (int index = 0; index <= position; index++) {
                if (scenes.get(index).type == 2) {
                    if (index == position) {
                        colorIndex = cardCount % 3;
                        break;
                    }
                    cardCount++;
                }
            }
            final SceneItem scene = item.action;
            // Without an action the method returns before any binding, leaving the holder's views
            // and its scene field as they were.
            if (scene == null) {
                return convertView;
            }


            cardHolder.scene = scene;
            // The holder fields are refreshed on each bind because the listeners below and the
            // holder's own title listener read them at click time.
            cardHolder.completed = cardHolder.adapter.lockedIds.contains(scene.sceneId);

            // The second modulo keeps the value in 0..2 even for a negative remainder. Index 1
            // gets a palette whose text and tag colours differ from the other two, while palettes
            // 0 and 2 differ only in their first two colours.
            int baseHue = colorIndex % 3; baseHue = ((baseHue + 3)) % 3;
            PlanViewHolder cardColors;
            if (baseHue != 1) {
                if (baseHue != 2) {
                    cardColors = new PlanViewHolder(0xFF6B66DF, 0xFFAEA9F5, 0xFFFFFFFF, withAlpha(0xFFFFFFFF, 0.92F), withAlpha(0xFFFFFFFF, 0.92F), 0xFFFFFFFF, withAlpha(0xFFFFFFFF, 0.2F), withAlpha(0xFFFFFFFF, 0.26F));
                } else {
                    cardColors = new PlanViewHolder(0xFF39D6B6, 0xFF32B69B, 0xFFFFFFFF, withAlpha(0xFFFFFFFF, 0.92F), withAlpha(0xFFFFFFFF, 0.92F), 0xFFFFFFFF, withAlpha(0xFFFFFFFF, 0.2F), withAlpha(0xFFFFFFFF, 0.26F));
                }
            } else {
                cardColors = new PlanViewHolder(0xFFFB64B6, withAlpha(0xFFFDA5D5, 0.5F), 0xFF111827, withAlpha(0xFF111827, 0.82F), withAlpha(0xFF111827, 0.9F), 0xFF111827, withAlpha(0xFF000000, 0.08F), withAlpha(0xFF000000, 0.12F));
            }
            MaterialCardView card = cardHolder.card;
            card.setCardBackgroundColor(cardColors.cardColor);
            // A new drawable on each bind gives the action panel the palette's panel colour with
            // 16dp rounded corners.
            GradientDrawable background = new GradientDrawable();
            background.setColor(cardColors.panelColor);
            background.setCornerRadius(dpToPx(cardHolder.context, 16));
            cardHolder.actionPanel.setBackground(background);
            AppCompatImageView coverIcon = cardHolder.coverIcon;
            coverIcon.setImageResource(R.drawable.ic_scene_train_book);
            coverIcon.setImageTintList(null);
            TextView dateText = cardHolder.dateText;
            dateText.setText(scene.title);
            dateText.setTextColor(cardColors.titleColor);
            TextView subtitleText = cardHolder.subtitleText;
            subtitleText.setText(scene.description);
            subtitleText.setTextColor(cardColors.subtitleColor);
            // The state icon has three states. A favourite shows the check icon at full opacity. A
            // completed scene shows the play icon at 0.45. Otherwise the play icon shows at 0.96;
            // this is the only enabled state, and it gets SceneClickListener action 0. Passing
            // null clears any listener left from a previous bind.
            int iconRes = scene.favorite ? R.drawable.ic_scene_train_check_circle : R.drawable.ic_scene_train_play;
            AppCompatImageView stateIcon = cardHolder.stateIcon;
            stateIcon.setImageResource(iconRes);
            stateIcon.setImageTintList(null);
            stateIcon.setEnabled(!cardHolder.completed && !scene.favorite);
            stateIcon.setAlpha((scene.favorite ? 1.0F : ((cardHolder.completed ? 0.45F : 0.96F))));
            View.OnClickListener stateClickListener = !scene.favorite && !cardHolder.completed ? new SceneClickListener(cardHolder, scene, 0) : null;
            stateIcon.setOnClickListener(stateClickListener);
            // The card itself stays clickable in every state; SceneClickListener decides what the
            // tap does.
            card.setOnClickListener(new SceneClickListener(cardHolder, scene, 1));
            card.setAlpha((cardHolder.completed ? 0.62F : 1.0F));
            FenmeTroSwipeRevealLayout swipeLayout = cardHolder.swipeLayout;
            swipeLayout.setSwipeEnabled(!cardHolder.completed);
            swipeLayout.setSwipeListener(new AudioRouteInfo(cardHolder, scene, 24, false));
            // Only a non-completed card whose id equals selectedSceneId is shown open, so a
            // selection that points at a completed scene is drawn closed.
            boolean reveal = !cardHolder.completed && cardHolder.adapter.selectedSceneId == scene.sceneId;
            swipeLayout.setRevealed(reveal, false, false);
            TextView titleText = cardHolder.titleText;
            titleText.setEnabled(!cardHolder.completed);
            titleText.setAlpha((cardHolder.completed ? 0.5F : 1.0F));
            // The three stat lines show the formatted sentence count, the vocabulary count and the
            // duration text. Each icon and each text uses the palette's stat colour.
            String newCountText = cardHolder.context.getString(R.string.scene_train_text_new, scene.sentenceCount);
            ColorStateList cardTint = ColorStateList.valueOf(cardColors.statColor);
            ImageViewCompat.setImageTintList(cardHolder.firstIcon, cardTint);
            TextView firstText = cardHolder.firstText;
            firstText.setTextColor(cardColors.statColor);
            firstText.setText(newCountText);
            String reviewCountText = cardHolder.context.getString(R.string.scene_train_text_review, scene.vocabularyCount);
            cardTint = ColorStateList.valueOf(cardColors.statColor);
            ImageViewCompat.setImageTintList(cardHolder.secondIcon, cardTint);
            TextView secondText = cardHolder.secondText;
            secondText.setTextColor(cardColors.statColor);
            secondText.setText(reviewCountText);
            cardTint = ColorStateList.valueOf(cardColors.statColor);
            ImageViewCompat.setImageTintList(cardHolder.thirdIcon, cardTint);
            TextView thirdText = cardHolder.thirdText;
            thirdText.setTextColor(cardColors.statColor);
            thirdText.setText(scene.durationText);
            LinearLayout tagContainer = cardHolder.tagContainer;
            // Tag chips are rebuilt from scratch on every bind, since the container may still hold
            // chips from a recycled row. An empty tag list hides the container entirely.
            tagContainer.removeAllViews();
            List<String> tags = scene.tags;
            if (tags.isEmpty()) {
                tagContainer.setVisibility(View.GONE);
            }
            else {
                tagContainer.setVisibility(View.VISIBLE);
                // Sizes are given in dp and converted once per bind using the screen density.
                int horizontalPadding = dpToPx(cardHolder.context, 8);
                int verticalPadding = dpToPx(cardHolder.context, 4);
                int minWidth = dpToPx(cardHolder.context, 44);
                int minHeight = dpToPx(cardHolder.context, 26);
                int marginEnd = dpToPx(cardHolder.context, 6);

                for (int i = 0; i < tags.size(); i++) {
                    int indexR = i;
                    TextView tagView = new TextView(cardHolder.context);
                    tagView.setText(tags.get(indexR));
                    tagView.setTextColor(cardColors.tagTextColor);
                    tagView.setTextSize(12.0F);
                    tagView.setMinWidth(minWidth);
                    tagView.setMinHeight(minHeight);
                    tagView.setGravity(17);
                    tagView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
                    GradientDrawable tagBackground = new GradientDrawable();
                    tagBackground.setColor(cardColors.tagFillColor);
                    tagBackground.setStroke(dpToPx(cardHolder.context, 1), cardColors.tagStrokeColor);
                    tagBackground.setCornerRadius(dpToPx(cardHolder.context, 13));
                    tagView.setBackground(tagBackground);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
                    // Every chip except the last gets the end margin. With three tags, the first
                    // two are each followed by a 6dp gap and the last sits flush.
                    if (indexR < tags.size() - 1) {
                        params.setMarginEnd(marginEnd);
                    }

                    tagView.setLayoutParams(params);
                    tagContainer.addView(tagView);
                }
            }

            return convertView;
        }
        // Rows of any other type fall through to the simple layout, which shows the entry's own
        // icon, title, subtitle and hint.
        SceneRowHolder rowHolder;
        if (convertView != null && convertView.getTag() instanceof SceneRowHolder) {
            rowHolder = (SceneRowHolder) convertView.getTag();
        } else {
            convertView = inflater.inflate(R.layout.scene_train_item_row, parent, false);
            rowHolder = new SceneRowHolder(convertView);
            convertView.setTag(rowHolder);
        }

        int iconRes2 = item.iconRes;
        rowHolder.icon.setImageResource(iconRes2);
        TextView titleText2 = rowHolder.title;
        titleText2.setText(item.title);
        TextView subtitleText2 = rowHolder.subtitle;
        subtitleText2.setText(item.subtitle);
        TextView detailText = rowHolder.detail;
        detailText.setText(item.hint);
        return convertView;
    }

    /**
     * Redraws only when something was selected, so a call with no selection does nothing; values
     * of 0 or less never trigger a redraw.
     */
    public void clearSelection() {
        if (this.selectedSceneId > 0) {
            this.selectedSceneId = -1;
            this.notifyDataSetChanged();
        }

    }
    /**
     * Multiplies dp by the density and rounds to the nearest pixel; at density 2.75, 16dp becomes
     * Math.round(44.0) = 44.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp*context.getResources().getDisplayMetrics().density);
    }
    /**
     * Keeps the colour's red, green and blue and replaces its alpha with alpha × 255, rounded. For
     * example, 0.92 gives 235 and 0.5 gives 128; alpha is expected in 0..1.
     */
    public static int withAlpha(int color, float alpha) {
        return Color.argb(Math.round(alpha*255.0F), Color.red(color), Color.green(color), Color.blue(color));
    }
}
