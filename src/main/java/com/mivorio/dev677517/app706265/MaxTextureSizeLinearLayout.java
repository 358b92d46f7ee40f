/*
 * LinearLayout that reads the largest bitmap size a hardware-accelerated canvas accepts and stores
 * it in TextureLimits' static fields for other code to use.
 */
package com.mivorio.dev677517.app706265;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// ViewGroups skip onDraw by default, so drawing is enabled to get at least one pass.
		this.setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setWillNotDraw(false);
	}

	// Records the hardware canvas's maximum bitmap size on the first draw, then stops drawing
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (canvas.isHardwareAccelerated()) {
				TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
				TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
			}
		}

		// Turning drawing off after one pass stops repeat queries; software canvases and older
		// APIs leave the limits untouched.
		this.setWillNotDraw(true);
	}

}
