package app.recognition.settings;

/**
 * A flag with two values: the recognition page's auto-detect switch with its source and target
 * codes, or a credential request's success with its message and credential.
 */
public final class LanguageSelection {
    public final boolean first;
    public final Object second;
    public final Object third;

    public LanguageSelection(boolean first, Object second, Object third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
