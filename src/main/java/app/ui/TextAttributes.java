/*
 * Plain holder for text styling: text color, drawable tint, backgrounds, a drawable with its
 * constant state and a state hash, and line limits. maxLines and ellipsize both start at -1 until
 * they are set.
 */
package app.ui;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

public final class TextAttributes {
    public ColorStateList textColor;
    public Drawable.ConstantState drawableConstantState;
    public Drawable lineBackground;
    public int drawableStateHash;
    public ColorStateList drawableTint;
    public Drawable background;
    public Drawable drawable;
    public int maxLines = -1;
    public int ellipsize = -1;

    @Override
    public final String toString() {
        // drawableStateHash and drawableConstantState are not printed.
        return super.toString() + " lineBackground=" + this.lineBackground + " textColor=" + this.textColor + " drawableTint=" + this.drawableTint + " maxLines=" + this.maxLines + " background=" + this.background + " drawable=" + this.drawable + " ellipsize=" + this.ellipsize;
    }
}
