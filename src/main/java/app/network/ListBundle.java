package app.network;

import java.util.List;
import java.util.Map;

/**
 * Holds the given list and map references as they are, with no copying.
 */
public final class ListBundle {
    public final List items;
    public final Map indexMap;
    public final List history;

    public ListBundle(List items, List history, Map indexMap) {
        this.items = items;
        this.history = history;
        this.indexMap = indexMap;
    }
}
