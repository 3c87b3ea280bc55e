/*
 * A collapsible tab that sits against the left or right edge of its parent, showing an icon and a
 * short title when folded and a message when unfolded, and that the user can drag up and down. One
 * expansion fraction from 0 to 1 drives size, child placement, corner radii and the crossfade
 * between title and message. Title text is normalized, then wrapTitle picks a stacked or a rotated
 * title and measureHeights derives both heights from the measured text, so the constructor and
 * setTitle call wrapTitle, then measureHeights, then applyExpansion. Vertical position is clamped
 * between margins inside the parent's padding and reported as a 0 to 1 fraction through
 * positionListener.
 */
package app.logview;

import app.anim.EndActionListener;
import app.anim.SlideUpdateListener;

import android.animation.ValueAnimator;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.icu.text.BreakIterator;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.widget.TextViewCompat;

import util.ColorUtils;
import com.dalvetro.VoxiGo.R;
import text.StringUtils;
import app.util.BaseTextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * A FrameLayout whose onLayout places its three children itself instead of calling the FrameLayout
 * layout, so child gravity or margins have no effect.
 */
public final class EdgeSlidePanel extends FrameLayout {
    /**
     * Sizes are in dp and go through dpToPx; at a density of 2.0 the collapsed width of 25 dp
     * becomes 50 px and the expanded width of 112 dp becomes 224 px.
     */
    private static final float COLLAPSED_PADDING_DP = 14f;
    private static final float COLLAPSED_WIDTH_DP = 25f;
    private static final float EDGE_MARGIN_DP = 8f;
    private static final float EXPANDED_PADDING_DP = 20f;
    private static final float EXPANDED_RADIUS_DP = 16f;
    private static final float EXPANDED_WIDTH_DP = 112f;
    private static final float ICON_SIZE_DP = 20f;
    private static final float MESSAGE_GAP_DP = 6f;
    private static final float MESSAGE_SIDE_PADDING_DP = 6f;
    private static final float TITLE_SIDE_PADDING_DP = 5f;

    /**
     * Its corner radii are rewritten by updateCornerRadii each time the expansion or the edge
     * changes.
     */
    public final GradientDrawable background;
    public final BaseTextView messageView;
    public final AppCompatImageView iconView;
    public final BaseTextView titleView;

    /**
     * The edge decides which corners stay square and which way the vertical title is rotated.
     */
    public Edge edge = Edge.LEFT;
    public ActionListener delegate;
    public FractionListener positionListener;
    public Drawable icon;
    /**
     * title holds the normalized title, wrappedTitle the copy the message view shows, and
     * displayText the possibly shortened text the title view shows; all three start as the default
     * title.
     */
    public String title = "Voxia";
    public String wrappedTitle = "Voxia";
    public String displayText = "Voxia";

    /**
     * Both heights are in pixels and are set by measureHeights; expansion is kept in 0 to 1 by
     * applyExpansion.
     */
    public float expandedHeight;
    public float collapsedHeight;
    public float expansion;

    public ValueAnimator animator;
    /**
     * Set by expand and close and cleared in reset; while true, new expand or close calls run
     * their callback at once and move events do not drag.
     */
    public boolean animating;
    public boolean verticalSlideEnabled = true;
    /**
     * Set by wrapTitle; when true the title is one rotated line, which changes how measureHeights
     * and onLayout size and place it.
     */
    public boolean verticalText;

    /**
     * Drag state captured on touch down; raw screen coordinates are used because they do not shift
     * while setY moves the panel under the finger.
     */
    public boolean dragging;
    public float touchDownRawX;
    public float touchDownRawY;
    public float startTranslationY;
    public final int touchSlop;

