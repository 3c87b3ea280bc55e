/*
 * Reacts to chip font loading. Type 0 treats the target as a Chip and sets its text again, so the
 * new typeface is measured. Any other type treats the target as a ChipFontHolder: it marks the
 * text size dirty and tells the owning drawable to resize and redraw.
 */
package chip;

import android.graphics.Typeface;

import com.google.android.material.chip.Chip;

import font.FontFileReader;

import text.ChipFontHolder;
import text.ChipOwner;

public final class ChipFontCallback extends FontFileReader {
   public final int type;
   public final Object target;

   public ChipFontCallback(final int type, final Object target) {
      this.type = type;
      this.target = target;
   }

   private final void ignoreReason(int reason) {
   }

   @Override
   public final void onFontRetrieved(final Typeface typeface, final boolean fontResolvedSynchronously) {
      switch (this.type) {
         case 0:
            Chip chip = (Chip)this.target;
            ChipDrawable drawable = chip.e;
            // When the drawable draws its own text, that text is set again; otherwise the chip's
            // current text is. Layout and a redraw are then requested.
            CharSequence text = drawable.shouldDrawText ? drawable.text : chip.getText();
            chip.setText(text);
            chip.requestLayout();
            chip.invalidate();
            break;
         default:
            // Only an asynchronous result triggers the refresh; a synchronously resolved font
            // changes nothing here.
            if (!fontResolvedSynchronously) {
               ChipFontHolder holder = (ChipFontHolder)this.target;
               holder.textSizeDirty = true;
               ChipOwner owner = (ChipOwner)holder.ownerRef.get();
               if (owner != null) {
                  ChipDrawable ownerDrawable = (ChipDrawable)owner;
                  ownerDrawable.onSizeChange();
                  ownerDrawable.invalidateSelf();
               }
            }
      }

   }

   @Override
   public final void onFontRetrievalFailed(final int reason) {
      switch (this.type) {
         case 0:
            return;
         default:
            ChipFontHolder holder = (ChipFontHolder)this.target;
            holder.textSizeDirty = true;
            ChipOwner owner = (ChipOwner)holder.ownerRef.get();
            if (owner != null) {
               ChipDrawable ownerDrawable = (ChipDrawable)owner;
               ownerDrawable.onSizeChange();
               ownerDrawable.invalidateSelf();
            }
      }

   }
}
