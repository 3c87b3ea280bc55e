/*
 * Turns a text view into a tap-to-pick-a-word view. Any text set on it is kept as interactiveText
 * and redrawn by applySelection, which puts a rounded background span over the current selection
 * range. A tap that stays within the touch slop is mapped through the Layout to a character
 * offset. findWordRange widens that offset to a whole word: a locale word BreakIterator for Han,
 * Hiragana, Katakana and Hangul, and a letter/digit/apostrophe/hyphen scan for other text. The
 * trimmed word is then passed to the listener. The static activeView is shared by all instances,
 * so picking a word in one view clears the highlight in the view that held the last selection.
 */
package com.dalvetro.VoxiGo.home.content.view;

import app.records.RoundedBackgroundSpan;
import app.records.TextCallback2;

import android.content.Context;
import android.graphics.Color;
import android.icu.text.BreakIterator;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;

import app.util.BaseTextView;

import java.lang.ref.WeakReference;
import java.util.Locale;

import util.ColorUtils;

import com.dalvetro.VoxiGo.R;

/**
 * 可点选到单词级别的 TextView。
 *
 * <p>使用方法：
 * 1. 在 XML 中用它替代普通 TextView。
 * 2. 调用 {@link #setInteractiveText(CharSequence)} 设置原句。
 * 3. 调用 {@link #setOnWordSelectionListener(TextCallback2)} 接收点击到的整词。
 */
public class SelectableWordTextView extends BaseTextView {

    /**
     * Shared by every instance and points at the view holding the last selection. It is a raw
     * type, so each read needs a cast.
     */
    public static WeakReference activeView = new WeakReference<>(null);

    /**
     * Unstyled source text. applySelection rebuilds the displayed text from this on each call, so
     * only the current highlight span is ever shown.
     */
    public CharSequence interactiveText;
    public TextCallback2 wordListener;
    /**
     * The selection is the half-open range [selectionStart, selectionEnd). Both are -1 when
     * nothing is selected.
     */
    public int selectionStart = -1;
    public int selectionEnd = -1;
    public int highlightColor = Color.TRANSPARENT;
    public int selectionColor = Color.WHITE;

    /**
     * Pixel sizes derived from density. For example, density 2 gives a 16px corner, 12px vertical
     * padding and a 4px stroke.
     */
    public final float cornerRadius;
    public final float verticalPadding;
    public final float strokeWidth;
    public final int touchSlop;
    /**
     * True only while applySelection calls super.setText, so setText can tell its own redraw apart
     * from new text.
     */
    public boolean updatingText;
    /**
     * True from ACTION_DOWN until the finger moves past touchSlop, or until UP or CANCEL.
     */
    public boolean touchTracking;
    public float downX;
    public float downY;

