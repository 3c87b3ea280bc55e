/*
 * Feeds a ListView with one of four row kinds, chosen by viewType, from a single untyped items
 * list that callers fill. Type 0 binds panel items into inflated view_settings_item rows, type 1
 * binds Bluetooth device info into quota card layouts, and type 2 binds permission cards. Any
 * other type builds a title-and-button row in code. getItem, getItemId, getView and isEnabled all
 * cast elements according to viewType, so the list must hold only the matching class. Each created
 * row stores its holder in the view tag, and recycled rows reuse that holder.
 */
package app.records;

import app.ble.BleDeviceInfo;
import app.actions.holders.ActionHolder;
import app.actions.model.ActionEntry;
import app.cards.holders.CardHolder;
import permissions.CardEntry;
import page.PageMode;
import app.ui.scroll.AutoSizeConfigurable;
import util.ColorUtils;
import app.ui.viewholders.DispatchClickListener;
import devices.AddDeviceResultHandler;
import history.PanelItem;
import quota.ui.QuotaCardHolder;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import com.dalvetro.VoxiGo.R;

public final class MultiTypeAdapter extends BaseAdapter {
    public final int viewType;
    /**
     * Filled from outside; its element class must match viewType or the casts in every accessor
     * fail.
     */
    public final ArrayList items = new ArrayList<>();
    /**
     * For types that inflate XML this is the LayoutInflater; the handler constructor stores an
     * AddDeviceResultHandler here, which the code-built rows never read.
     */
    public final Object source;

