package settings;

/**
 * One row of the account's linked sign-ins: its icon, kind (1 phone, 2 email, 3 Google, 4 X,
 * 5 Apple), title, the text shown, the raw value behind it, whether it can be changed here, and
 * whether a change is under way.
 */
public final class SettingsItem {
    public final int iconRes;
    public final int kind;
    public final String name;
    public final String status;
    public final String value;
    public final boolean editable;
    public boolean loading;

    public SettingsItem(int iconRes, int kind, String name, String status, String value, boolean editable) {
        this.iconRes = iconRes;
        this.kind = kind;
        this.name = name;
        this.status = status;
        this.value = value;
        this.editable = editable;
    }
}
