/*
 * Holds two strings, each trimmed on construction, with null stored as an empty string.
 */
package app.network;

public final class TrimmedPair {
    public final String text; public final String hint;
    public TrimmedPair(String text, String hint) { this.text = text == null ? "" : text.trim(); this.hint = hint == null ? "" : hint.trim(); }
}