    public SelectableWordTextView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        highlightColor = ColorUtils.getColor(context, R.color.colorPrimary);
        selectionColor = ColorUtils.getColor(context, R.color.vocab_child_bottom_text);
        float density = context.getResources().getDisplayMetrics().density;
        cornerRadius = density * 8f;
        verticalPadding = density * 6f;
        strokeWidth = density * 2f;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The built-in selection highlight is made transparent; the selected word is shown only by
        // the span.
        setHighlightColor(Color.TRANSPARENT);
        setTextIsSelectable(false);
        setClickable(true);
    }

    /**
     * 设置用于点选的文本，同时清除已有选区。
     */
    public void setInteractiveText(CharSequence text) {
        // Null becomes an empty string, so later length checks never meet null.
        this.interactiveText = text == null ? "" : text;
        SelectableWordTextView current = (SelectableWordTextView) activeView.get();
        // Only releases the shared reference when this view owns it; another view's selection is
        // left alone.
        if (current == this) {
            activeView.clear();
        }
        selectionStart = -1;
        selectionEnd = -1;
        applySelection();
    }

    public void setOnWordSelectionListener(TextCallback2 listener) {
        wordListener = listener;
    }

    @Override
    public final void setText(CharSequence text, BufferType type) {
        // During applySelection the already-spanned text goes straight through. Storing it as
        // interactiveText would replace the raw source and reset the selection. Any other caller's
        // BufferType is ignored and the text is redrawn as SPANNABLE.
        if (updatingText) {
            super.setText(text, type);
            return;
        }
        // 父类或布局初始化可能会调用 setText；这里统一转成可点选文本。
        setInteractiveText(text);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // 轻点识别词边界；移动超过 touchSlop 后把事件交还给父容器。
        switch (event.getActionMasked()) {
            // Blocks all ancestors from intercepting while the gesture may still be a tap.
            // Returning true keeps MOVE and UP coming to this view.
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                touchTracking = true;
                requestDisallowIntercept(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Once either axis moves more than touchSlop, the gesture stops counting as a tap
                // and ancestors may intercept again. For example, with touchSlop 24, a 30px
                // horizontal drag ends tracking.
                if (touchTracking && (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop)) {
                    touchTracking = false;
                    requestDisallowIntercept(false);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                requestDisallowIntercept(false);
                touchTracking = false;
                return super.onTouchEvent(event);
            case MotionEvent.ACTION_UP:
                requestDisallowIntercept(false);
                // A gesture that went past the slop never selects a word.
                if (!touchTracking) {
                    return super.onTouchEvent(event);
                }
                touchTracking = false;
                Layout layout = getLayout();
                CharSequence text = interactiveText;
                if (layout == null || text == null || text.length() == 0) {
                    return super.onTouchEvent(event);
                }

                // Converts view coordinates into layout coordinates by removing total padding and
                // adding scroll.
                int x = (int) (event.getX() - getTotalPaddingLeft() + getScrollX());
                int y = (int) (event.getY() - getTotalPaddingTop() + getScrollY());
                if (x < 0 || y < 0 || y > layout.getHeight()) {
                    return super.onTouchEvent(event);
                }

                int line = layout.getLineForVertical(y);
                // Taps in the empty space before or after a line's text are ignored instead of
                // snapping to the nearest character.
                if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) {
                    return super.onTouchEvent(event);
                }

                int offset = layout.getOffsetForHorizontal(line, x);
                // getOffsetForHorizontal can return text.length() at the end of the text, which is
                // not a valid character index here.
                if (offset < 0 || offset >= text.length()) {
                    return super.onTouchEvent(event);
                }

                // 找出命中的单词范围；未命中单词时为 null。
                int[] wordRange = findWordRange(text, offset);
                if (wordRange == null) {
                    return super.onTouchEvent(event);
                }

                // 只允许一个词处于选中状态，新的点击会覆盖之前的高亮。
                SelectableWordTextView previous = (SelectableWordTextView) activeView.get();
                // Clears the previous view only if it still shows a selection. When it is this
                // view, its range is overwritten just below.
                if (previous != null && previous != this && (previous.selectionStart >= 0 || previous.selectionEnd >= 0)) {
                    previous.selectionStart = -1;
                    previous.selectionEnd = -1;
                    previous.applySelection();
                }

                selectionStart = wordRange[0];
                selectionEnd = wordRange[1];
                activeView = new WeakReference<SelectableWordTextView>(this);
                applySelection();

                // The listener is not called when the trimmed range is empty.
                String selectedWord = text.subSequence(selectionStart, selectionEnd).toString().trim();
                if (wordListener != null && !selectedWord.isEmpty()) {
                    wordListener.onResult(selectedWord);
                }
                // Any click listener set on the view still fires after a word is picked.
                super.performClick();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** 按当前选区重新生成带高亮 span 的文本 */
    public final void applySelection() {
        CharSequence source = interactiveText == null ? "" : interactiveText;
        SpannableString spannable = new SpannableString(source);
        // Ranges that are unset, empty or past the text end draw plain text, for example -1/-1
        // after setInteractiveText.
        if (selectionStart >= 0 && selectionEnd > selectionStart && selectionEnd <= source.length()) {
            spannable.setSpan(
                    new RoundedBackgroundSpan(highlightColor, selectionColor, cornerRadius, verticalPadding, strokeWidth),
                    selectionStart,
                    selectionEnd,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }
        updatingText = true;
        super.setText(spannable, BufferType.SPANNABLE);
        updatingText = false;
    }

    /**
     * Walks every ancestor up to the root, not only the direct parent.
     */
    public final void requestDisallowIntercept(boolean disallowIntercept) {
        ViewParent parent = getParent();
        while (parent != null) {
            parent.requestDisallowInterceptTouchEvent(disallowIntercept);
            parent = parent.getParent();
        }
    }

    /**
     * 根据点击偏移向左右扩散，判断当前命中的单词边界。
     * 中日韩文字使用 BreakIterator 分词。
     */
    private int[] findWordRange(CharSequence text, int offset) {
        // Clamps the offset to the last character index. The tap path has already checked this
        // range.
        int safeOffset = Math.max(0, Math.min(offset, text.length() - 1));
        // codePointAt reads a whole surrogate pair, so characters outside the BMP are tested as
        // one code point.
        int codePoint = Character.codePointAt(text, safeOffset);
        boolean onWord = Character.isLetterOrDigit(codePoint) || isCjkWordPart(codePoint);
        if (onWord) {
            Character.UnicodeScript script = Character.UnicodeScript.of(codePoint);
            if (script == Character.UnicodeScript.HAN
                    || script == Character.UnicodeScript.HIRAGANA
                    || script == Character.UnicodeScript.KATAKANA
                    || script == Character.UnicodeScript.HANGUL) {
                // The locale follows the tapped character's script: kana uses Japanese, Hangul
                // uses Korean, and Han uses Simplified Chinese.
                Locale locale = script == Character.UnicodeScript.HIRAGANA || script == Character.UnicodeScript.KATAKANA
                        ? Locale.JAPANESE
                        : script == Character.UnicodeScript.HANGUL ? Locale.KOREAN : Locale.SIMPLIFIED_CHINESE;
                BreakIterator iterator = BreakIterator.getWordInstance(locale);
                String source = text.toString();
                iterator.setText(source);
                // preceding(safeOffset + 1) returns the last boundary at or before the tapped
                // character. With boundaries 0, 1, 3, 4 and offset 2, this gives 1, and
                // following(2) gives 3, so the range is [1, 3).
                int start = iterator.preceding(safeOffset + 1);
                if (start == BreakIterator.DONE) {
                    start = 0;
                }
                int end = iterator.following(safeOffset);
                if (end == BreakIterator.DONE) {
                    end = source.length();
                }
                if (start < end) {
                    // The segment is accepted only if it holds at least one letter, digit or CJK
                    // character.
                    for (int i = Math.max(0, start); i < end && i < source.length(); ) {
                        int current = Character.codePointAt(source, i);
                        if (Character.isLetterOrDigit(current) || isCjkWordPart(current)) {
                            return new int[]{start, end};
                        }
                        i += Character.charCount(current);
                    }
                }
                // Fallback: only the tapped code point, which is one char, or two for a surrogate
                // pair.
                return new int[]{safeOffset, safeOffset + Character.charCount(codePoint)};
            }
        }
        // Taps on spaces or punctuation return null, so no selection is made.
        if (!onWord) {
            return null;
        }

        int start = safeOffset;
        int end = safeOffset + Character.charCount(codePoint);

        // Straight and curly apostrophes and hyphens count as inner word characters, so "don't" or
        // "well-known" is taken as one word.
        while (start > 0) {
            int previous = Character.codePointBefore(text, start);
            if (!Character.isLetterOrDigit(previous) && previous != '\'' && previous != '’' && previous != '-') {
                break;
            }
            start -= Character.charCount(previous);
        }

        while (end < text.length()) {
            int next = Character.codePointAt(text, end);
            if (!Character.isLetterOrDigit(next) && next != '\'' && next != '’' && next != '-') {
                break;
            }
            end += Character.charCount(next);
        }

        // 去掉词首/词尾的标点。
        while (start < end) {
            int first = Character.codePointAt(text, start);
            if (Character.isLetterOrDigit(first)) {
                break;
            }
            start += Character.charCount(first);
        }

        while (end > start) {
            int last = Character.codePointBefore(text, end);
            if (Character.isLetterOrDigit(last)) {
                break;
            }
            end -= Character.charCount(last);
        }

        return start < end ? new int[]{start, end} : null;
    }

    /**
     * The same four scripts that take the BreakIterator path in findWordRange.
     */
    private boolean isCjkWordPart(int codePoint) {
        Character.UnicodeScript script = Character.UnicodeScript.of(codePoint);
        return script == Character.UnicodeScript.HAN
                || script == Character.UnicodeScript.HIRAGANA
                || script == Character.UnicodeScript.KATAKANA
                || script == Character.UnicodeScript.HANGUL;
    }
}
