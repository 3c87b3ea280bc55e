/*
 * Lets a view take a uniform text auto-size setup of four integers.
 */
package app.ui.scroll;

public interface AutoSizeConfigurable {
	 void setAutoSizeTextTypeUniformWithConfiguration(int param1, int param2, int param3, int param4);
}
