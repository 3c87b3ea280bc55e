/*
 * Moves the shared overlay's card between activities. Detaching cancels the pending refresh,
 * removes the card from its parent and drops every weak view reference, but only for the activity
 * currently recorded. Attaching starts file logging and builds a fresh card when none exists or
 * its context is another activity. It then re-parents the card into the activity's content frame
 * with a clamped width, records the activity and root, and posts positioning work. Finally it
 * syncs visibility and refreshes the text. Both paths change views, so the task has to run on the
 * main thread.
 */
package app.logview;

import androidx.core.content.ContextCompat;

import com.dalvetro.VoxiGo.R;
import app.home.listeners.CaptureContext;
import app.ui.listeners.ClickHandler;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;

import com.google.android.material.card.MaterialCardView;

import java.lang.ref.WeakReference;

/**
 * Detaches the log overlay from an activity (index 0) or attaches it, building the card when needed.
 */
public final class LogOverlayAttachTask implements Runnable {
    /**
     * The overlay whose card and references are changed.
     */
    public final LogOverlay refreshTask;
    /**
     * The activity to attach to or detach from.
     */
    public final AppCompatActivity triggerFunction;
    /**
     * 0 detaches. Any other value attaches.
     */
    public final int callbackIndex;
    public LogOverlayAttachTask(final LogOverlay refreshTask, final AppCompatActivity triggerFunction, final int runnableOption) {
        this.refreshTask = refreshTask;
        this.triggerFunction = triggerFunction;
        this.callbackIndex = runnableOption;
    }

