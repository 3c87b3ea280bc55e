/*
 * Feeds an AdapterView with membership rows in one of two modes fixed at construction. Mode 0
 * lists PlanCard entries kept in an ArrayList. Mode 1 renders a single BenefitSummary as a header
 * row, then one row per MembershipItem, then a closing text row. Every BaseAdapter method switches
 * on mode, and the callback field holds a ValueParser in mode 0 or a ResultHandler in mode 1;
 * getView casts it back when it builds holders. Rows are recycled through view holders stored as
 * each view's tag, so a row's view type must always match the layout its recycled view was built
 * with.
 */
package app.membership.adapter;

import androidx.core.content.ContextCompat;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import app.ui.listeners.ClickHandler;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import app.settings.listeners.ValueParser;

import benefits.BenefitSummary;
import benefits.MembershipHeader;
import benefits.MembershipItem;

import com.google.android.material.card.MaterialCardView;
import com.dalvetro.VoxiGo.controllers.settings.view.SettingsMembershipProgressView;

import app.records.ResultHandler;

import app.settings.holders.MembershipCardHolder;
import app.settings.holders.MembershipCenterHolder;
import app.settings.holders.TextViewHolder;

import plans.PlanCard;
import plans.PlanInfo;

import app.payment.TaskRunnable;

import java.util.ArrayList;
import java.util.Collections;
import com.dalvetro.VoxiGo.R;

public final class MembershipListAdapter extends BaseAdapter {
    /**
     * Typed as Object because it is a ValueParser when the ValueParser constructor runs and a
     * ResultHandler otherwise. getView casts it to the type its mode expects, so the two must stay
     * paired with mode.
     */
    public final Object callback;
    public final LayoutInflater inflater;
    /**
     * 0 for the PlanCard list and 1 for the BenefitSummary layout. It is set only by the
     * constructor that runs, and every method branches on it.
     */
    public final int mode;
    /**
     * Holds an ArrayList of PlanCard in mode 0, which that constructor creates empty, and a
     * BenefitSummary in mode 1, which that constructor leaves null. Each accessor casts it to its
     * mode's type, so assigning the other type makes those casts throw ClassCastException.
     */
    public Object items;

    /**
     * Mode 1 constructor; items stays null here, so the adapter reports no rows until a summary is
     * assigned.
     */
    public MembershipListAdapter(LayoutInflater inflater, ResultHandler callback) {
        super();
        this.mode = 1;
        this.inflater = inflater;
        this.callback = callback;
    }

    /**
     * Converts dp to pixels with the system display density, not a view's, rounding to the nearest
     * pixel. At density 3, a 17 dp radius becomes 51 px and a 1 dp stroke becomes 3 px.
     */
    public static GradientDrawable createRoundedBackground(float strokeDp, float radiusDp, int color, int strokeColor) {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setColor(color);
        background.setCornerRadius(Math.round(radiusDp * Resources.getSystem().getDisplayMetrics().density));
        // A stroke width of zero or less leaves the shape borderless, so strokeColor has no effect
        // then.
        if (strokeDp > 0f) {
            background.setStroke(Math.round(strokeDp * Resources.getSystem().getDisplayMetrics().density), strokeColor);
        }
        return background;
    }

    /**
     * Valid in mode 0 only, where items is the PlanCard list; in mode 1 the cast or the call
     * fails. An out-of-range position throws IndexOutOfBoundsException.
     */
    public PlanCard getEntryAt(int position) {
        return ((ArrayList<PlanCard>) this.items).get(position);
    }

    @Override
    public int getCount() {
        // Mode 1 shows nothing until the summary exists and is marked loaded. After that it shows
        // the header, one row per item and the text row, so 3 items give 5 rows.
        switch (this.mode) {
            case 0:
                return ((ArrayList) this.items).size();
            default:
                BenefitSummary summary = (BenefitSummary) this.items;
                if (summary == null || !summary.loaded) {
                    return 0;
                }
                return summary.items.size() + 2;
        }
    }

