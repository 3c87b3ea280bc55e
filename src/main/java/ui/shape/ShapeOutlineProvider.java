/*
 * Gives a view its outline from a ShapeableImageView's shape appearance, so shadows and clipping
 * follow that shape. getOutline builds a MaterialShapeDrawable once, sizes it to the view's
 * content area inside the padding, and copies that drawable's outline into the one the system
 * passes in.
 */
package ui.shape;

import android.graphics.Outline;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;

public final class ShapeOutlineProvider extends ViewOutlineProvider{
    public final ShapeableImageView shapeView;
    /**
     * A single Rect is reused across calls, so getOutline allocates nothing for the bounds on each
     * pass.
     */
    public final Rect bounds = new Rect();
    public MaterialShapeDrawable shapeDrawable;

    public ShapeOutlineProvider(ShapeableImageView shapeView){
        this.shapeView = shapeView;
    }

    @Override
    public final void getOutline(View view, Outline outline){
        ShapeableImageView shapeView = this.shapeView;
        ShapeAppearanceModel model = shapeView.getShapeAppearanceModel();
        if (model == null){
            // With no shape model the outline is left as it was passed in.
            return;
        }
        // The outline drawable is created lazily from the view's shape
        if (shapeDrawable == null){
            shapeDrawable = new MaterialShapeDrawable(model);
        }
        // The outline covers the view's content area, inside its padding.
        this.bounds.set(shapeView.getPaddingLeft(), shapeView.getPaddingTop(),
                shapeView.getWidth() - shapeView.getPaddingRight(), shapeView.getHeight() - shapeView.getPaddingBottom());
        // Example: a 100 by 60 px view with 8 px padding on every side gives bounds of (8, 8, 92,
        // 52).
        shapeDrawable.setBounds(this.bounds);
        shapeDrawable.getOutline(outline);
    }
}
