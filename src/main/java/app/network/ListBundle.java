/*
 * Holds a list of LanguageEntry items, a map from string keys to entries, and a list of
 * LanguageSection history, all as final references.
 */
package app.network;

import app.language.LanguageEntry;
import app.language.LanguageSection;

import java.util.List;
import java.util.Map;

public final class ListBundle {
    public final List<LanguageEntry> items;
    public final Map<String, LanguageEntry> indexMap;
    public final List<LanguageSection> history;

    public ListBundle(List<LanguageEntry> items, List<LanguageSection> history, Map<String, LanguageEntry> indexMap) {
        this.items = items;
        this.history = history;
        this.indexMap = indexMap;
    }
}