    @Override
    public Object getItem(int position) {
        // In mode 1, position 0 is the header and positions 1 to size map to items[position - 1].
        // Anything past that is the text row and returns the summary itself. Unlike getCount, this
        // does not check the loaded flag.
        switch (this.mode) {
            case 0:
                return getEntryAt(position);
            default:
                BenefitSummary summary = (BenefitSummary) this.items;
                if (summary == null) {
                    return null;
                }
                if (position == 0) {
                    return summary.header;
                }
                // With 3 items, position 3 gives index 2, the last item. Position 4 fails the
                // range check and falls through to the summary.
                int memberIndex = position - 1;
                if (memberIndex >= 0 && memberIndex < summary.items.size()) {
                    return ((BenefitSummary) this.items).items.get(memberIndex);
                }
                return (BenefitSummary) this.items;
        }
    }

    @Override
    public long getItemId(int position) {
        switch (this.mode) {
            case 0:
                return getEntryAt(position).id;
            default:
                Object item = getItem(position);
                // Item rows use their key's hashCode, so two items with equal keys share an id.
                // The header and text rows fall back to their position.
                return item instanceof MembershipItem ? ((MembershipItem) item).key.hashCode() : position;
        }
    }

    @Override
    public int getItemViewType(int position) {
        switch (this.mode) {
            case 0:
                // Returns the card's own viewType unchanged. Since getViewTypeCount is 2 in mode
                // 0, it must be 0 or 1, and getView treats any nonzero value as the progress
                // layout.
                return getEntryAt(position).viewType;
            default:
                if (position == 0) {
                    return 0;
                }
                BenefitSummary summary = (BenefitSummary) this.items;
                // Positions past the last item are the text row. With 3 items, positions 1 to 3
                // give type 1 and position 4 gives 2. A null summary also maps every nonzero
                // position to 2.
                return (summary == null || position > summary.items.size()) ? 2 : 1;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        switch (this.mode) {
            case 0:
                PlanCard card = getEntryAt(position);
                // A nonzero viewType takes the compact progress-item layout; zero falls through to
                // the full plan card below.
                if (card.viewType != 0) {
                    ProgressItemHolder holder;
                    View view;
                    // A view is inflated and its holder stored as the tag only when nothing is
                    // recycled. A recycled view is assumed to carry the holder of this same
                    // layout, which holds as long as getItemViewType separates the two layouts.
                    if (convertView == null) {
                        view = this.inflater.inflate(R.layout.view_membership_progress_item, parent, false);
                        holder = new ProgressItemHolder(view);
                        view.setTag(holder);
                    } else {
                        view = convertView;
                        holder = (ProgressItemHolder) convertView.getTag();
                    }
                    // entries with id 1 show their icon as a rounded bitmap
                    boolean roundedIcon = card.id == 1;
                    boolean highlighted = card.highlighted;
                    View root = holder.container;
                    // The background is set on both branches so that a recycled row never keeps
                    // the highlight of a previous card.
                    root.setBackgroundResource(highlighted ? R.drawable.bg_membership_highlighted : android.R.color.transparent);
                    AppCompatImageView icon = holder.iconView;
                    ViewGroup.LayoutParams iconParams = icon.getLayoutParams();
                    // Highlighted rows use a fixed 24 dp icon. Other rows take the container's
                    // layout width when it is a positive pixel value. They fall back to 44 dp when
                    // the params are missing or the width is zero or negative, as MATCH_PARENT and
                    // WRAP_CONTENT are.
                    int iconSize;
                    if (highlighted) {
                        iconSize = Math.round(24.0f * icon.getResources().getDisplayMetrics().density);
                    } else {
                        ViewGroup.LayoutParams rootParams = root.getLayoutParams();
                        if (rootParams != null) {
                            iconSize = rootParams.width;
                            if (iconSize <= 0) {
                                iconSize = Math.round(44.0f * root.getResources().getDisplayMetrics().density);
                            }
                        } else {
                            iconSize = Math.round(44.0f * root.getResources().getDisplayMetrics().density);
                        }
                    }
                    iconParams.width = iconSize;
                    iconParams.height = iconSize;
                    icon.setLayoutParams(iconParams);
                    // FIT_XY stretches the rounded bitmap over the whole square, so its clipped
                    // corners line up with the view bounds.
                    icon.setScaleType(roundedIcon ? ImageView.ScaleType.FIT_XY : ImageView.ScaleType.FIT_CENTER);
                    int iconRes = card.iconRes;
                    if (roundedIcon) {
                        // BitmapFactory returns null for resources it cannot decode as a bitmap,
                        // such as vector drawables. That case loads the resource directly, without
                        // rounded corners.
                        Bitmap bitmap = BitmapFactory.decodeResource(icon.getResources(), iconRes);
                        if (bitmap == null) {
                            icon.setImageResource(iconRes);
                        } else {
                            RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory.create(icon.getResources(), bitmap);
                            roundedDrawable.setAntiAlias(true);
                            // corner radius is a quarter of the icon size: with a 132 px icon the
                            // radius is 33 px.
                            roundedDrawable.setCornerRadius(iconSize / 4.0f);
                            icon.setImageDrawable(roundedDrawable);
                        }
                    } else {
                        icon.setImageResource(iconRes);
                    }
                    holder.titleText.setText(card.title);
                    holder.subtitleText.setText(card.subtitle);
                    return view;
                }
                MembershipViewHolder viewHolder;
                View view2;
                if (convertView == null) {
                    view2 = this.inflater.inflate(R.layout.view_membership_plan_card, parent, false);
                    // The holder receives the callback as a ValueParser, which the mode 0
                    // constructor guarantees.
                    viewHolder = new MembershipViewHolder(view2, (ValueParser) this.callback);
                    view2.setTag(viewHolder);
                } else {
                    viewHolder = (MembershipViewHolder) convertView.getTag();
                    view2 = convertView;
                }
                PlanInfo plan = card.plan;
                // When the card has no plan, the view is returned without binding, so a recycled
                // view keeps what its previous row showed.
                if (plan != null) {
                    // The root and the card share one listener created with 0, and the button gets
                    // its own listener created with 1. All three are set again on every bind for
                    // the current holder.
                    MembershipRowClickListener clickListener = new MembershipRowClickListener(viewHolder, 0);
                    View root = viewHolder.root;
                    root.setOnClickListener(clickListener);
                    MaterialCardView cardView = viewHolder.cardView;
                    cardView.setOnClickListener(clickListener);
                    Button actionButton = viewHolder.actionButton;
                    actionButton.setVisibility(View.VISIBLE);
                    actionButton.setClickable(true);
                    actionButton.setOnClickListener(new MembershipRowClickListener(viewHolder, 1));
                    TextView title = viewHolder.titleText;
                    title.setText(plan.title);
                    TextView caption = viewHolder.subtitleText;
                    caption.setText(R.string.membership_plan_caption);
                    TextView firstTag = viewHolder.statusText;
                    firstTag.setText(plan.firstTag);
                    TextView secondTag = viewHolder.progressLabel;
                    secondTag.setText(plan.secondTag);
                    // View.post queues the runnable on the UI thread, so it runs after this
                    // getView returns, once the texts set below are in place.
                    root.post(new TaskRunnable(1, viewHolder));
                    TextView noteView = viewHolder.actionLabel;
                    String note = plan.note;
                    noteView.setText(note);
                    actionButton.setText(plan.buttonText);
                    // Colors are resolved from the row's context on each bind, so they follow that
                    // context's resources.
                    int titleColor = ContextCompat.getColor(root.getContext(), R.color.membership_title_text);
                    int captionColor = ContextCompat.getColor(root.getContext(), R.color.membership_caption_text);
                    int tagColor = ContextCompat.getColor(root.getContext(), R.color.membership_tag_text);
                    int tagBackground = ContextCompat.getColor(root.getContext(), R.color.membership_tag_background);
                    int avatarColor = ContextCompat.getColor(root.getContext(), plan.alternateAvatar ? R.color.membership_avatar_alternate : R.color.membership_avatar);
                    int buttonColor = ContextCompat.getColor(root.getContext(), R.color.membership_button);
                    int trackColor = ContextCompat.getColor(root.getContext(), R.color.membership_progress_track);
                    int fillColor = ContextCompat.getColor(root.getContext(), R.color.membership_progress_fill);
                    int strokeColor = ContextCompat.getColor(root.getContext(), R.color.membership_card_stroke);
                    // The selected flag switches between two styles. Selected gives a transparent,
                    // borderless card with white text (-1 is opaque white), a visible divider and
                    // a segmented bar. Unselected gives a white card with a 1.5 dp stroke,
                    // resource colors and a continuous bar.
                    boolean selected = plan.selected;
                    viewHolder.dividerView.setVisibility(selected ? View.VISIBLE : View.GONE);
                    cardView.setCardBackgroundColor(selected ? Color.TRANSPARENT : Color.WHITE);
                    cardView.setStrokeWidth(MembershipViewHolder.dpToPx(root, selected ? 0.0f : 1.5f));
                    cardView.setStrokeColor(strokeColor);
                    title.setTextColor(selected ? -1 : titleColor);
                    caption.setTextColor(selected ? -218103809 : captionColor);
                    noteView.setTextColor(selected ? -520093697 : captionColor);
                    // Both inner blocks get a 17 dp rounded shape. Unselected blocks use the tag
                    // background with no stroke; selected ones use a 1 dp stroke and fixed ARGB
                    // fill and stroke values.
                    viewHolder.badgeLayout.setBackground(viewHolder.createRoundedDrawable(selected ? 1.0f : 0.0f, 17.0f,
                            selected ? 872415231 : tagBackground, selected ? 1207959551 : 0));
                    viewHolder.contentLayout.setBackground(viewHolder.createRoundedDrawable(selected ? 1.0f : 0.0f, 17.0f,
                            selected ? 704643071 : tagBackground, selected ? 1040187391 : 0));
                    firstTag.setTextColor(selected ? -1 : tagColor);
                    secondTag.setTextColor(selected ? -1 : tagColor);
                    viewHolder.iconView.setImageTintList(ColorStateList.valueOf(selected ? -1 : tagColor));
                    GradientDrawable avatar = new GradientDrawable();
                    avatar.setShape(GradientDrawable.OVAL);
                    avatar.setColor(avatarColor);
                    viewHolder.separatorView.setBackground(avatar);
                    // The note shows only on unselected cards with a non-empty note. The note must
                    // be non-null, because isEmpty is called on it.
                    noteView.setVisibility(!selected && !note.isEmpty() ? View.VISIBLE : View.GONE);
                    View divider = viewHolder.footerDivider;
                    divider.setVisibility(selected ? View.VISIBLE : View.GONE);
                    // The footer divider color is fixed and does not depend on selection; only its
                    // visibility does.
                    divider.setBackgroundColor(1090519039);
                    SettingsMembershipProgressView progressView = viewHolder.progressView;
                    progressView.setSegmented(selected);
                    progressView.setTrackColor(selected ? 956301311 : trackColor);
                    progressView.setFillColor(fillColor);
                    progressView.setProgress(plan.progress);
                    progressView.setSegments(plan.segments);
                    View progressContainer = viewHolder.progressLayout;
                    // These casts require the views to sit inside a LinearLayout; any other parent
                    // throws ClassCastException. Margins are assigned on both style branches, so a
                    // recycled row never keeps the other style's spacing.
                    LinearLayout.LayoutParams containerParams = (LinearLayout.LayoutParams) progressContainer.getLayoutParams();
                    containerParams.topMargin = MembershipViewHolder.dpToPx(root, selected ? 9.0f : 15.0f);
                    progressContainer.setLayoutParams(containerParams);
                    progressContainer.setPadding(0, 0, 0, MembershipViewHolder.dpToPx(root, 0.0f));
                    LinearLayout.LayoutParams dividerParams = (LinearLayout.LayoutParams) divider.getLayoutParams();
                    dividerParams.topMargin = MembershipViewHolder.dpToPx(root, 8.0f);
                    divider.setLayoutParams(dividerParams);
                    LinearLayout.LayoutParams buttonParams = (LinearLayout.LayoutParams) actionButton.getLayoutParams();
                    buttonParams.topMargin = MembershipViewHolder.dpToPx(root, !selected ? 14.0f : 8.0f);
                    actionButton.setLayoutParams(buttonParams);
                    actionButton.setMinHeight(MembershipViewHolder.dpToPx(root, selected ? 28.0f : 45.0f));
                    actionButton.setTextSize(selected ? 18.0f : 16.0f);
                    actionButton.setTextColor(-1);
                    // Elevation, translationZ and the state list animator are cleared, so the
                    // button casts no shadow and does not rise when pressed.
                    actionButton.setElevation(0.0f);
                    actionButton.setTranslationZ(0.0f);
                    actionButton.setStateListAnimator(null);
                    GradientDrawable buttonBackground;
                    // A selected card gets a plain transparent button background. An unselected
                    // card gets a 22 dp rounded shape in the button color with no stroke.
                    if (selected) {
                        buttonBackground = new GradientDrawable();
                        buttonBackground.setColor(Color.TRANSPARENT);
                    } else {
                        buttonBackground = viewHolder.createRoundedDrawable(0.0f, 22.0f, buttonColor, 0);
                    }
                    actionButton.setBackground(buttonBackground);
                    actionButton.setPadding(MembershipViewHolder.dpToPx(root, 18.0f),
                            MembershipViewHolder.dpToPx(root, selected ? 6.0f : 10.0f),
                            MembershipViewHolder.dpToPx(root, 18.0f),
                            MembershipViewHolder.dpToPx(root, selected ? 6.0f : 10.0f));
                }
                return view2;
            default:
                View view3;
                // Dispatches on the mode 1 type: 0 is the header card, 1 an item row, and anything
                // else the text row.
                int viewType = getItemViewType(position);
                if (viewType == 0) {
                    MembershipCardHolder holder2;
                    if (convertView == null) {
                        view3 = this.inflater.inflate(R.layout.view_membership_card_item, parent, false);
                        holder2 = new MembershipCardHolder(view3);
                        view3.setTag(holder2);
                    } else {
                        holder2 = (MembershipCardHolder) convertView.getTag();
                        view3 = convertView;
                    }
                    BenefitSummary summary = (BenefitSummary) this.items;
                    // With no summary, the header view is returned unbound. The header object
                    // itself is assumed non-null once a summary exists.
                    if (summary != null) {
                        MembershipHeader payload = summary.header;
                        holder2.titleText.setText(payload.title);
                        holder2.footerText.setText(payload.firstTag);
                        holder2.valueText.setText(payload.secondTag);
                        int titleColor = ContextCompat.getColor(holder2.itemView.getContext(), R.color.membership_title_text);
                        int captionColor = ContextCompat.getColor(holder2.itemView.getContext(), R.color.membership_caption_text);
                        int accentColor = ContextCompat.getColor(holder2.itemView.getContext(), R.color.membership_tag_text);
                        int accentBackground = ContextCompat.getColor(holder2.itemView.getContext(), R.color.membership_tag_background);
                        int avatarColor = payload.alternateAvatar ? ContextCompat.getColor(holder2.itemView.getContext(), R.color.membership_avatar_alternate) : ContextCompat.getColor(holder2.itemView.getContext(), R.color.membership_avatar);
                        boolean selected = payload.selected;
                        holder2.dividerView.setVisibility(selected ? View.VISIBLE : View.GONE);
                        holder2.cardView.setCardBackgroundColor(selected ? Color.TRANSPARENT : Color.WHITE);
                        // This converts with the item view's density, whereas
                        // createRoundedBackground below uses the system density.
                        holder2.cardView.setStrokeWidth(Math.round((selected ? 0.0f : 1.5f) * holder2.itemView.getResources().getDisplayMetrics().density));
                        holder2.cardView.setStrokeColor(ContextCompat.getColor(holder2.itemView.getContext(), R.color.membership_card_stroke));
                        holder2.titleText.setTextColor(selected ? -1 : titleColor);
                        holder2.subtitleText.setTextColor(selected ? -218103809 : captionColor);
                        holder2.footerText.setTextColor(selected ? -1 : accentColor);
                        holder2.valueText.setTextColor(selected ? -1 : accentColor);
                        ColorStateList iconTint = ColorStateList.valueOf(selected ? -1 : accentColor);
                        holder2.badgeIcon.setImageTintList(iconTint);
                        GradientDrawable icon = new GradientDrawable();
                        icon.setShape(GradientDrawable.OVAL);
                        icon.setColor(avatarColor);
                        holder2.footerView.setBackground(icon);
                        // These are the same fixed values and 17 dp radius as the mode 0 plan
                        // card, so the header and the plan cards draw alike for the same selected
                        // state.
                        holder2.benefitsContainer.setBackground(createRoundedBackground(selected ? 1.0f : 0.0f, 17.0f, selected ? 872415231 : accentBackground, selected ? 1207959551 : 0));
                        holder2.actionsContainer.setBackground(createRoundedBackground(selected ? 1.0f : 0.0f, 17.0f, selected ? 704643071 : accentBackground, selected ? 1040187391 : 0));
                        SettingsMembershipProgressView headerProgress = holder2.progressView;
                        headerProgress.setSegmented(selected);
                        headerProgress.setTrackColor(selected ? 956301311 : ContextCompat.getColor(holder2.itemView.getContext(), R.color.membership_progress_track));
                        headerProgress.setFillColor(ContextCompat.getColor(holder2.itemView.getContext(), R.color.membership_progress_fill));
                        headerProgress.setProgress(payload.progress);
                        headerProgress.setSegments(payload.segments);
                    }
                } else if (viewType == 1) {
                    MembershipCenterHolder holder3;
                    if (convertView == null) {
                        view3 = this.inflater.inflate(R.layout.view_membership_center_item, parent, false);
                        holder3 = new MembershipCenterHolder(view3, (ResultHandler) this.callback);
                        view3.setTag(holder3);
                    } else {
                        holder3 = (MembershipCenterHolder) convertView.getTag();
                        view3 = convertView;
                    }
                    // The instanceof guard skips binding when the position does not resolve to an
                    // item, leaving the view as it was.
                    Object item = getItem(position);
                    if (item instanceof MembershipItem) {
                        MembershipItem payload2 = (MembershipItem) item;
                        holder3.nameText.setText(payload2.title);
                        SpannableString name = new SpannableString(payload2.usage);
                        // color everything from the '/' separator on
                        int slashIndex = payload2.usage.indexOf(47);
                        // The span is applied only when at least one character follows the slash.
                        // In "3/10" the slash is at index 1, so indices 1 to 4 ("/10") are
                        // colored, while "3/" stays plain. Flag 33 is
                        // Spanned.SPAN_EXCLUSIVE_EXCLUSIVE.
                        if (slashIndex >= 0 && slashIndex + 1 < payload2.usage.length()) {
                            name.setSpan(new ForegroundColorSpan(ContextCompat.getColor(holder3.itemView.getContext(), R.color.membership_usage_highlight)), slashIndex, payload2.usage.length(), 33);
                        }
                        holder3.levelText.setText(name);
                        holder3.tagText.setText(payload2.description);
                        holder3.statusText.setText(payload2.status);
                        holder3.priceText.setText(payload2.detail);
                        holder3.expiryText.setText(payload2.expiry);
                        // description, detail and expiry must be non-null; an empty value hides
                        // its view, and the next bind shows it again.
                        holder3.tagText.setVisibility(payload2.description.isEmpty() ? View.GONE : View.VISIBLE);
                        holder3.priceText.setVisibility(payload2.detail.isEmpty() ? View.GONE : View.VISIBLE);
                        holder3.expiryText.setVisibility(payload2.expiry.isEmpty() ? View.GONE : View.VISIBLE);
                        holder3.progressView.setVisibility(payload2.showProgress ? View.VISIBLE : View.GONE);
                        int progressColor = ContextCompat.getColor(holder3.itemView.getContext(), R.color.membership_progress_fill);
                        int iconResId = R.drawable.ic_membership_default;
                        // Tiers 0, 1, 3 and 4 set both an icon and a fill color. Tiers 2 and 5 set
                        // only a fill color over the default icon. Any other value keeps the
                        // default icon and the generic fill color.
                        switch (payload2.tier) {
                            case 0:
                                iconResId = R.drawable.ic_membership_tier0;
                                progressColor = ContextCompat.getColor(holder3.itemView.getContext(), R.color.membership_tier0_progress);
                                break;
                            case 1:
                                iconResId = R.drawable.ic_membership_tier1;
                                progressColor = ContextCompat.getColor(holder3.itemView.getContext(), R.color.membership_tier1_progress);
                                break;
                            case 2:
                                progressColor = ContextCompat.getColor(holder3.itemView.getContext(), R.color.membership_tier2_progress);
                                break;
                            case 3:
                                iconResId = R.drawable.ic_membership_tier3;
                                progressColor = ContextCompat.getColor(holder3.itemView.getContext(), R.color.membership_tier3_progress);
                                break;
                            case 4:
                                iconResId = R.drawable.ic_membership_tier4;
                                progressColor = ContextCompat.getColor(holder3.itemView.getContext(), R.color.membership_tier4_progress);
                                break;
                            case 5:
                                progressColor = ContextCompat.getColor(holder3.itemView.getContext(), R.color.membership_tier5_progress);
                                break;
                        }
                        holder3.iconView.setImageResource(iconResId);
                        // The tint and the container background are cleared on each bind, so the
                        // tier icon draws in its own colors.
                        holder3.iconView.setImageTintList(null);
                        holder3.contentContainer.setBackground(null);
                        holder3.progressView.setFillColor(progressColor);
                        int statusBackground = ContextCompat.getColor(holder3.itemView.getContext(), R.color.membership_tag_background);
                        int statusText = ContextCompat.getColor(holder3.itemView.getContext(), R.color.text_secondary);
                        // Status types 1 and 2 each set their own background and text pair. Type 3
                        // keeps the tag background with its own text color, and any other value
                        // keeps the tag background with secondary text.
                        switch (payload2.statusType) {
                            case 1:
                                statusBackground = ContextCompat.getColor(holder3.itemView.getContext(), R.color.membership_status_active_background);
                                statusText = ContextCompat.getColor(holder3.itemView.getContext(), R.color.membership_status_active_text);
                                break;
                            case 2:
                                statusBackground = ContextCompat.getColor(holder3.itemView.getContext(), R.color.membership_status_expired_background);
                                statusText = ContextCompat.getColor(holder3.itemView.getContext(), R.color.membership_status_expired_text);
                                break;
                            case 3:
                                statusBackground = ContextCompat.getColor(holder3.itemView.getContext(), R.color.membership_tag_background);
                                statusText = ContextCompat.getColor(holder3.itemView.getContext(), R.color.membership_status_waiting_text);
                                break;
                        }
                        holder3.statusText.setTextColor(statusText);
                        holder3.statusText.setBackground(createRoundedBackground(0.0f, 12.0f, statusBackground, 0));
                        // Item bars are always reset to continuous with an empty segment list and
                        // the standard track, whatever the previous binding set.
                        holder3.progressView.setSegmented(false);
                        holder3.progressView.setSegments(Collections.emptyList());
                        holder3.progressView.setTrackColor(ContextCompat.getColor(holder3.itemView.getContext(), R.color.membership_progress_track));
                        holder3.progressView.setProgress(payload2.progress);
                        // Only rows with a non-empty expiry are clickable, the same rule isEnabled
                        // applies. With no resultHandler on the holder, the card stays clickable
                        // but gets no listener.
                        boolean hasExpiry = !payload2.expiry.isEmpty();
                        holder3.cardView.setClickable(hasExpiry);
                        holder3.cardView.setOnClickListener((!hasExpiry || holder3.resultHandler == null) ? null : new ClickHandler(11, holder3));
                    }
                } else {
                    TextViewHolder holder4;
                    if (convertView == null) {
                        view3 = this.inflater.inflate(R.layout.view_text_row, parent, false);
                        holder4 = new TextViewHolder(view3);
                        view3.setTag(holder4);
                    } else {
                        holder4 = (TextViewHolder) convertView.getTag();
                        view3 = convertView;
                    }
                    BenefitSummary summary2 = (BenefitSummary) this.items;
                    if (summary2 != null) {
                        // The emphasized text is the suffix after the hint and a space. With hint
                        // "Tip" and idea "Go", the full text is "Tip Go", start is 4, and indices
                        // 4 to 6 are colored. indexOf finds the first occurrence, so if the hint
                        // contains the idea text, the coloring starts inside the hint and runs to
                        // the end.
                        String prefix = summary2.sectionHint + " ";
                        String emphasized = summary2.ideaText;
                        String fullText = prefix + emphasized;
                        SpannableString serviceDate = new SpannableString(fullText);
                        int start = fullText.indexOf(emphasized);
                        if (start >= 0) {
                            serviceDate.setSpan(new ForegroundColorSpan(ContextCompat.getColor(holder4.textView.getContext(), R.color.membership_button)), start, fullText.length(), 33);
                        }
                        holder4.textView.setText(serviceDate);
                        // Style 1 is Typeface.BOLD, applied to the whole row.
                        holder4.textView.setTypeface(Typeface.DEFAULT, 1);
                    }
                }
                return view3;
        }
    }

    @Override
    public int getViewTypeCount() {
        // Mode 0 has two layouts, the plan card and the progress item. Mode 1 has three: the
        // header, the item row and the text row.
        switch (this.mode) {
            case 0:
                return 2;
            default:
                return 3;
        }
    }

    @Override
    public boolean isEnabled(int position) {
        switch (this.mode) {
            case 0:
                // In mode 0, each card decides through its own enabled flag.
                return getEntryAt(position).enabled;
            default:
                Object item = getItem(position);
                // In mode 1, only item rows with a non-empty expiry are enabled; the header and
                // the text row never are.
                return (item instanceof MembershipItem) && !((MembershipItem) item).expiry.isEmpty();
        }
    }

    /**
     * Mode 0 constructor; starting with an empty list lets getCount report zero instead of failing
     * before cards are added.
     */
    public MembershipListAdapter(LayoutInflater inflater, ValueParser callback) {
        super();
        this.mode = 0;
        this.items = new ArrayList();
        this.inflater = inflater;
        this.callback = callback;
    }
}
