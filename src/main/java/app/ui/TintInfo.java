package app.ui;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;

/**
 * Holds a tint list and a tint mode.
 */
public final class TintInfo {
	/**
	 * The flags record whether tint and tintMode hold a set value.
	 */
	public boolean hasTint, hasTintMode;

	public PorterDuff.Mode tintMode;
	public ColorStateList tint;
}
