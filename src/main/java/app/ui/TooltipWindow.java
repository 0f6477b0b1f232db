/*
 * Builds a tooltip view from the abc_tooltip layout and prepares window layout params for it, and
 * hide() removes that view from the window manager. The view is inflated without a parent. The
 * params ask for a wrap-content, translucent application sub-panel that uses the tooltip animation
 * style. The bounds rectangle and both location arrays are allocated once, here in the
 * constructor.
 */
package app.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.lanvobex.audioplayer.unlock.R;

public final class TooltipWindow {
    public final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
    public final Rect bounds;
    public final int[] anchorLocation;
    public final int[] screenLocation;
    public final Context context;
    public final View contentView;
    public final TextView messageView;

    public TooltipWindow(Context context) {
        this.bounds = new Rect();
        this.anchorLocation = new int[2];
        this.screenLocation = new int[2];
        this.context = context;
        this.contentView = LayoutInflater.from(context).inflate(R.layout.abc_tooltip, null);
        this.messageView = (TextView) this.contentView.findViewById(R.id.message);
        this.layoutParams.setTitle(TooltipWindow.class.getSimpleName());
        this.layoutParams.packageName = context.getPackageName();
        this.layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL;
        this.layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        this.layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        this.layoutParams.format = PixelFormat.TRANSLUCENT;
        this.layoutParams.windowAnimations = R.style.Animation_AppCompat_Tooltip;
        // The tooltip takes neither focus nor touches.
        this.layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
    }

    public final void hide() {
        // A view without a parent is not attached to a window, so there is nothing to remove. The
        // early return keeps repeated hide() calls from reaching removeView.
        if (this.contentView.getParent() == null) {
            return;
        }
        ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).removeView(this.contentView);
    }
}