    /**
     * Both branches store the inflater, so viewType only affects later dispatch; a value of 3 or
     * more here would also reach the code-built row branch.
     */
    public MultiTypeAdapter(LayoutInflater inflater, int viewType) {
        this.viewType = viewType;
        switch (viewType) {
            case 2:
                this.source = inflater;
                return;
            default:
                this.source = inflater;
                return;
        }
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, 22dp gives 60.5, which rounds to 61.
     */
    public static int dpToPx(ViewGroup viewGroup, float f) {
        return Math.round(viewGroup.getResources().getDisplayMetrics().density * f);
    }

    @Override // android.widget.Adapter
    public final int getCount() {
        // Every type returns the list size.
        switch (this.viewType) {
            case 0:
                return this.items.size();
            case 1:
                return this.items.size();
            case 2:
                return this.items.size();
            default:
                return this.items.size();
        }
    }

    @Override // android.widget.Adapter
    public final Object getItem(int i) {
        switch (this.viewType) {
            case 0:
                return (PanelItem) this.items.get(i);
            case 1:
                return (BleDeviceInfo) this.items.get(i);
            case 2:
                return (CardEntry) this.items.get(i);
            default:
                return (ActionEntry) this.items.get(i);
        }
    }

    @Override // android.widget.Adapter
    public final long getItemId(int i) {
        // Types 0 and 2 use the item's id field, type 1 the hash of the device name, and other
        // types the hash of the address, so two items with equal names or addresses share an id.
        switch (this.viewType) {
            case 0:
                return ((PanelItem) this.items.get(i)).id;
            case 1:
                return ((BleDeviceInfo) this.items.get(i)).name.hashCode();
            case 2:
                return ((CardEntry) this.items.get(i)).id;
            default:
                return ((ActionEntry) this.items.get(i)).address.hashCode();
        }
    }

    @Override // android.widget.BaseAdapter, android.widget.Adapter
    public boolean hasStableIds() {
        // Only viewType 3 reports stable ids; every other value falls back to BaseAdapter, which
        // reports false.
        switch (this.viewType) {
            case 3:
                return true;
            default:
                return super.hasStableIds();
        }
    }

    @Override // android.widget.Adapter
    public final View getView(int i, View view, ViewGroup parent) {
        View view2 = view;
        switch (this.viewType) {
            case 0:
                SettingsItemViewHolder settingsItemViewHolder;
                // A new row is inflated and tagged with its holder only when the list offers no
                // recycled view.
                if (view2 == null) {
                    View inflate = ((LayoutInflater) this.source).inflate(R.layout.view_settings_item, parent, false);
                    SettingsItemViewHolder settingsItemViewHolder2 = new SettingsItemViewHolder(inflate);
                    inflate.setTag(settingsItemViewHolder2);
                    view2 = inflate;
                    settingsItemViewHolder = settingsItemViewHolder2;
                } else {
                    settingsItemViewHolder = (SettingsItemViewHolder) view2.getTag();
                }
                PanelItem panelItem = (PanelItem) this.items.get(i);
                settingsItemViewHolder.icon.setImageResource(panelItem.iconRes);
                settingsItemViewHolder.icon.setContentDescription(panelItem.contentDescription);
                settingsItemViewHolder.title.setText(panelItem.title);
                settingsItemViewHolder.subtitle.setText(panelItem.subtitle);
                return view2;
            case 1:
                QuotaCardHolder quotaCardHolder;
                if (view2 == null) {
                    View inflate = ((LayoutInflater) this.source).inflate(R.layout.view_quota_card, parent, false);
                    QuotaCardHolder quotaCardHolder2 = new QuotaCardHolder(inflate);
                    inflate.setTag(quotaCardHolder2);
                    view2 = inflate;
                    quotaCardHolder = quotaCardHolder2;
                } else {
                    quotaCardHolder = (QuotaCardHolder) view2.getTag();
                }
                BleDeviceInfo bleDeviceInfo = (BleDeviceInfo) this.items.get(i);
                // The address goes into planView, the name into sourceView, and the rssi is
                // formatted into hoursView through device_signal_strength.
                quotaCardHolder.planView.setText(bleDeviceInfo.address);
                quotaCardHolder.sourceView.setText(bleDeviceInfo.name);
                quotaCardHolder.hoursView.setText(parent.getContext().getString(R.string.device_signal_strength, bleDeviceInfo.rssi));
                int statusColor;
                int strokeColor;
                int statusRes;
                // Maps bondState through PageMode.ordinal. Any result other than 1, 2 or 3 gets
                // the default status text and colours.
                switch (PageMode.ordinal(bleDeviceInfo.bondState)) {
                    case 1:
                        statusColor = parent.getContext().getColor(R.color.device_status_connecting_text);
                        strokeColor = parent.getContext().getColor(R.color.device_status_connecting_stroke);
                        statusRes = R.string.device_status_connecting;
                        break;
                    case 2:
                        statusColor = parent.getContext().getColor(R.color.device_status_connected_text);
                        // In the connected state the stroke uses the same colour as the text.
                        strokeColor = parent.getContext().getColor(R.color.device_status_connected_text);
                        statusRes = R.string.device_status_connected;
                        break;
                    case 3:
                        statusColor = parent.getContext().getColor(R.color.device_status_failed_text);
                        strokeColor = parent.getContext().getColor(R.color.device_status_failed_stroke);
                        statusRes = R.string.device_status_failed;
                        break;
                    default:
                        statusColor = parent.getContext().getColor(R.color.text_secondary);
                        strokeColor = parent.getContext().getColor(R.color.device_status_idle_stroke);
                        statusRes = R.string.device_status_not_connected;
                        break;
                }
                TextView textView = quotaCardHolder.expiryView;
                textView.setText(statusRes);
                textView.setTextColor(statusColor);
                quotaCardHolder.card.setStrokeColor(strokeColor);
                return view2;
            case 2:
                CardHolder cardHolder;
                if (view2 == null) {
                    view2 = ((LayoutInflater) this.source).inflate(R.layout.item_permission_card, parent, false);
                    CardHolder cardHolder2 = new CardHolder(view2);
                    view2.setTag(cardHolder2);
                    cardHolder = cardHolder2;
                } else {
                    cardHolder = (CardHolder) view2.getTag();
                }
                CardEntry cardEntry = (CardEntry) this.items.get(i);
                cardHolder.titleText.setText(cardEntry.title);
                cardHolder.subtitleText.setText(cardEntry.subtitle);
                TextView textView2 = cardHolder.tagText;
                textView2.setText(cardEntry.tag);
                textView2.setTextColor(cardEntry.color);
                // As an ARGB colour int, -1 is opaque white; the tag background is built from the
                // card's colour, and the container background from its backgroundColor.
                textView2.setBackground(cardHolder.createBackground(1.25f, 23.0f, -1, cardEntry.color));
                GradientDrawable createBackground = cardHolder.createBackground(0.0f, 20.0f, cardEntry.backgroundColor, 0);
                cardHolder.container.setBackground(createBackground);
                AppCompatImageView appCompatImageView = cardHolder.icon;
                appCompatImageView.setImageResource(cardEntry.iconRes);
                appCompatImageView.setImageTintList(ColorStateList.valueOf(cardEntry.color));
                MaterialCardView materialCardView = cardHolder.card;
                materialCardView.setCardBackgroundColor(-1);
                View view3 = cardHolder.rootView;
                materialCardView.setStrokeColor(ColorUtils.getColor(view3.getContext(), R.color.device_card_stroke));
                // The stroke is 1dp, rounded to whole pixels for the screen density.
                materialCardView.setStrokeWidth(Math.round(1.0f * view3.getResources().getDisplayMetrics().density));
                return view2;
            default:
                ActionHolder actionHolder;
                // This row is built in code rather than inflated: a horizontal LinearLayout
                // (orientation 0) with vertical centring (gravity 16), 22dp side padding and a
                // fixed height of 82dp.
                if (view2 == null) {
                    Context context = parent.getContext();
                    LinearLayout linearLayout3 = new LinearLayout(context);
                    view2 = linearLayout3;
                    linearLayout3.setGravity(16);
                    linearLayout3.setOrientation(0);
                    linearLayout3.setBackgroundResource(R.drawable.bg_device_action_row);
                    linearLayout3.setPadding(dpToPx(parent, 22.0f), 0, dpToPx(parent, 22.0f), 0);
                    linearLayout3.setMinimumHeight(dpToPx(parent, 82.0f));
                    linearLayout3.setLayoutParams(new ViewGroup.LayoutParams(-1, dpToPx(parent, 82.0f)));
                    TextView titleView = new TextView(context);
                    titleView.setSingleLine(false);
                    titleView.setMaxLines(2);
                    titleView.setEllipsize(TextUtils.TruncateAt.END);
                    titleView.setIncludeFontPadding(false);
                    titleView.setLineSpacing(0.0f, 1.08f);
                    titleView.setTextColor(Color.rgb(31, 41, 55));
                    titleView.setTextSize(18.0f);
                    titleView.setTypeface(Typeface.DEFAULT_BOLD);
                    // A width of 0 with weight 1 lets the title take whatever width the 86dp
                    // button leaves, less a 14dp gap.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
                    layoutParams.setMarginEnd(dpToPx(parent, 14.0f));
                    linearLayout3.addView(titleView, layoutParams);
                    TextView buttonView = new TextView(context);
                    buttonView.setGravity(17);
                    buttonView.setSingleLine(false);
                    buttonView.setMaxLines(2);
                    buttonView.setIncludeFontPadding(false);
                    buttonView.setLineSpacing(0.0f, 1.0f);
                    buttonView.setPadding(dpToPx(parent, 8.0f), 0, dpToPx(parent, 8.0f), 0);
                    buttonView.setText(R.string.device_action_connect);
                    buttonView.setTextColor(-1);
                    buttonView.setTextSize(16.0f);
                    // From API 27 the TextView autosizes between 10 and 16 sp in steps of 1 (unit
                    // 2 is sp); below that, autosizing applies only if the view implements
                    // AutoSizeConfigurable.
                    if (Build.VERSION.SDK_INT >= 27) {
                        buttonView.setAutoSizeTextTypeUniformWithConfiguration(10, 16, 1, 2);
                    } else if (buttonView instanceof AutoSizeConfigurable) {
                        AutoSizeConfigurable config = (AutoSizeConfigurable) buttonView;
                        config.setAutoSizeTextTypeUniformWithConfiguration(10, 16, 1, 2);
                    }
                    buttonView.setTypeface(Typeface.DEFAULT_BOLD);
                    buttonView.setBackgroundResource(R.drawable.bg_device_action_button);
                    // A non-focusable button keeps focus from moving off the list row.
                    buttonView.setFocusable(false);
                    linearLayout3.addView(buttonView, new LinearLayout.LayoutParams(dpToPx(parent, 86.0f), dpToPx(parent, 46.0f)));
                    actionHolder = new ActionHolder(linearLayout3);
                    view2.setTag(actionHolder);
                } else {
                    actionHolder = (ActionHolder) view2.getTag();
                }
                ActionEntry actionEntry = (ActionEntry) this.items.get(i);
                actionHolder.titleText.setText(actionEntry.title);
                int i3 = actionEntry.state;
                int labelRes;
                // The label is chosen from PageMode.ordinal of the state: 1 shows connecting, 2
                // shows connected, and anything else shows the connect action.
                switch (PageMode.ordinal(i3)) {
                    case 1:
                        labelRes = R.string.device_status_connecting;
                        break;
                    case 2:
                        labelRes = R.string.device_status_connected;
                        break;
                    default:
                        labelRes = R.string.device_action_connect;
                        break;
                }
                TextView textView3 = actionHolder.actionButton;
                textView3.setText(labelRes);
                // only states 1 and 4 accept a tap
                boolean z = i3 == 1 || i3 == 4;
                View.OnClickListener onClickListener = null;
                if (z) {
                    // The listener carries the adapter, the code 12 and the tapped entry.
                    onClickListener = new DispatchClickListener(this, 12, actionEntry);
                }
                // The row and the button get the same enabled state and listener; a null listener
                // clears one left behind on a recycled row.
                view2.setEnabled(z);
                view2.setClickable(z);
                view2.setOnClickListener(onClickListener);
                textView3.setEnabled(z);
                textView3.setClickable(z);
                textView3.setOnClickListener(onClickListener);
                return view2;
        }
    }

    @Override // android.widget.Adapter
    public boolean isEnabled(int i) {
        switch (this.viewType) {
            case 2:
                // In permission lists, rows whose permission is already granted are disabled.
                return !((CardEntry) this.items.get(i)).granted;
            default:
                return super.isEnabled(i);
        }
    }

    /**
     * Sets viewType 0 and gets the inflater from the context.
     */
    public MultiTypeAdapter(Context context) {
        this.viewType = 0;
        this.source = LayoutInflater.from(context);
    }

    /**
     * Sets viewType 3, the one type with stable ids, and keeps the handler as source.
     */
    public MultiTypeAdapter(AddDeviceResultHandler handler) {
        this.viewType = 3;
        this.source = handler;
    }
}
