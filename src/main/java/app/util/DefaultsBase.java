/*
 * Declares the shared integer constant NONE, set to zero in a static initializer.
 */
package app.util;

public abstract class DefaultsBase extends BaseResource {
  public static final int NONE;

  static {
    NONE = 0;
  }
}
