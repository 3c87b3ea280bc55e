/*
 * Holds one settings snapshot as public final fields set once in the constructor; the two lists
 * are copied, so later changes to the caller's lists don't show here, though the copies themselves
 * stay mutable.
 */
package history;

import app.ui.HighlightInfo;

import java.util.ArrayList;
import java.util.List;

public final class SettingsSnapshot {
    public final ArrayList entries;
    public final ArrayList extras;
    public final boolean flagOne;
    public final boolean flagTwo;
    public final String name;
    public final String description;
    public final int primaryId;
    public final int secondaryId;
    public final HighlightInfo source;

    public SettingsSnapshot(int primaryId, int secondaryId, String name, String description, List entries, HighlightInfo source, List extras, boolean flagOne, boolean flagTwo) {
        this.primaryId = primaryId;
        this.secondaryId = secondaryId;
        this.name = name;
        this.description = description;
        // Passing a null list throws a NullPointerException from the ArrayList copy.
        this.entries = new ArrayList(entries);
        this.source = source;
        this.extras = new ArrayList(extras);
        this.flagOne = flagOne;
        this.flagTwo = flagTwo;
    }
}
