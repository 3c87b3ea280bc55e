package app.language;

import java.util.List;

/**
 * The catalogue's languages under one initial letter.
 */
public final class LanguageSection {
    public final String name;
    public final List<LanguageEntry> entries;

    public LanguageSection(String name, List<LanguageEntry> entries) {
        this.name = name;
        this.entries = entries;
    }
}
