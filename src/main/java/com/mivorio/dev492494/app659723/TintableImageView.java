/*
 * Tints an ImageView's drawable with a color filter chosen from a ColorStateList by the view's
 * current drawable state. The list comes from the tintColors XML attribute at construction, or
 * from setTintList. Whenever the drawable state changes and the list is stateful,
 * drawableStateChanged recomputes the color.
 */
package com.mivorio.dev492494.app659723;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    /**
     * SRC_IN is the default mode and stays in effect for tints from XML, because
     * readTintAttributes never changes the mode.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        readTintAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        readTintAttributes(context, attrs, defStyle);
    }

    private void applyTint() {
        if (tintList != null) {
            // When no state in the list matches, the fallback color is 0, which is fully
            // transparent.
            int stateColor = tintList.getColorForState(this.getDrawableState(), 0);
            setColorFilter(stateColor, tintMode);
        }
    }

    private void readTintAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        if (context != null) {
            try {
                // If a referenced color resource cannot be found, the NotFoundException is caught
                // and the view is left untinted.
                TintTypedArray tintArray = TintTypedArray.obtainStyledAttributes(context, attrs, ResourceIds.StyleableAttrs.TintableImageView, defStyleAttr, 0);

                // tintColors is read first as a resource reference. If it is not one, it is read
                // as an inline color list.
                int colorsResId = tintArray.getResourceId(R.styleable.TintableImageView_tintColors, 0);
                if (colorsResId != 0)
                    tintList = AppCompatResources.getColorStateList(context, colorsResId);
                else
                    tintList = tintArray.getColorStateList(R.styleable.TintableImageView_tintColors);

                // The typed array is recycled once both reads are done and before the tint is
                // applied.
                tintArray.recycle();

                applyTint();
            } catch (Resources.NotFoundException ignored) {
            }
        }
    }

    public final void setTintList(ColorStateList tintList, PorterDuff.Mode tintMode) {
        this.tintList = tintList;
        this.tintMode = tintMode;

        // Passing a null list clears the filter, but the given mode is still stored for later
        // calls.
        if (tintList != null) {
            int stateColor = tintList.getColorForState(this.getDrawableState(), 0);
            super.setColorFilter(stateColor, tintMode);
            // Invalidating forces a redraw with the new filter.
            this.invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Only a stateful list can yield a different color for the new state, so other lists skip
        // the recompute.
        if (tintList != null && tintList.isStateful())
            applyTint();
    }
}
