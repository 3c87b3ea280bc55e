package app.util;

import android.content.Context;
import android.widget.ListView;

/**
 * The list that an EdgeScrollTouchListener scrolls.
 */
public class ListViewAdapterWrapper extends ListView {
    public ListViewAdapterWrapper(Context context) {
        super(context);
    }
}
