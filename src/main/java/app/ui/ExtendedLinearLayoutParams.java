/*
 * LinearLayout layout params that can be built from XML attributes, from a width alone with height
 * fixed at WRAP_CONTENT, or from existing params.
 */
package app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class ExtendedLinearLayoutParams extends LinearLayout.LayoutParams {
    public ExtendedLinearLayoutParams(Context c, AttributeSet attrs) {
        super(c, attrs);
    }

    /**
     * Height is fixed at WRAP_CONTENT; only the width is given.
     */
    public ExtendedLinearLayoutParams(int width) {
        super(width, WRAP_CONTENT);
    }

    public ExtendedLinearLayoutParams(ViewGroup.LayoutParams source) {
        super(source);
    }
}
