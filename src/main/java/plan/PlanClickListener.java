package plan;

import android.widget.ListView;

import com.dalvetro.VoxiGo.controllers.settings.nativelanguage.NativeLanguagePickerActivity;

import app.language.LanguageListItem;
import app.language.LanguagePickerAdapter;
import app.ui.scroll.ScrollAction;

/**
 * The native-language list's first scroll, once laid out: the native language's row comes to the
 * top, 8 dp down, and its section is highlighted. Without it, the first visible row's section is.
 */
public final class PlanClickListener implements Runnable {
    public final NativeLanguagePickerActivity activity;
    public final int kind;

    public PlanClickListener(NativeLanguagePickerActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        ListView listView = activity.listView;
        LanguagePickerAdapter adapter = activity.adapter;
        if (listView == null || adapter == null) {
            return;
        }
        for (int position = 0; position < adapter.items.size(); position++) {
            LanguageListItem item = adapter.items.get(position);
            if (item.entry != null && !adapter.selectedKey.isEmpty()
                    && LanguagePickerAdapter.keyOf(item.entry.code).equals(adapter.selectedKey)) {
                activity.pendingRefresh = true;
                listView.setSelectionFromTop(position, activity.dpToPx(8.0f));
                activity.highlightForPosition(position);
                listView.post(new ScrollAction(activity, 0));
                return;
            }
        }
        activity.highlightForPosition(listView.getFirstVisiblePosition());
    }
}
