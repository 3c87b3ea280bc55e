/*
 * Applies color tints to drawables and hands out drawables through a single lazily created
 * instance. That instance wraps AppCompat's drawable manager, and getDrawable delegates to it.
 * applyTint works on its own: it turns a TintInfo's tint list and mode into a PorterDuff color
 * filter for one drawable state, or clears the filter. The color-filter lookup is delegated to
 * AppCompat as well.
 */
package app.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import androidx.annotation.DrawableRes;
import androidx.appcompat.widget.AppCompatDrawableManager;

public final class TintManager {
  public static final PorterDuff.Mode DEFAULT_TINT_MODE = PorterDuff.Mode.SRC_IN;
  public AppCompatDrawableManager resourceManager;
  public static TintManager instance;

  /**
   * Both static methods lock on the class, so this lazy creation and the null check in initialize
   * cannot build two instances.
   */
  public static synchronized TintManager getInstance() {
    if (instance == null) {
      initialize();
    }

    return instance;
  }

  public static void applyTint(Drawable drawable, TintInfo tint, int[] state) {
    int[] originalState = drawable.getState();
    // Tinting happens only when mutate() returns this same object; if it returns a different
    // drawable, the call changes nothing.
    if (drawable.mutate() == drawable) {
      if (drawable instanceof LayerDrawable && drawable.isStateful()) {
        // Re-apply the state so the stateful layer drawable refreshes.
        drawable.setState(new int[0]);
        drawable.setState(originalState);
      }

      if (tint.hasTintList || tint.hasTintMode) {
        // If only a mode is present, tintList stays null, so the filter below is set to null and
        // any existing filter is removed.
        ColorStateList tintList = tint.hasTintList ? (ColorStateList) tint.tintList : null;
        PorterDuff.Mode tintMode = tint.hasTintMode ? (PorterDuff.Mode) tint.tintMode : DEFAULT_TINT_MODE;
        // The color comes from the list for the given state, falling back to 0 when no state
        // matches. With no mode flag, SRC_IN is used.
        drawable.setColorFilter(tintList != null && tintMode != null ? AppCompatDrawableManager.getPorterDuffColorFilter(tintList.getColorForState(state, 0), tintMode) : null);
      } else {
        drawable.clearColorFilter();
      }
    }

  }

  /**
   * This is an instance lock, separate from the class lock on the static methods. It relies on
   * resourceManager having been set by initialize.
   */
  public final synchronized Drawable getDrawable(Context context, @DrawableRes int resId) {
    return resourceManager.getDrawable(context, resId);
  }

  public static synchronized PorterDuffColorFilter getPorterDuffColorFilter(int color, PorterDuff.Mode mode) {
    return AppCompatDrawableManager.getPorterDuffColorFilter(color, mode);
  }

  public static synchronized void initialize() {
    if (instance == null) {
      instance = new TintManager();
      // AppCompat's drawable manager installs its own tint tables (its resource manager's
      // hooks) when it is first created.
      instance.resourceManager = AppCompatDrawableManager.get();
    }
  }
}
