package app.language;

/**
 * A row of a language list: a section's header when entry is null, else one language of that
 * section. style places the row in its section: 0 alone, 1 first, 2 in the middle, 3 last.
 */
public final class LanguageListItem {
    public final String name;
    public final LanguageEntry entry;
    public final int style;

    public LanguageListItem(String name, LanguageEntry entry) {
        this(name, entry, 0);
    }

    public LanguageListItem(String name, LanguageEntry entry, int style) {
        this.name = name;
        this.entry = entry;
        this.style = style;
    }
}
