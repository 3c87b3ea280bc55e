package popup;

import android.content.Context;

/**
 * The parts of a language picker popup: the window, its container and list, the list's adapter and
 * the listener that a picked language goes to.
 */
public final class LanguagePopupHolder {
    public Object popupWindow;
    public Object container;
    public Object listView;
    public Object listContainer;
    public Object adapter;
    public Object listener;

    /**
     * dp to whole pixels at the context's density, rounded.
     */
    public static int toPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
