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
    private final double widthRatio;

    public AspectRatioImageView(Context context, AttributeSet attributeset) {
        this(context, attributeset, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attributeset, int i) {
        super(context, attributeset, i);
        TypedArray array = context.obtainStyledAttributes(attributeset, R.styleable.AspectRatioImageView, i, 0);
        // Attribute 0 is a bit set. Bit 1 scales the width, bit 2 scales the height, and the value
        // 3 scales both.
        i = array.getInt(0, 0);
        boolean flag;
        if((i & 1) == 1)
            flag = true;
        else
            flag = false;
        adjustWidth = flag;
        i = array.getInt(0, 0);
        boolean flag1;
        if((i & 2) == 2)
            flag1 = true;
        else
            flag1 = false;
        adjustHeight = flag1;
        // A value of -1 means no ancestor is referenced.
        parentId = array.getResourceId(1, -1);
        // Both ratios default to 1.0, and the ancestor cap is applied only when at least one ratio
        // differs from 1.
        widthRatio = array.getFloat(2, 1.0F);
        heightRatio = array.getFloat(3, 1.0F);
        array.recycle();
    }

    @Override
    protected void onMeasure(int i, int j) {
        android.view.View.MeasureSpec.getMode(i);
        android.view.View.MeasureSpec.getMode(j);
        android.view.View.MeasureSpec.getSize(i);
        android.view.View.MeasureSpec.getSize(j);
        int k1 = getPaddingLeft() + getPaddingRight();
        int l1 = getPaddingTop() + getPaddingBottom();
        // This is the space available for content, found by taking the padding off the spec size.
        double d = android.view.View.MeasureSpec.getSize(i) - k1;
        double d1 = android.view.View.MeasureSpec.getSize(j) - l1;
        if(parentId != -1 && (widthRatio != 1.0D || heightRatio != 1.0D))
        {
            // Limit the available size to the referenced ancestor's size scaled by the ratios. The
            // walk ends at the window's root, whose parent is not a view.
            for(ViewParent ancestor = getParent(); ancestor instanceof View; ancestor = ancestor.getParent())
            {
                View parent = (View)ancestor;
                if(parent.getId() == parentId)
                {
                    ViewGroup.LayoutParams layoutparams = parent.getLayoutParams();
                    if(layoutparams != null)
                    {
                        double d3;
                        // A fixed positive layout width is used before the measured width.
                        // match_parent and wrap_content are negative, so they fall back to the
                        // measured size. For example, 400 * 0.5 - 20 padding gives a cap of 180.
                        if(layoutparams.width > 0)
                            d3 = (double)layoutparams.width * widthRatio - (double)k1;
                        else
                            d3 = (double)parent.getMeasuredWidth() * widthRatio - (double)k1;
                        double d2;
                        if(layoutparams.height > 0)
                            d2 = (double)layoutparams.height * heightRatio - (double)l1;
                        else
                            d2 = (double)parent.getMeasuredHeight() * heightRatio - (double)l1;
                        // The cap can only shrink the space, never grow it, and a cap of zero or
                        // less is ignored.
                        if(d2 > 0.0D && d1 > d2)
                            d1 = d2;
                        if(d3 > 0.0D && d > d3)
                            d = d3;
                    }
                    // Only the nearest ancestor with the matching id is used.
                    break;
                }
            }
        }
        Drawable drawable = getDrawable();
        if(drawable != null)
        {
            if(adjustWidth && adjustHeight)
            {
                double d4 = drawable.getIntrinsicWidth();
                double d3 = drawable.getIntrinsicHeight();
                if(d4 > 0.0D && d3 > 0.0D)
                {
                    // Both sides use the same scale, the smaller of the two fits. With 300x300
                    // available and a 200x100 drawable, the scale is 1.5, giving 300x150 plus
                    // padding.
                    d4 = Math.min(Math.abs(d / d4), Math.abs(d1 / d3));
                    d3 = d4 * d3;
                    // 0x40000000 is MeasureSpec.EXACTLY, and adding 0.5 before the int cast rounds
                    // to the nearest pixel.
                    super.onMeasure(android.view.View.MeasureSpec.makeMeasureSpec((int)((d4 * (double)drawable.getIntrinsicWidth()) + 0.5D) + k1, 0x40000000), android.view.View.MeasureSpec.makeMeasureSpec((int)(d3 + 0.5D) + l1, 0x40000000));
                } else
                {
                    // A drawable with no intrinsic size, such as a colour, reports -1, so normal
                    // measuring is used.
                    super.onMeasure(i, j);
                }
            } else
            if(adjustWidth)
            {
                double d5 = drawable.getIntrinsicWidth();
                if(d5 > 0.0D)
                {
                    // The width comes from the incoming spec, and the height follows the
                    // drawable's aspect ratio. For example, a width of 300 with a 200x100 drawable
                    // gives a height of 150.
                    super.onMeasure(i, android.view.View.MeasureSpec.makeMeasureSpec((int)((d * (double)drawable.getIntrinsicHeight()) / d5 + 0.5D) + l1, 0x40000000));
                } else
                {
                    super.onMeasure(i, j);
                }
            } else
            if(adjustHeight)
            {
                double d6 = drawable.getIntrinsicHeight();
                if(d6 > 0.0D)
                {
                    super.onMeasure(android.view.View.MeasureSpec.makeMeasureSpec((int)(((double)drawable.getIntrinsicWidth() * d1) / d6 + 0.5D) + k1, 0x40000000), j);
                } else
                {
                    super.onMeasure(i, j);
                }
            } else
            {
                super.onMeasure(i, j);
            }
        } else
        {
            super.onMeasure(i, j);
        }
    }
}