    /**
     * The title view must exist before wrapTitle, because wrapTitle measures candidate text with
     * its paint; a null or blank title falls back to the default title.
     */
    public EdgeSlidePanel(AppCompatActivity activity, String panelTitle, Drawable panelIcon) {
        super(activity);
        icon = panelIcon;
        title = normalizeWhitespace(panelTitle);
        if (title.isEmpty()) {
        	title = "Voxia";
        }
        
        touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();

        background = new GradientDrawable();
        background.setColor(ColorUtils.getColor(activity, R.color.colorPrimary));
        setBackground(background);
        // Clipping is off so children can draw beyond the panel's padding and bounds, as the
        // rotated title does when its unrotated width exceeds the panel.
        setClipToPadding(false);
        setClipChildren(false);
        setClickable(true);
        setFocusable(true);

        iconView = new AppCompatImageView(activity, null);
        iconView.setImageDrawable(icon);
        iconView.setColorFilter(ColorUtils.getColor(activity, R.color.colorPrimaryText));

        titleView = new BaseTextView(activity, null);
        titleView.setTextColor(ColorUtils.getColor(activity, R.color.colorPrimaryText));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
        titleView.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        applyLineHeight(titleView);

        messageView = new BaseTextView(activity, null);
        messageView.setTextColor(ColorUtils.getColor(activity, R.color.colorPrimaryText));
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        messageView.setTypeface(messageView.getTypeface(), Typeface.BOLD);
        messageView.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        applyLineHeight(messageView);
        messageView.setSingleLine(false);
        // The panel starts collapsed, so the message is invisible until applyExpansion sets its
        // alpha to the expansion.
        messageView.setAlpha(0f);

        // Add order only sets drawing order; positions come from onLayout.
        addView(iconView);
        addView(titleView);
        addView(messageView);

        // Collapsed means expansion 0, so the constructor lays out the folded tab with the heights
        // just measured.
        wrapTitle();
        measureHeights();
        applyExpansion(0f);
    }

    /**
     * Disables font padding and sets the line height to the font's descent minus ascent, at least
     * 1 px, so stacked lines sit at the font's own extent; for an ascent of -11.1 and a descent of
     * 2.9 the line height is 14 px.
     */
    public static void applyLineHeight(BaseTextView view) {
        view.setIncludeFontPadding(false);
        int lineHeight = Math.max(1, Math.round(Math.round((view.getPaint().getFontMetrics().descent - view.getPaint().getFontMetrics().ascent) * 1.0f)));
        TextViewCompat.setLineHeight(view, lineHeight);
    }

    /**
     * Splits text into user-perceived characters with the ICU character break iterator for the
     * default locale, so a base letter with combining marks stays one element; empty text gives an
     * empty list, and text must not be null.
     */
    public static ArrayList splitGraphemes(String text) {
        ArrayList result = new ArrayList();
        if (text.isEmpty()) return result;
        BreakIterator iterator = BreakIterator.getCharacterInstance(Locale.getDefault());
        iterator.setText(text);
        int start = iterator.first();
        int end = iterator.next();
        // -1 is BreakIterator.DONE, reached after the last boundary.
        while (end != -1) {
            result.add(text.substring(start, end));
            start = end;
            end = iterator.next();
        }
        return result;
    }

    /**
     * Trims the text and turns every run of whitespace code points into a single space; null or
     * blank input gives an empty string, and "  Log\t\n view " gives "Log view".
     */
    public static String normalizeWhitespace(String text) {
        if (text == null) return "";
        String trimmed = text.trim();
        if (trimmed.isEmpty()) return "";
        StringBuilder builder = new StringBuilder();
        boolean previousWasSpace = false;
        int i = 0;
        while (i < trimmed.length()) {
            // Stepping by code point keeps surrogate pairs together when testing for whitespace.
            int codePoint = trimmed.codePointAt(i);
            if (Character.isWhitespace(codePoint)) {
                if (!previousWasSpace) {
                    builder.append(' ');
                }
                previousWasSpace = true;
            } else {
                builder.appendCodePoint(codePoint);
                previousWasSpace = false;
            }
            i += Character.charCount(codePoint);
        }
        return builder.toString();
    }

    /**
     * Returns the first count graphemes of text, or all of them when there are fewer;
     * takeGraphemes(3, "abcdef") gives "abc", and an empty text or a count of zero or less gives
     * "".
     */
    public static String takeGraphemes(int count, String text) {
        if (text.isEmpty() || count <= 0) return "";
        StringBuilder builder = new StringBuilder();
        int index = 0;
        Iterator iterator = splitGraphemes(text).iterator();
        while (iterator.hasNext()) {
            String grapheme = (String) iterator.next();
            if (index >= count) break;
            builder.append(grapheme);
            index++;
        }
        return builder.toString();
    }

    /**
     * Builds a mutable list holding the values in argument order; wrapTitle uses it for word
     * combinations.
     */
    public static ArrayList listOf(String... values) {
        ArrayList result = new ArrayList();
        for (String value : values) {
            result.add(value);
        }
        return result;
    }

