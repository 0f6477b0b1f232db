/*
 * A no-op Drawable that ignores alpha and color filters. Callers recognise it only by identity
 * with the shared instance.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Draws nothing. Used as a marker meaning "unchanged, nothing to crossfade", never as a real
 * background.
 */
public final class EmptyDrawable extends Drawable {
	@Override
	public final void draw(Canvas canvas) {
	}

	@Override
	public final void setAlpha(int alpha) {
	}

	@Override
	public final void setColorFilter(ColorFilter colorFilter) {
	}

	@Override
	public final int getOpacity() {
		// Reports TRANSPARENT, so nothing behind it is treated as covered.
		return PixelFormat.TRANSPARENT;
	}
}
