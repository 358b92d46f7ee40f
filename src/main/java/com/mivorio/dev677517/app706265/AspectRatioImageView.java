/*
 * Sizes an image view so the image keeps its own aspect ratio, optionally capped by a chosen
 * ancestor's size scaled by two ratios. The constructor reads the adjust bits, the ancestor id and
 * both ratios from attributes once. onMeasure then subtracts padding from the offered size and
 * shrinks that space to the scaled ancestor size when the ancestor is found. It then passes exact
 * specs, derived from the drawable's intrinsic size, to ImageView.onMeasure. Without a drawable,
 * an adjust bit or a positive intrinsic size, the original specs are passed on unchanged.
 */
package com.mivorio.dev677517.app706265;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    private final boolean adjustHeight;
    private final boolean adjustWidth;
    private final double heightRatio;
    private final int parentId;
    /**
     * Multiplies the ancestor's width when capping; heightRatio does the same for height. Both
     * default to 1.0.
     */
    private final double widthRatio;

    /**
     * Delegates with defStyle 0; this is the constructor used when the view is inflated from XML.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The adjust attribute is a bit set. Bit 1 scales the width, bit 2 scales the height, and
        // the value 3 scales both.
        adjustWidth = (array.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustHeight = (array.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // View.NO_ID means no ancestor is referenced.
        parentId = array.getResourceId(R.styleable.AspectRatioImageView_anchor, View.NO_ID);
        // When both ratios stay at 1.0, onMeasure skips the ancestor step even if an anchor id is
        // set.
        widthRatio = array.getFloat(R.styleable.AspectRatioImageView_ratioX, 1.0F);
        heightRatio = array.getFloat(R.styleable.AspectRatioImageView_ratioY, 1.0F);
        // Releases the attribute storage, so the array must not be read after this; all values are
        // already in fields.
        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Padding is removed from the offered size here and added back to each exact spec, so
        // scaling works on the content area only.
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
        if(parentId != View.NO_ID && (widthRatio != 1.0D || heightRatio != 1.0D))
        {
            // Limit the available size to the referenced ancestor's size scaled by the ratios. The
            // walk ends at the window's root, whose parent is not a view.
            for(ViewParent ancestor = getParent(); ancestor instanceof View; ancestor = ancestor.getParent())
            {
                View parent = (View)ancestor;
                // Only the nearest ancestor with a matching id is used, and the loop stops there
                // even if it has no layout params.
                if(parent.getId() == parentId)
                {
                    ViewGroup.LayoutParams layoutparams = parent.getLayoutParams();
                    if(layoutparams != null)
                    {
                        double maxWidth;
                        // MATCH_PARENT and WRAP_CONTENT are negative, so they fall back to the
                        // measured width. Example: a 400 px fixed width, widthRatio 0.5 and 20 px
                        // padding give maxWidth 180.
                        if(layoutparams.width > 0)
                            maxWidth = layoutparams.width * widthRatio - horizontalPadding;
                        else
                            maxWidth = parent.getMeasuredWidth() * widthRatio - horizontalPadding;
                        double maxHeight;
                        if(layoutparams.height > 0)
                            maxHeight = layoutparams.height * heightRatio - verticalPadding;
                        else
                            maxHeight = parent.getMeasuredHeight() * heightRatio - verticalPadding;
                        // A cap only ever shrinks the space, and a cap of 0 or less, such as a
                        // ratio times a zero size, is ignored.
                        if(maxHeight > 0.0D && availableHeight > maxHeight)
                            availableHeight = maxHeight;
                        if(maxWidth > 0.0D && availableWidth > maxWidth)
                            availableWidth = maxWidth;
                    }
                    break;
                }
            }
        }
        Drawable drawable = getDrawable();
        if(drawable != null)
        {
            if(adjustWidth && adjustHeight)
            {
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();
                if(drawableWidth > 0.0D && drawableHeight > 0.0D)
                {
                    // Example: 300 by 200 available with a 100 by 50 drawable gives scale min(3,
                    // 4) = 3, so the content becomes 300 by 150 before padding is added back.
                    double scale = Math.min(Math.abs(availableWidth / drawableWidth), Math.abs(availableHeight / drawableHeight));
                    // Adding 0.5 before the int cast rounds to the nearest pixel.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(scale * drawableWidth + 0.5D) + horizontalPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(scale * drawableHeight + 0.5D) + verticalPadding, MeasureSpec.EXACTLY));
                } else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else
            if(adjustWidth)
            {
                double drawableWidth = drawable.getIntrinsicWidth();
                if(drawableWidth > 0.0D)
                {
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(availableWidth * drawable.getIntrinsicHeight() / drawableWidth + 0.5D) + verticalPadding, MeasureSpec.EXACTLY));
                } else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else
            if(adjustHeight)
            {
                double drawableHeight = drawable.getIntrinsicHeight();
                if(drawableHeight > 0.0D)
                {
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(drawable.getIntrinsicWidth() * availableHeight / drawableHeight + 0.5D) + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else
            {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