    /**
     * Opens the panel over 280 ms and then hands the callback to the end listener; when animating
     * or detached the callback runs at once, so it must not be null on that path.
     */
    public final void expand(Runnable callback) {
        if (animating || getParent() == null) {
            callback.run();
            return;
        }
        if (animator != null) {
            animator.cancel();
        }
        // Within 0.001 of fully open counts as open; no animation starts, and only the position is
        // re-clamped because maxY depends on the expanded height.
        if (Math.abs(expansion - 1f) < 0.001f) {
            snapToBounds();
            if (callback != null) {
                callback.run();
            }
        } else {
            animating = true;
            // The animation starts from the current expansion, so a partly open panel covers only
            // the remaining distance in the same 280 ms.
            animator = ValueAnimator.ofFloat(expansion, 1f);
            animator.setDuration(280L);
            animator.addUpdateListener(new SlideUpdateListener(1, this));
            animator.addListener(new EndActionListener(this, 1f, callback));
            animator.start();
        }
    }

    /**
     * The reverse of expand: folds the panel back over 280 ms, then runs the callback; at once when
     * it is animating, detached or already folded.
     */
    public final void close(Runnable callback) {
        // Less than 0.001 counts as fully folded, so no animation starts.
        if (animating || getParent() == null || expansion < 0.001f) {
            callback.run();
            return;
        }
        if (animator != null) {
            animator.cancel();
        }
        animating = true;
        animator = ValueAnimator.ofFloat(expansion, 0f);
        animator.setDuration(280L);
        animator.addUpdateListener(new SlideUpdateListener(1, this));
        animator.addListener(new EndActionListener(this, 0f, callback));
        animator.start();
    }

    /**
     * Clamps value to 0 to 1, so 1.3 becomes 1, then resizes, crossfades and reshapes the panel;
     * at 0.25 the title alpha is 0.75 and the message alpha 0.25.
     */
    public final void applyExpansion(float value) {
        expansion = Math.max(0f, Math.min(1f, value));
        float width = computeWidth();
        float height = StringUtils.mapValue(expandedHeight, collapsedHeight, expansion, collapsedHeight);
        ViewGroup.LayoutParams params = getLayoutParams();
        // Without layout params only a layout pass is requested; onMeasure still forces the size
        // from expansion, so both paths end at the same size.
        if (params != null) {
            params.width = Math.round(width);
            params.height = Math.round(height);
            setLayoutParams(params);
        } else {
            requestLayout();
        }
        titleView.setAlpha(1f - expansion);
        messageView.setAlpha(expansion);
        updateCornerRadii();
        requestLayout();
    }

    /**
     * Moves the panel back inside minY and maxY at once, without animation; shifts under half a
     * pixel are skipped.
     */
    public final void snapToBounds() {
        if (!(getParent() instanceof ViewGroup)) return;
        float clamped = clampY(getY());
        if (Math.abs(clamped - getY()) < 0.5f) return;
        setY(clamped);
    }

    /**
     * When the parent is too short for the panel plus both margins, max falls below min and is
     * raised to it, so the panel is pinned at the top margin.
     */
    public final float clampY(float y) {
        float min = minY();
        float max = maxY();
        if (max < min) {
            max = min;
        }
        return Math.max(min, Math.min(y, max));
    }

    /**
     * The width depends only on expansion and the collapsed and expanded widths; the measured
     * heights play no part.
     */
    public final float computeWidth() {
        int collapsed = dpToPx(COLLAPSED_WIDTH_DP);
        int expanded = dpToPx(EXPANDED_WIDTH_DP);
        return StringUtils.mapValue(expanded, collapsed, expansion, collapsed);
    }

    public ActionListener getDelegate() {
        return delegate;
    }

