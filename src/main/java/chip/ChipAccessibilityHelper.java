/*
 * Presents a chip to accessibility services as virtual views: id 0, always listed, and id 1 for
 * the close icon. getVisibleVirtualViews decides which ids exist. onPopulateNodeForVirtualView
 * fills in the description, bounds, click action and enabled state for each id.
 */
package chip;

import accessibility.AccessibilityActionCompat;
import accessibility.AccessibilityNodeCompat;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityNodeInfo;

import com.google.android.material.chip.Chip;

import java.util.ArrayList;

import touch.VirtualViewHelper;

public final class ChipAccessibilityHelper extends VirtualViewHelper {
   public final Chip chip;

   public ChipAccessibilityHelper(Chip chip, Chip host) {
      super(host);
      this.chip = chip;
   }

   @Override
   public final void getVisibleVirtualViews(ArrayList virtualViewIds) {
      virtualViewIds.add(0);
      Rect chipTouchTarget = Chip.w;
      Chip chip = this.chip;
      ChipDrawable drawable = chip.e;
      int closeIconShown = 1;
      if (!chip.c() || drawable == null || !drawable.closeIconVisible) {
         closeIconShown = 0;
      }

      // virtual view 1 is the close icon
      if (closeIconShown != 0 && chip.h != null) {
         virtualViewIds.add(1);
      }

   }

   @Override
   public final void onPopulateNodeForVirtualView(int virtualViewId, AccessibilityNodeCompat node) {
      CharSequence description = "";
      AccessibilityNodeInfo info;
      boolean enabled;
      if (virtualViewId == 1) {
         // From here on the parameter holds a string resource id, so it no longer names the
         // virtual view.
         virtualViewId = 2131689951;
         Chip chip = this.chip;
         CharSequence closeIconDescription = chip.getCloseIconContentDescription();
         // An explicit close-icon description wins. Otherwise the resource string is formatted
         // with the chip's text, or with an empty string when the text is empty, and then trimmed.
         if (closeIconDescription == null) {
            CharSequence text = chip.getText();
            Context context = chip.getContext();
            Object[] formatArgs = new Object[1];
            CharSequence label = description;
            if (!TextUtils.isEmpty(text)) {
               label = text;
            }

            formatArgs[0] = label;
            description = context.getString(virtualViewId, formatArgs).trim();
            info = node.info;
            info.setContentDescription(description);
         } else {
            info = node.info;
            info.setContentDescription(closeIconDescription);
         }

         info.setBoundsInParent(Chip.a(chip));
         node.addAction(AccessibilityActionCompat.ACTION_CLICK);
         enabled = chip.isEnabled();
         info = node.info;
      } else {
         info = node.info;
         info.setContentDescription("");
         info.setBoundsInParent(Chip.w);
         return;
      }

      info.setEnabled(enabled);
   }
}
