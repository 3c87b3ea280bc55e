/*
 * Shares one fixed table of twelve int values through a public static array that callers index
 * directly.
 */
package ui.theme;

public abstract class ThemeAttrs {
    public static final int[] attrs = {16842948, 16842987, 16842993, 2130903504, 2130903505, 2130903506, 2130903507,
            2130903508, 2130903658, 2130903957, 2130904017, 2130904028};
}
