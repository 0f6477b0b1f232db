package app.ui;

import android.content.Context;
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
        Rect rect = new Rect();
        this.bounds = rect;
        int[] anchorLocation = new int[2];
        this.anchorLocation = anchorLocation;
        this.screenLocation = new int[2];
        this.context = context;
        // Inflated without a parent, so the window layout params set below size the view.
        View inflate = LayoutInflater.from(context).inflate(R.layout.abc_tooltip, null);
        this.contentView = inflate;
        this.messageView = (TextView) inflate.findViewById(R.id.message);
        this.layoutParams.setTitle(TooltipWindow.class.getSimpleName());
        this.layoutParams.packageName = context.getPackageName();
        // 1002 is TYPE_APPLICATION_SUB_PANEL, -2 is WRAP_CONTENT, and -3 is
        // PixelFormat.TRANSLUCENT.
        this.layoutParams.type = 1002;
        this.layoutParams.width = -2;
        this.layoutParams.height = -2;
        this.layoutParams.format = -3;
        this.layoutParams.windowAnimations = R.style.Animation_AppCompat_Tooltip;
        // 24 is FLAG_NOT_FOCUSABLE | FLAG_NOT_TOUCHABLE (8 | 16), so the tooltip takes neither
        // focus nor touches.
        this.layoutParams.flags = 24;
    }

    public final void hide() {
        // Hiding a tooltip that is not shown is a no-op, since removeView fails for a view the
        // window manager does not hold.
        boolean unattached = this.contentView.getParent() == null;
        if (unattached) {
            return;
        }
        ((WindowManager) this.context.getSystemService("window")).removeView(this.contentView);
    }
}
