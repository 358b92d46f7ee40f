/*
 * An ImageView that tints its image with a color filter taken from a ColorStateList for the
 * current drawable state. Both constructors load the tintColor attribute and apply it at once.
 * drawableStateChanged reapplies the tint when the list is stateful, so pressed or selected states
 * change color. setTint replaces the list and the blend mode at runtime.
 */
package com.mivorio.dev677517.app706265;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    private ColorStateList tintList;
    /**
     * SRC_IN is used for tints loaded from XML. setTint can replace it.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadTintAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadTintAttributes(context, attrs, defStyle);
    }

    private void applyTint() {
        if (this.tintList != null) {
            // Uses color 0 when no entry in the list matches the current state.
            int tintColor = this.tintList.getColorForState(getDrawableState(), 0);
            setColorFilter(tintColor, this.tintMode);
        }
    }

    private void loadTintAttributes(Context context, AttributeSet attrs, int defStyle) {
        // If a resource is not found, the exception is caught here, so construction does not fail.
        try {
            if (context != null) {
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
                // A resource reference goes through AppCompatResources so that color-state-list
                // resources resolve. Otherwise the attribute is read as a direct color value.
                int resource = a.getResourceId(R.styleable.TintableImageView_tintColor, 0);
                if (resource != 0) {
                    this.tintList = android.support.v7.content.res.AppCompatResources.getColorStateList(context, resource);
                } else {
                    this.tintList = a.getColorStateList(R.styleable.TintableImageView_tintColor);
                }
                a.recycle();
                applyTint();
            }
        } catch (Resources.NotFoundException e) {
        }
    }

    public final void setTint(ColorStateList tintList, PorterDuff.Mode mode) {
        this.tintList = tintList;
        this.tintMode = mode;
        // A null list clears any filter, but the given mode is still stored for later.
        if (tintList != null) {
            int tintColor = tintList.getColorForState(getDrawableState(), 0);
            super.setColorFilter(tintColor, mode);
            // Requests a redraw so the new filter shows at once.
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A non-stateful list yields the same color in every state, so only stateful lists need
        // reapplying here.
        if (this.tintList != null && this.tintList.isStateful()) {
            applyTint();
        }
    }
}
