package recycler;

import android.view.View;

/**
 * A list's children as a bounds check sees them: by index, with their decorated edges and the
 * end of the space they may fill.
 */
public interface LayoutHelper {
    View findViewByIndex(int index);

    int getFreeSpace();

    int getItemCount();

    int getDecoratedBottom(View view);

    int getDecoratedTop(View view);
}
