package ui.shape;

import android.graphics.Outline;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.google.android.material.imageview.ShapeableImageView;

import drawable.ShapeDrawable;

public final class ShapeOutlineProvider extends ViewOutlineProvider{
    public final ShapeableImageView shapeView;
    public final Rect bounds = new Rect();

    public ShapeOutlineProvider(ShapeableImageView shapeView){
        this.shapeView = shapeView;
    }

    @Override
    public final void getOutline(View view, Outline outline){
        ShapeableImageView shapeView = this.shapeView;
        if (shapeView.l == null){
            return;
        }
        // The outline drawable is created lazily from the view's shape
        if (shapeView.k == null){
            shapeView.k = new ShapeDrawable(shapeView.l);
        }
        shapeView.e.round(this.bounds);
        shapeView.k.setBounds(this.bounds);
        shapeView.k.getOutline(outline);
    }
}