    public Edge getEdge() {
        return edge;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getTitleText() {
        return title;
    }

    /**
     * Maps the clamped Y into 0 to 1 between minY and maxY; with min 16, max 416 and Y 216 it
     * returns 0.5, and detached or with no range it returns 0.
     */
    public float getVerticalPositionFraction() {
        if (!(getParent() instanceof ViewGroup)) return 0f;
        float min = minY();
        float max = maxY();
        if (max <= min) return 0f;
        float y = clampY(getY());
        return Math.max(0f, Math.min(1f, (y - min) / (max - min)));
    }

    /**
     * Rounds to whole pixels; at density 2.75, 25 dp becomes 68.75 and then 69 px.
     */
    public final int dpToPx(float dp) {
        return Math.round(getResources().getDisplayMetrics().density * dp);
    }

    /**
     * Measures the child at exactly maxWidth, with negative values raised to 0, and with unbounded
     * height, then centers it on the panel's measured width without going left of left or right of
     * right. For a 224 px panel and a 12 px inset, maxWidth is 200, so the child spans 12 to 212.
     */
    public final void layoutCentered(BaseTextView child, int top, int left, int right, int maxWidth) {
        int widthSpec = MeasureSpec.makeMeasureSpec(Math.max(maxWidth, 0), MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        child.measure(widthSpec, heightSpec);
        int centeredLeft = Math.max(left, (getMeasuredWidth() - child.getMeasuredWidth()) / 2);
        child.layout(centeredLeft, top, Math.min(right, child.getMeasuredWidth() + centeredLeft), top + child.getMeasuredHeight());
    }

    /**
     * The lowest allowed Y is the parent's content bottom minus the panel height for the current
     * expansion minus the margin. The height comes from the expansion rather than the laid-out
     * height, so during an animation the bound follows the size being animated to. With a 1000 px
     * parent, a 16 px margin and heights of 300 and 500 px, it is 684 when folded and 484 when
     * open.
     */
    public final float maxY() {
        if (!(getParent() instanceof ViewGroup)) return 0f;
        ViewGroup parent = (ViewGroup) getParent();
        float bottom = parent.getHeight() - parent.getPaddingBottom();
        float height = collapsedHeight + (expandedHeight - collapsedHeight) * expansion;
        return bottom - height - dpToPx(EDGE_MARGIN_DP);
    }

    /**
     * The highest allowed Y is the parent's top padding plus the edge margin; detached it is 0.
     */
    public final float minY() {
        if (!(getParent() instanceof ViewGroup)) return 0f;
        ViewGroup parent = (ViewGroup) getParent();
        return parent.getPaddingTop() + dpToPx(EDGE_MARGIN_DP);
    }

    /**
     * Stops any animation, clears the animating flag so expand and close work again, folds the
     * panel at once and re-clamps its position for the new height.
     */
    public final void reset() {
        if (animator != null) {
            animator.cancel();
        }
        animating = false;
        applyExpansion(0f);
        snapToBounds();
    }

    /**
     * Runs when a drag ends. Detached or already in bounds, it reports the fraction straight away.
     * Otherwise it animates to the clamped Y over 200 ms and ends with a FractionCallbackTask.
     * Moves during a drag are already clamped, so the animated branch runs only when the bounds
     * shifted after the last move.
     */
    public final void settle() {
        if (!(getParent() instanceof ViewGroup)) {
            if (positionListener != null) {
                positionListener.onFractionChanged(getVerticalPositionFraction());
            }
            return;
        }
        float current = getY();
        float clamped = clampY(current);
        if (Math.abs(clamped - current) < 0.5f) {
            if (positionListener != null) {
                positionListener.onFractionChanged(getVerticalPositionFraction());
            }
            return;
        }
        animate().y(clamped).setDuration(200L).withEndAction(new FractionCallbackTask(this, 1)).start();
    }

    /**
     * The fraction task is posted rather than run here, because at attach time the parent may not
     * be laid out yet, and minY and maxY read its size.
     */
    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        post(new FractionCallbackTask(this, 0));
    }

    /**
     * Lays out the icon centered at a top padding that follows the expansion; at density 2 and
     * expansion 0.5 that padding is 28 + (40 − 28) × 0.5 = 34 px. The title and the message both
     * start one gap below the icon and overlap, and only their alphas tell them apart.
     */
    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int iconSize = dpToPx(ICON_SIZE_DP);
        float collapsedPadding = dpToPx(COLLAPSED_PADDING_DP);
        // Top padding grows from the collapsed to the expanded value
        int iconTop = Math.round((dpToPx(EXPANDED_PADDING_DP) - collapsedPadding) * expansion + collapsedPadding);
        int iconLeft = (width - iconSize) / 2;
        int iconBottom = iconSize + iconTop;
        iconView.layout(iconLeft, iconTop, iconLeft + iconSize, iconBottom);
        int titleTop = iconBottom + dpToPx(MESSAGE_GAP_DP);
        int titleInset = dpToPx(TITLE_SIDE_PADDING_DP);
        int messageInset = dpToPx(MESSAGE_SIDE_PADDING_DP);
        if (verticalText) {
        	titleView.measure(
        		MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
        		MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        	
        	int titleW = titleView.getMeasuredWidth();
        	int titleH = titleView.getMeasuredHeight();
        	
        	// The rotated title needs room for its full width below the icon
        	int layoutTop = titleTop + Math.max(
        		Math.round((titleW - titleH) * 0.5f),
        		0);
        	
        	// layoutLeft goes negative when the unrotated text is wider than the panel; after the
        	// 90 degree turn about the center pivot, the visible width is titleH, centered on the
        	// panel. With titleW 160 and titleH 30, the downward shift is 65, so the rotated text
        	// spans titleTop to titleTop + 160.
        	int layoutLeft = Math.round((getMeasuredWidth() - titleW) * 0.5f);
        	
        	titleView.layout(
        		layoutLeft,
        		layoutTop,
        		layoutLeft + titleW,
        		layoutTop + titleH);
        	
        	// A center pivot keeps the rotation set in updateDisplayText from moving the text's
        	// center.
        	titleView.setPivotX(titleW * 0.5f);
        	titleView.setPivotY(titleH * 0.5f);
        } else {
        	layoutCentered(
        		titleView,
        		titleTop,
        		titleInset,
        		width - titleInset,
        		width - titleInset * 2);
        }
        
        // The message is always laid out at the width it would have when expanded minus insets, so
        // its line breaks do not change while the panel animates.
        layoutCentered(
        	messageView,
        	titleTop,
        	messageInset,
        	width - messageInset,
        	width - messageInset * 2);
    }

    /**
     * Ignores the parent's measure specs and forces an exact size from the expansion and the
     * measured heights; FrameLayout then measures the children at that size.
     */
    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpec = MeasureSpec.makeMeasureSpec(Math.round(computeWidth()), MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(Math.round(collapsedHeight + (expandedHeight - collapsedHeight) * expansion), MeasureSpec.EXACTLY);
        super.onMeasure(widthSpec, heightSpec);
    }

    /**
     * Action codes 0 to 3 are down, up, move and cancel; every handled case returns true, so the
     * panel keeps getting the rest of the gesture.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case 0:
                touchDownRawY = event.getRawY();
                touchDownRawX = event.getRawX();
                startTranslationY = getY();
                dragging = false;
                return true;
            // An up without a drag is a tap: it fires the click and then tells the delegate; an up
            // after a drag settles the position.
            case 1:
                if (dragging) {
                    dragging = false;
                    settle();
                } else {
                    super.performClick();
                    if (delegate != null) {
                        delegate.onDone();
                    }
                }
                return true;
            case 2:
                if (!verticalSlideEnabled || animating || getParent() == null) return true;
                float deltaY = event.getRawY() - touchDownRawY;
                float deltaX = event.getRawX() - touchDownRawX;
                // A drag begins once the vertical travel exceeds the touch slop and the horizontal
                // travel; with a slop of 16, dy 20 and dx 5 start a drag, while dy 20 and dx 25 do
                // not. The parent is then asked not to intercept, so it cannot take over the
                // gesture.
                if (!dragging && Math.abs(deltaY) > touchSlop && Math.abs(deltaY) > Math.abs(deltaX)) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) {
                    // Only vertical movement applies, measured from the Y at touch down and
                    // clamped on every move.
                    setY(clampY(startTranslationY + deltaY));
                }
                return true;
            // A cancel ends a drag the same way as an up, but it never counts as a tap.
            case 3:
                if (dragging) {
                    dragging = false;
                    settle();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * In vertical mode the title is one unwrapped line, turned 90 degrees on the right edge and
     * −90 degrees on the left. Otherwise each grapheme goes on its own line, so "Log" becomes
     * "L\no\ng", and a space in the title takes a line of its own.
     */
    public final void updateDisplayText() {
        if (verticalText) {
            titleView.setText(displayText);
            titleView.setSingleLine(true);
            titleView.setMaxLines(1);
            titleView.setHorizontallyScrolling(true);
            titleView.setRotation(edge == Edge.RIGHT ? 90f : -90f);
            return;
        }
        String text = displayText;
        StringBuilder builder = new StringBuilder();
        Iterator iterator = splitGraphemes(text).iterator();
        while (iterator.hasNext()) {
            String grapheme = (String) iterator.next();
            if (builder.length() > 0) {
                builder.append('\n');
            }
            builder.append(grapheme);
        }
        titleView.setText(builder.toString());
        titleView.setSingleLine(false);
        titleView.setMaxLines(Integer.MAX_VALUE);
        titleView.setHorizontallyScrolling(false);
        titleView.setRotation(0f);
    }

    /**
     * Derives the collapsed height from the title and the expanded height from the message. At
     * density 2, collapsed is 28 + 40 + 12 + title + 28 = 108 px plus the title height, and the
     * stacked title is measured 50 − 2 × 10 = 30 px wide. Expanded is 40 + 40 + 12 + message + 40
     * = 132 px plus the message height, with the message measured 224 − 2 × 12 = 200 px wide. The
     * text must already be set, which wrapTitle does, and empty text adds 0.
     */
    public final void measureHeights() {
        int collapsed = dpToPx(COLLAPSED_WIDTH_DP);
        int expanded = dpToPx(EXPANDED_WIDTH_DP);
        int messageInset = dpToPx(MESSAGE_SIDE_PADDING_DP);
        int titleInset = dpToPx(TITLE_SIDE_PADDING_DP);
        int width = Math.max(0, expanded - messageInset * 2);
        int titleHeight = 0;
        int titleMaxWidth = Math.max(0, collapsed - titleInset * 2);
        if (verticalText) {
            titleView.measure(
            		MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
            		MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            
            // The title is rotated, so its width takes up vertical space
            titleHeight = titleView.getMeasuredWidth();
        } else if (titleView.length() != 0 && titleMaxWidth > 0) {
            titleView.measure(
                    MeasureSpec.makeMeasureSpec(titleMaxWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            
            titleHeight = titleView.getMeasuredHeight();
        }
        
        collapsedHeight = dpToPx(COLLAPSED_PADDING_DP) +
        	dpToPx(ICON_SIZE_DP) +
        	dpToPx(MESSAGE_GAP_DP) +
        	titleHeight +
        	dpToPx(COLLAPSED_PADDING_DP);
        
        int messageHeight = 0;
        if (messageView.length() != 0 && width > 0) {
        	messageView.measure(
        		MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
        		MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        	
            messageHeight = messageView.getMeasuredHeight();
        }
        
        expandedHeight = dpToPx(EXPANDED_PADDING_DP) +
        	dpToPx(ICON_SIZE_DP) +
        	dpToPx(MESSAGE_GAP_DP) +
        	messageHeight +
        	dpToPx(EXPANDED_PADDING_DP);
    }

    /**
     * The radius goes from half the collapsed width, which gives a rounded end to the narrow tab,
     * toward 16 dp, capped at half the smaller of width and height. When that cap is not positive,
     * for example before any height is measured, the uncapped radius is used.
     */
    public final void updateCornerRadii() {
        float collapsedRadius = dpToPx(COLLAPSED_WIDTH_DP) * 0.5f;
        float expandedRadius = dpToPx(EXPANDED_RADIUS_DP);
        float radius = StringUtils.mapValue(expandedRadius, collapsedRadius, expansion, collapsedRadius);
        float width = computeWidth();
        float styledHeight = collapsedHeight + (expandedHeight - collapsedHeight) * expansion;
        float maxRadius = Math.min(width, styledHeight) * 0.5f;
        if (!(maxRadius > 0f)) {
            maxRadius = radius;
        }
        radius = Math.min(radius, maxRadius);
        // Only the corners away from the attached edge are rounded
        if (edge == Edge.RIGHT) {
            // setCornerRadii takes x and y pairs for top-left, top-right, bottom-right and
            // bottom-left.
            background.setCornerRadii(new float[]{radius, radius, 0f, 0f, 0f, 0f, radius, radius});
        } else {
            background.setCornerRadii(new float[]{0f, 0f, radius, radius, radius, radius, 0f, 0f});
        }
    }

    public void setDelegate(ActionListener callback) {
        delegate = callback;
    }

    /**
     * Setting the same edge does nothing; otherwise the title is redrawn with the other rotation
     * and the corners are reshaped.
     */
    public void setEdge(Edge value) {
        if (edge == value) return;
        edge = value;
        updateDisplayText();
        updateCornerRadii();
        requestLayout();
    }

    /**
     * No new layout is needed, because the icon's box is fixed at ICON_SIZE_DP.
     */
    public void setIcon(Drawable value) {
        icon = value;
        iconView.setImageDrawable(value);
    }

    public void setPositionChangeListener(FractionListener callback) {
        positionListener = callback;
    }

    /**
     * Compares the normalized text, so a change only in whitespace does nothing; the new title is
     * re-wrapped and re-measured, and the current expansion is applied again to pick up the new
     * heights.
     */
    public void setTitle(String value) {
    	String normalized = normalizeWhitespace(value);
        if (normalized.isEmpty()) {
        	normalized = "Voxia";
        }

        if (title.equals(normalized)) return;
        title = normalized;
        wrapTitle();
        measureHeights();
        applyExpansion(expansion);
    }

    /**
     * Sets the absolute Y, clamped; when detached it posts a VerticalPositionTask with the value
     * and mode 0.
     */
    public void setVerticalPosition(float value) {
        if (!(getParent() instanceof ViewGroup)) {
            post(new VerticalPositionTask(this, value, 0));
            return;
        }
        setY(clampY(value));
    }

    /**
     * Maps a fraction onto the clamped range; with min 16 and max 416, 0.25 gives 116. Values
     * outside 0 to 1 are clamped, and with no range the panel goes to min.
     */
    public void setVerticalPositionFraction(float value) {
        if (!(getParent() instanceof ViewGroup)) {
            post(new VerticalPositionTask(this, value, 1));
            return;
        }
        float min = minY();
        float max = maxY();
        if (max <= min) {
            setVerticalPosition(min);
            return;
        }
        float clamped = Math.max(0f, Math.min(1f, value));
        setVerticalPosition(min + (max - min) * clamped);
    }

    public void setVerticalSlideEnabled(boolean enabled) {
        verticalSlideEnabled = enabled;
    }

    /**
     * Picks the title layout and the text both views show. Only graphemes that are not whitespace
     * are counted, once in total, once if they hold a CJK code point and once if they hold a
     * letter or digit.
     */
    public final void wrapTitle() {
        String text = normalizeWhitespace(title);
        if (text.isEmpty()) {
        	text = "Voxia";
        }

        wrappedTitle = text;
        int graphemeCount = 0;
        int cjkCount = 0;
        int letterCount = 0;
        Iterator iterator = splitGraphemes(text).iterator();
        while (iterator.hasNext()) {
            String grapheme = (String) iterator.next();
            String trimmed = grapheme.trim();
            if (trimmed.isEmpty()) continue;
            graphemeCount++;
            boolean isCjk = false;
            int i = 0;
            while (i < trimmed.length()) {
                int codePoint = trimmed.codePointAt(i);
                // CJK ideographs, kana and hangul ranges
                if ((codePoint >= 19968 && codePoint <= 40959)
                        || (codePoint >= 13312 && codePoint <= 19903)
                        || (codePoint >= 12352 && codePoint <= 12447)
                        || (codePoint >= 12448 && codePoint <= 12543)
                        || (codePoint >= 12784 && codePoint <= 12799)
                        || (codePoint >= 44032 && codePoint <= 55215)
                        || (codePoint >= 4352 && codePoint <= 4607)) {
                    isCjk = true;
                    break;
                }
                i += Character.charCount(codePoint);
            }
            if (isCjk) cjkCount++;
            boolean isSymbol = true;
            if (!trimmed.isEmpty()) {
                int i2 = 0;
                while (i2 < trimmed.length()) {
                    int codePoint = trimmed.codePointAt(i2);
                    if (Character.isLetterOrDigit(codePoint)) {
                        isSymbol = false;
                        break;
                    }
                    i2 += Character.charCount(codePoint);
                }
            }
            if (!isSymbol) letterCount++;
        }
        // The title stacks when there is no grapheme, at most 6 letter-or-digit graphemes, or CJK
        // in at least half of them. "Logs" stacks, and "Network log" with 10 letters and no CJK
        // turns vertical.
        boolean horizontal = graphemeCount == 0 || letterCount <= 6 || cjkCount * 2 >= graphemeCount;
        
        if (horizontal) {
            verticalText = false;
            displayText = wrappedTitle;
        } else {
            verticalText = true;
            String normalized = normalizeWhitespace(wrappedTitle);
            if (!normalized.isEmpty()) {
                // The rotated line may be at most 96 dp long, measured with the title's own paint,
                // so the 12 sp bold style set in the constructor must be applied first; text that
                // fits is used unchanged.
                float maxWidth = dpToPx(96f);
                TextView textView = titleView;
                if (!(textView.getPaint().measureText(normalized) <= maxWidth)) {
                    // Splits into words with the default-locale word iterator and keeps only
                    // tokens holding a letter or digit, which drops punctuation and spaces.
                    ArrayList tokens = new ArrayList();
                    BreakIterator wordIterator = BreakIterator.getWordInstance(Locale.getDefault());
                    wordIterator.setText(normalized);
                    int start = wordIterator.first();
                    int end = wordIterator.next();
                    while (end != -1) {
                        String token = normalizeWhitespace(normalized.substring(start, end));
                        if (!token.isEmpty()) {
                            int guard = 0;
                            while (guard < token.length()) {
                                int codePoint = token.codePointAt(guard);
                                if (Character.isLetterOrDigit(codePoint)) {
                                    tokens.add(token);
                                    break;
                                }
                                guard += Character.charCount(codePoint);
                            }
                        }
                        start = end;
                        end = wordIterator.next();
                    }
                    ArrayList filtered = new ArrayList();
                    Iterator tokenIterator = tokens.iterator();
                    while (tokenIterator.hasNext()) {
                        String token = (String) tokenIterator.next();
                        // Prefers words longer than 2 graphemes, but keeps all the tokens when no
                        // word is that long.
                        if (splitGraphemes(token).size() > 2) {
                            filtered.add(token);
                        }
                    }
                    if (!filtered.isEmpty()) {
                        tokens = filtered;
                    }
                    // Up to 2 words give one candidate holding them all. With 3, the candidates
                    // are words 2 and 3, 1 and 2, 1 and 3, then the last word, then the first.
                    // With more, they are the first two, the last two, the first and last, then
                    // the last, then the first. For "Background sync service", "sync service" is
                    // tried first.
                    ArrayList candidates = new ArrayList();
                    int count = tokens.size();
                    if (count != 0) {
                        if (count <= 2) {
                            candidates.add(new ArrayList(tokens));
                        } else {
                            if (count == 3) {
                                candidates.add(listOf((String) tokens.get(1), (String) tokens.get(2)));
                                candidates.add(listOf((String) tokens.get(0), (String) tokens.get(1)));
                                candidates.add(listOf((String) tokens.get(0), (String) tokens.get(2)));
                            } else {
                                candidates.add(listOf((String) tokens.get(0), (String) tokens.get(1)));
                                candidates.add(listOf((String) tokens.get(count - 2), (String) tokens.get(count - 1)));
                                candidates.add(listOf((String) tokens.get(0), (String) tokens.get(count - 1)));
                            }
                            candidates.add(listOf((String) tokens.get(count - 1)));
                            candidates.add(listOf((String) tokens.get(0)));
                        }
                    }
                    Iterator candidateIterator = candidates.iterator();
                    String result = "";
                    while (candidateIterator.hasNext()) {
                        List candidate = (List) candidateIterator.next();
                        if (candidate.isEmpty()) continue;
                        // Each candidate is tried with every word cut to 12, then 10, 8, 7, 6 and
                        // 5 graphemes; the first joined text that fits wins, and later candidates
                        // are tried only when none of the limits fit.
                        int[] limits = new int[]{12, 10, 8, 7, 6, 5};
                        String shortened = "";
                        int limitIndex = 0;
                        while (limitIndex < 6) {
                            int limit = limits[limitIndex];
                            ArrayList shortenedParts = new ArrayList();
                            String part;
                            String word;
                            for (Iterator partIterator = candidate.iterator(); partIterator.hasNext(); shortenedParts.add(takeGraphemes(limit, word))) {
                                word = (String) partIterator.next();
                            }
                            StringBuilder joined = new StringBuilder();
                            Iterator joinedIterator = shortenedParts.iterator();
                            while (joinedIterator.hasNext()) {
                                part = (String) joinedIterator.next();
                                if (joined.length() > 0) {
                                    joined.append(' ');
                                }
                                joined.append(part);
                            }
                            String candidateText = joined.toString();
                            if (titleView.getPaint().measureText(candidateText) <= maxWidth) {
                                shortened = candidateText;
                                break;
                            }
                            limitIndex++;
                        }
                        if (!shortened.isEmpty()) {
                            result = shortened;
                            break;
                        }
                    }
                    if (result.isEmpty()) {
                        // No word combination fits: cut the title and add an ellipsis
                        int count2 = Math.min(16, splitGraphemes(normalized).size());
                        String truncated;
                        // Starts from up to 16 graphemes plus "..." and drops one grapheme at a
                        // time until the text fits; at one grapheme or fewer it ends as "..."
                        // alone.
                        while (true) {
                            truncated = "...";
                            if (count2 <= 1) {
                                break;
                            }
                            String shortenedText = takeGraphemes(count2, normalized);
                            truncated = StringUtils.concat(shortenedText, "...");
                            if (titleView.getPaint().measureText(truncated) <= maxWidth) {
                            	break;
                            }
                            count2--;
                        }
                        result = truncated;
                    }
                    normalized = result;
                }
            }
            // displayText holds the full title when it fits and the shortened result when it does
            // not.
            displayText = normalized;
        }
        // The message view always gets the full normalized title, whatever the title view shows.
        updateDisplayText();
        messageView.setText(wrappedTitle);
    }
}
