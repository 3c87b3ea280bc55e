package app.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import androidx.annotation.DrawableRes;

import tint.LanguagePopupHolder;

public final class TintManager {
  public static final PorterDuff.Mode DEFAULT_TINT_MODE = PorterDuff.Mode.SRC_IN;
  public AsrResultListener resourceManager;
  public static TintManager instance;

  /**
   * Shares the class lock with initialize, so concurrent first calls create one instance.
   */
  public static synchronized TintManager getInstance() {
    if (instance == null) {
      initialize();
    }

    return instance;
  }

  public static void applyTint(Drawable drawable, TintInfo tint, int[] state) {
    PorterDuff.Mode defaultMode = AsrResultListener.DEFAULT_MODE;
    int[] originalState = drawable.getState();
    int[] stateSet = DrawableStates.STATE_SET;
    // Tinting happens only when mutate() returns the same object; otherwise the drawable is left
    // unchanged.
    if (drawable.mutate() == drawable) {
      if (drawable instanceof LayerDrawable && drawable.isStateful()) {
        // Re-apply the state so the stateful layer drawable refreshes.
        drawable.setState(new int[0]);
        drawable.setState(originalState);
      }

      if (tint.hasTintList || tint.hasTintMode) {
        ColorStateList tintList = tint.hasTintList ? (ColorStateList) tint.tintList : null;
        // Without a tint mode the default mode is used; without a tint list the filter is set to
        // null, clearing it.
        PorterDuff.Mode tintMode = tint.hasTintMode ? (PorterDuff.Mode) tint.tintMode : AsrResultListener.DEFAULT_MODE;
        // The color is picked for the given state, falling back to 0 when the list has no match.
        drawable.setColorFilter(tintList != null && tintMode != null ? AsrResultListener.getPorterDuffColorFilter(tintList.getColorForState(state, 0), tintMode) : null);
      } else {
        drawable.clearColorFilter();
      }
    }

  }

  public final synchronized Drawable getDrawable(Context context, @DrawableRes int resId) {
    return resourceManager.getDrawable(context, resId);
  }

  public static synchronized PorterDuffColorFilter getPorterDuffColorFilter(int color, PorterDuff.Mode mode) {
    return AsrResultListener.getPorterDuffColorFilter(color, mode);
  }

  public static synchronized void initialize() {
    if (instance == null) {
      instance = new TintManager();
      instance.resourceManager = AsrResultListener.getInstance();
      AsrResultListener resourceManager = instance.resourceManager;
      LanguagePopupHolder curTintInfo = new LanguagePopupHolder();
      curTintInfo.colorFilterNormal = new int[]{2131165300, 2131165298, 2131165224};
      curTintInfo.tintNormal = new int[]{2131165248, 2131165283, 2131165255, 2131165250, 2131165251, 2131165254, 2131165253};
      curTintInfo.colorFilterActivated = new int[]{2131165297, 2131165299, 2131165241, 2131165293, 2131165294, 2131165295, 2131165296};
      curTintInfo.colorFilterMultiply = new int[]{2131165273, 2131165239, 2131165272};
      curTintInfo.tintStateList = new int[]{2131165291, 2131165301};
      curTintInfo.tintCheckable = new int[]{2131165227, 2131165233, 2131165228, 2131165234};

      // The tables are published in one assignment under the resource manager's lock, so code
      // synchronizing on it sees them complete.
      synchronized (resourceManager) {
        resourceManager.hooks = curTintInfo;
      }
    }
  }
}
