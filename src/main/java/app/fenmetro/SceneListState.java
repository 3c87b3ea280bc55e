/*
 * Paging state for one scene list: the loaded items, the page number, whether more pages exist,
 * error flags, and a version counter that page callbacks check.
 */
package app.fenmetro;

import java.util.ArrayList;

import net.welrolor.request.SceneItem;

public final class SceneListState {

    /**
     * ScenePageCallback sets this true after a successful page, and SceneScrollListener loads more
     * only while it is true.
     */
    public boolean loading;
    public boolean hasError;
    // Bumped on reset so that responses to older requests are ignored
    public int version;
    public final ArrayList<SceneItem> items = new ArrayList<>();
    public boolean hasMore = true;
    public int page;
    public boolean errorFlagA;
    public boolean errorFlagB;
    public boolean errorFlagC;

    public final boolean isBusy() {
        boolean flagA = errorFlagA;
        if (flagA) {
            return true;
        }
        boolean flagB = errorFlagB;
        if (flagB) {
            return true;
        }
        return errorFlagC;
    }
}
