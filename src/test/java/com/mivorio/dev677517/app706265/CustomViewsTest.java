/*
 * Robolectric tests for four custom views, each built from an attribute set made in the test. The
 * tests then measure, disable, animate or draw each view and check its size, color filter,
 * visibility or the texture limits it records.
 */
package com.mivorio.dev677517.app706265;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * An AspectRatioImageView showing a 200x100 drawable in an activity's window, capped by the
     * given anchor (null for none) at ratio 0.5 and measured with the given specs; returns its size.
     */
    private String measure(String adjust, int width, int widthMode, int height, int heightMode, String anchor) {
        // The adjust attribute takes a flag string: "width", "height" or both joined with "|".
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
        if (anchor != null) {
            // An anchor is only given together with ratioX 0.5, so the cap is half the anchor's
            // width.
            attrs.addAttribute(R.attr.anchor, anchor).addAttribute(R.attr.ratioX, "0.5");
        }
        AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        // The ancestor gets the content id and a fixed 400x400 size inside root. The view is added
        // to it only after root has become the activity's content, so the view sits in a window
        // when measured.
        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(android.R.id.content);
        FrameLayout root = new FrameLayout(context);
        root.addView(ancestor, new ViewGroup.LayoutParams(400, 400));
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(root);
        ancestor.addView(view);
        view.measure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void aspectRatioImageViewMeasuresToItsDrawablesRatio() {
        // Exact width 300 on a 200x100 drawable gives a height of 300 * 100 / 200 = 150.
        assertEquals("300x150", measure("width", 300, MeasureSpec.EXACTLY, 1000, MeasureSpec.AT_MOST, null));
        // Exact height 150 gives a width of 150 * 200 / 100 = 300.
        assertEquals("300x150", measure("height", 1000, MeasureSpec.AT_MOST, 150, MeasureSpec.EXACTLY, null));
        // Both at most 300: the 2:1 ratio fits the full width, 300, and the height then comes to
        // 150.
        assertEquals("300x150", measure("width|height", 300, MeasureSpec.AT_MOST, 300, MeasureSpec.AT_MOST, null));
        // The ancestor's fixed width of 400 at ratio 0.5 caps the width at 200.
        assertEquals("200x100", measure("width|height", 300, MeasureSpec.AT_MOST, 300, MeasureSpec.AT_MOST, "@android:id/content"));
        // An anchor that no ancestor has leaves the size uncapped.
        assertEquals("300x150", measure("width|height", 300, MeasureSpec.AT_MOST, 300, MeasureSpec.AT_MOST, "@android:id/list"));
    }

    @Test
    public void tintableImageViewChangesTintWithItsState() {
        TintableImageView view = new TintableImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tintColor, "@android:color/primary_text_dark").build());
        // The expected colors come from the same list and the view's own drawable state, so the
        // test doesn't depend on the actual color values.
        ColorStateList list = context.getResources().getColorStateList(android.R.color.primary_text_dark, null);
        int enabled = list.getColorForState(view.getDrawableState(), 0);
        // The tint is applied as an SRC_IN color filter.
        assertEquals(new PorterDuffColorFilter(enabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        view.setEnabled(false);
        int disabled = list.getColorForState(view.getDrawableState(), 0);
        // Without this check the test would also pass if the list held the same color for both
        // states.
        assertTrue(enabled != disabled);
        assertEquals(new PorterDuffColorFilter(disabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    @Test
    public void slidingPanelFadesOutAndHidesAtTheEnd() {
        SlidingPanel panel = new SlidingPanel(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.panelDuration, "500").build());
        // The animation is read from a private field by reflection, and the panel's own listener
        // is attached so its end callback runs.
        Animation fade = ReflectionHelpers.getField(panel, "fadeAnimation");
        fade.setAnimationListener(panel.animationListener);
        panel.startAnimation(fade);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Idling 100 ms past the set duration lets the animation finish and the listener hide the
        // panel.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(fade.getDuration() + 100));
        assertEquals(View.GONE, panel.getVisibility());
        Transformation end = new Transformation();
        // At start time plus duration the fade is complete, so alpha is 0.
        fade.getTransformation(fade.getStartTime() + fade.getDuration(), end);
        assertEquals(0f, end.getAlpha(), 0f);
    }

    @Test
    public void maxTextureSizeLinearLayoutRecordsLimitsOnFirstHardwareDraw() {
        // The limits are static, so they are reset first to keep earlier draws from affecting this
        // test.
        TextureLimits.maxWidth = TextureLimits.maxHeight = 0;
        MaxTextureSizeLinearLayout software = new MaxTextureSizeLinearLayout(context, Robolectric.buildAttributeSet().build());
        // A plain Canvas isn't hardware accelerated: no limits are recorded, yet the layout still
        // stops drawing afterwards.
        software.draw(new Canvas());
        assertEquals(0, TextureLimits.maxWidth);
        assertTrue(software.willNotDraw());

        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(context, Robolectric.buildAttributeSet().build());
        assertFalse(layout.willNotDraw());
        // This canvas poses as hardware accelerated with 4096x2048 limits; the layout copies both
        // values on its first draw.
        layout.draw(new Canvas() {
            @Override public boolean isHardwareAccelerated() { return true; }
            @Override public int getMaximumBitmapWidth() { return 4096; }
            @Override public int getMaximumBitmapHeight() { return 2048; }
        });
        assertEquals(4096, TextureLimits.maxWidth);
        assertEquals(2048, TextureLimits.maxHeight);
        assertTrue(layout.willNotDraw());
    }
}