    @Override
    public final void run() {
        switch (callbackIndex) {
            case 0: {
                WeakReference activityRef = this.refreshTask.activityRef;
                // Detach is ignored unless this activity is the one currently recorded. A late
                // detach from an old activity therefore cannot remove a card that a newer activity
                // now shows.
                if (((activityRef != null) ? (Activity) activityRef.get() : null) == this.triggerFunction) {
                    // Cancels a pending delayed refresh and resets the flag. Otherwise
                    // scheduleRefresh(false) would keep seeing a pending refresh and never post
                    // another after reattaching.
                    this.refreshTask.mainHandler.removeCallbacks(this.refreshTask.refreshTask);
                    this.refreshTask.scheduled = false;
                    MaterialCardView cardView = this.refreshTask.getCardView();
                    if (cardView != null && cardView.getParent() instanceof ViewGroup) {
                        ((ViewGroup) cardView.getParent()).removeView(cardView);
                    }

                    // With every reference dropped, getCardView returns null, so moveCard,
                    // updateText and drag touches do nothing until the next attach.
                    this.refreshTask.activityRef = null;
                    this.refreshTask.rootRef = null;
                    this.refreshTask.cardRef = null;
                    this.refreshTask.scrollRef = null;
                    this.refreshTask.textRef = null;
                }

                return;
            }

            default: {
                final LogOverlay overlay = this.refreshTask;
                // If the activity has no content frame yet, nothing is attached and file logging
                // is not started.
                ViewGroup root = (ViewGroup) this.triggerFunction.findViewById(android.R.id.content);
                if (root != null) {
                    // Calling this on every attach does no harm, since startFileLogging returns
                    // early once a file is active.
                    overlay.startFileLogging(this.triggerFunction.getApplicationContext());
                    MaterialCardView card = overlay.getCardView();
                    // The card is rebuilt whenever it is missing or belongs to another activity.
                    if (card == null || card.getContext() != this.triggerFunction) {
                        // The stale card is detached from the old activity's views before its
                        // references are cleared.
                        if (card != null && card.getParent() instanceof ViewGroup) {
                            ((ViewGroup) card.getParent()).removeView(card);
                        }

                        overlay.cardRef = null;
                        overlay.scrollRef = null;
                        overlay.textRef = null;

                        // The card is built hidden. Visibility is applied from overlay.visible
                        // after the card is attached.
                        final MaterialCardView newCard = new MaterialCardView(this.triggerFunction, null);
                        newCard.setCardBackgroundColor(ContextCompat.getColor(this.triggerFunction, R.color.primary_black));
                        newCard.setRadius((float) LogOverlay.dp(this.triggerFunction, 18));
                        newCard.setCardElevation((float) LogOverlay.dp(this.triggerFunction, 8));
                        newCard.setStrokeColor(ContextCompat.getColor(this.triggerFunction, R.color.aux_text_color));
                        newCard.setStrokeWidth(LogOverlay.dp(this.triggerFunction, 1));
                        newCard.setVisibility(View.GONE);
                        newCard.setClickable(true);
                        newCard.setFocusable(true);

                        // Vertical container with 14dp side and 12dp top/bottom padding that holds
                        // the header row and the scrolling text.
                        LinearLayout target = new LinearLayout(this.triggerFunction);
                        target.setOrientation(LinearLayout.VERTICAL);
                        int contentHorizontal = LogOverlay.dp(this.triggerFunction, 14);
                        int contentVertical = LogOverlay.dp(this.triggerFunction, 12);
                        target.setPadding(contentHorizontal, contentVertical, contentHorizontal, contentVertical);

                        LinearLayout headerRow = new LinearLayout(this.triggerFunction);
                        headerRow.setOrientation(LinearLayout.VERTICAL);
                        headerRow.setClickable(true);
                        headerRow.setFocusable(true);

                        LinearLayout headerContent = new LinearLayout(this.triggerFunction);
                        headerContent.setOrientation(LinearLayout.HORIZONTAL);
                        headerContent.setGravity(Gravity.CENTER_VERTICAL);

                        LinearLayout headerText = new LinearLayout(this.triggerFunction);
                        headerText.setOrientation(LinearLayout.VERTICAL);
                        // headerText is both the drag handle and a click target. The drag listener
                        // calls performClick on it when a touch does not move.
                        headerText.setClickable(true);
                        headerText.setFocusable(true);

                        TextView overlayTitleText = new TextView(this.triggerFunction);
                        overlayTitleText.setText(R.string.logcat);
                        overlayTitleText.setTextColor(ContextCompat.getColor(this.triggerFunction, R.color.text_color));
                        overlayTitleText.setTextSize(13.0F);
                        overlayTitleText.setTypeface(Typeface.DEFAULT_BOLD);

                        TextView overlaySubtitleText = new TextView(this.triggerFunction);
                        overlaySubtitleText.setText(R.string.drag_to_move_double_tap_logcat_to_bring_it_back);
                        overlaySubtitleText.setTextColor(ContextCompat.getColor(this.triggerFunction, R.color.secondary_text_color));
                        overlaySubtitleText.setTextSize(11.0F);
                        // The subtitle gets 4dp above and 8dp below, which separates it from the
                        // log text.
                        final int verticalPadding = LogOverlay.dp(this.triggerFunction, 4);
                        final int bottomPadding = LogOverlay.dp(this.triggerFunction, 8);
                        overlaySubtitleText.setPadding(0, verticalPadding, 0, bottomPadding);

                        headerText.addView(overlayTitleText);
                        headerText.addView(overlaySubtitleText);

                        final TextView dismiss = new TextView(this.triggerFunction);
                        dismiss.setText(R.string.dismiss);
                        dismiss.setTextColor(ContextCompat.getColor(this.triggerFunction, R.color.text_color));
                        dismiss.setTextSize(11.0F);
                        dismiss.setTypeface(Typeface.DEFAULT_BOLD);
                        final int pillHorizontalPadding = LogOverlay.dp(this.triggerFunction, 10);
                        final int pillVerticalPadding = LogOverlay.dp(this.triggerFunction, 6);
                        dismiss.setPadding(pillHorizontalPadding, pillVerticalPadding, pillHorizontalPadding, pillVerticalPadding);
                        final GradientDrawable pillBg = new GradientDrawable();
                        pillBg.setColor(ContextCompat.getColor(this.triggerFunction, R.color.aux_text_color));
                        // A 999dp radius exceeds half the pill's height, so the background draws
                        // fully rounded ends.
                        pillBg.setCornerRadius((float) LogOverlay.dp(this.triggerFunction, 999));
                        dismiss.setBackground(pillBg);
                        dismiss.setClickable(true);
                        dismiss.setFocusable(true);
                        // The dismiss click is handled by a ClickHandler given the overlay.
                        dismiss.setOnClickListener(new ClickHandler(1, overlay));

                        // Zero width with weight 1 lets the title column take all the space left
                        // beside the dismiss pill.
                        headerContent.addView(headerText, new LinearLayout.LayoutParams(0, -2, 1.0F));
                        final LinearLayout.LayoutParams dismissParams = new LinearLayout.LayoutParams(-2, -2);
                        dismissParams.leftMargin = LogOverlay.dp(this.triggerFunction, 8);
                        headerContent.addView(dismiss, dismissParams);
                        headerRow.addView(headerContent);

                        ScrollView contentScroll = new ScrollView(this.triggerFunction);
                        // fillViewport stretches the text to at least the height of the scroll
                        // area.
                        contentScroll.setFillViewport(true);
                        contentScroll.setVerticalScrollBarEnabled(true);

                        final TextView overlayText = new TextView(this.triggerFunction);
                        overlayText.setTextColor(ContextCompat.getColor(this.triggerFunction, R.color.tertiary_text_color));
                        overlayText.setTextSize(11.0F);
                        overlayText.setTypeface(Typeface.MONOSPACE);
                        overlayText.setMovementMethod(new ScrollingMovementMethod());
                        // Placeholder until updateText replaces it with the buffer at the end of
                        // attach.
                        overlayText.setText(R.string.no_logs_yet);

                        // Match width and wrap height, so long text grows downward and scrolls.
                        contentScroll.addView(overlayText, new ViewGroup.LayoutParams(-1, -2));

                        target.addView(headerRow);
                        // The scroll area is added after the header and fills the card's remaining
                        // height.
                        target.addView(contentScroll, new LinearLayout.LayoutParams(-1, -1));
                        newCard.addView(target, new ViewGroup.LayoutParams(-1, -1));

                        // Only weak references are kept. Once added to root, the card stays alive
                        // through its parent view.
                        overlay.cardRef = new WeakReference(newCard);
                        overlay.scrollRef = new WeakReference(contentScroll);
                        overlay.textRef = new WeakReference(overlayText);

                        // Dragging is bound to the title column only, so touches on the dismiss
                        // pill are not taken as drags.
                        headerText.setOnTouchListener(new LogOverlayDragListener(overlay));
                    }

                    // Re-read through the weak reference, which covers both a freshly built card
                    // and one reused from this activity.
                    card = overlay.getCardView();
                    if (card != null) {
                        // Removing the card from its current parent first avoids Android's error
                        // for adding a view that already has a parent. It also places the card
                        // last among root's children.
                        ViewParent parent = card.getParent();
                        if (parent instanceof ViewGroup) {
                            ((ViewGroup) parent).removeView(card);
                        }

                        int margin = LogOverlay.dp(this.triggerFunction, 16);
                        int preferredWidth = LogOverlay.dp(this.triggerFunction, 340);
                        int screenWidthPx = this.triggerFunction.getResources().getDisplayMetrics().widthPixels;
                        int maxWidth = screenWidthPx - margin * 2;
                        // Width is 340dp, shrunk to the screen width minus 16dp on each side, but
                        // not below 240dp. At density 2 on a 1080px screen: min(680, 1016) = 680
                        // and max(480, 680) = 680. On a 600px screen: min(680, 536) = 536 and
                        // max(480, 536) = 536.
                        int width = Math.max(LogOverlay.dp(this.triggerFunction, 240), Math.min(preferredWidth, maxWidth));
                        // Fixed height of 220dp. Top-start gravity puts the card's layout origin
                        // at the root's top-left corner, which moveCard's bounds assume.
                        FrameLayout.LayoutParams logcatWindowCard = new FrameLayout.LayoutParams(width, LogOverlay.dp(this.triggerFunction, 220));
                        logcatWindowCard.gravity = GravityCompat.START | Gravity.TOP;
                        root.addView(card, logcatWindowCard);

                        // Recording this activity lets a later detach from it be accepted.
                        overlay.activityRef = new WeakReference(this.triggerFunction);
                        overlay.rootRef = new WeakReference(root);

                        // A CaptureContext built with the overlay, root and activity is posted to
                        // the root, so it runs after this attach returns.
                        root.post(new CaptureContext(overlay, root, this.triggerFunction, 3));

                        MaterialCardView cardViewRef = overlay.getCardView();
                        if (cardViewRef != null) {
                            // Hidden unless overlay.visible. The 0 here is View.VISIBLE.
                            cardViewRef.setVisibility((!overlay.visible) ? View.GONE : 0);
                        }

                        // Fills the text at once instead of waiting for the next log line.
                        overlay.updateText();
                    }
                }
            }
        }
    }
}
