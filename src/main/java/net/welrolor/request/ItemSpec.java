/*
 * Immutable holder for one item's text, integer kind, label and enabled flag, all set once by the
 * constructor.
 */
package net.welrolor.request;

public final class ItemSpec {
    public final int kind;
    public final String text;
    public final String label;
    public final boolean enabled;

    public ItemSpec(String text, int kind, String label, boolean enabled) {
        this.kind = kind;
        this.text = text;
        this.label = label;
        this.enabled = enabled;
    }
}
