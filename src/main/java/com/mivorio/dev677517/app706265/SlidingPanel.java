/*
 * A LinearLayout that reads a panelDuration attribute and loads the fade animation once, in its
 * constructor. Its listener sets the panel to GONE when an animation ends. SavedState carries a
 * visibility value through a Parcel.
 */
package com.mivorio.dev677517.app706265;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    private int     duration = 300;
    private boolean hidden   = false;
    private Animation fadeAnimation = null;

    public SlidingPanel (Context context, AttributeSet attrs) {
        super(context, attrs);
        // 300 is kept when the attribute is not set.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        duration = a.getInt(R.styleable.SlidingPanel_panelDuration, 300);
        a.recycle();
        // Loaded once per view, so each animation run reuses the same Animation instance.
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * Uses GONE rather than INVISIBLE, so the panel stops taking layout space once an animation
     * this listener is attached to finishes.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {}
        @Override
        public void onAnimationEnd(Animation animation) {
            setVisibility(View.GONE);
        }
        @Override
        public void onAnimationRepeat(Animation animation) {}
    };


    /**
     * Keeps the superclass view state and adds one int for visibility.
     */
    static class SavedState extends BaseSavedState {
        int visibility;

        private SavedState(Parcel in) {
            super(in);
            // Must read in the same order writeToParcel writes: superclass state first, then the
            // visibility int.
            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        /**
         * Parcelable requires this static field to rebuild SavedState objects and arrays from a
         * Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {

            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
