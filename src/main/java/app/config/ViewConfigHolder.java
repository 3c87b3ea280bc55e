package app.config;

/**
 * One action of the home top bar: its label, its mode (1 speech output, 2 theme, 3 settings) and
 * its icon.
 */
public final class ViewConfigHolder {
    public final String label;
    public final int mode;
    public final int iconRes;

    public ViewConfigHolder(String label, int mode, int iconRes) {
        this.label = label;
        this.mode = mode;
        this.iconRes = iconRes;
    }
}
