/*
 * Loads an ImageView's image and tint from styled attributes and applies tint to its drawable.
 * loadFromAttributes reads the source image, the tint list and the tint mode, while
 * setImageResource replaces the drawable and then calls applyImageTint. On API 21, applyImageTint
 * copies the view's own tint into imageTint and applies it by hand. On other levels, or when the
 * view has neither a tint list nor a mode, drawableTint is applied instead if it is set.
 */
package app.ui;

import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.ImageView;

public final class ImageViewTintHelper {
    public TintState drawableTint;
    public TintState imageTint;
    public int tintFlags = 0;
    public final ImageView view;

    public ImageViewTintHelper(ImageView view) {
        this.view = view;
    }

    public final void applyImageTint() {

        // The method returns early when there is no drawable, so tint is applied only to an
        // existing drawable after it has been prepared.
        Drawable imageDrawable = this.view.getDrawable();
        if (imageDrawable != null) {
            DrawableHelper.prepareDrawable(imageDrawable);
        }
        if (imageDrawable == null) {
            return;
        }

        // On API 21 the view's own image tint is applied to the drawable by hand
        boolean useViewTint = Build.VERSION.SDK_INT == 21;
        if (useViewTint) {
            if (this.imageTint == null) {
                this.imageTint = new TintState();
            }
            TintState tintInfo = this.imageTint;
            // imageTint is reused across calls, so it is cleared first; otherwise a tint left from
            // an earlier call would still be applied after the view dropped its tint.
            tintInfo.tint = null;
            tintInfo.hasTint = false;
            tintInfo.tintMode = null;
            tintInfo.hasTintMode = false;
            ColorStateList tintList = this.view.getImageTintList();
            if (tintList != null) {
                tintInfo.hasTint = true;
                tintInfo.tint = tintList;
            }
            PorterDuff.Mode mode = this.view.getImageTintMode();
            if (mode != null) {
                tintInfo.hasTintMode = true;
                tintInfo.tintMode = mode;
            }
            if (tintInfo.hasTint || tintInfo.hasTintMode) {
                TintUtils.applyTint(imageDrawable, tintInfo, this.view.getDrawableState());
                useViewTint = true;
            } else {
                useViewTint = false;
            }
            // Once the view's tint has been applied, drawableTint is skipped. With no view tint
            // list or mode, control falls through to drawableTint.
            if (useViewTint) {
                return;
            }
        }
        TintState tintInfo2 = this.drawableTint;
        if (tintInfo2 != null) {
            TintUtils.applyTint(imageDrawable, tintInfo2, this.view.getDrawableState());
        }
    }

    public final void loadFromAttributes(int defStyleAttr) {
        StyledAttributes attrs = StyledAttributes.obtain(this.view.getContext(), null, LayoutStyleables.IMAGE_VIEW_ATTRS, defStyleAttr);
        ImageView imageView = this.view;
        ViewHelper.saveAttributeData(imageView, imageView.getContext(), LayoutStyleables.IMAGE_VIEW_ATTRS, null, (TypedArray) attrs.typedArray, defStyleAttr);
        // The finally block recycles attrs even when a read throws.
        try {
            Drawable drawable = this.view.getDrawable();
            if (drawable == null) {
                // Index 1 is read only when the view has no drawable yet, and -1 stands for an
                // absent resource.
                int srcResId = attrs.getResourceId(1, -1);
                if (srcResId != -1) {
                    drawable = LayoutStyleables.getDrawable(this.view.getContext(), srcResId);
                    if (drawable != null) {
                        this.view.setImageDrawable(drawable);
                    }
                }
            }
            if (drawable != null) {
                DrawableHelper.prepareDrawable(drawable);
            }
            if (attrs.hasValue(2)) {
                ColorStateList tintList = attrs.getColorStateList(2);
                imageView.setImageTintList(tintList);
                // On API 21, when a tint list is present, the drawable is synced to the view's
                // drawable state and set on the view again.
                if (Build.VERSION.SDK_INT == 21) {
                    Drawable imageDrawable = imageView.getDrawable();
                    if (imageDrawable != null && imageView.getImageTintList() != null) {
                        if (imageDrawable.isStateful()) {
                            imageDrawable.setState(imageView.getDrawableState());
                        }
                        imageView.setImageDrawable(imageDrawable);
                    }
                }
            }
            if (attrs.hasValue(3)) {
                // Index 3 holds an int mode that parseTintMode converts, with null passed as its
                // default.
                int mode = attrs.getInt(3, -1);
                PorterDuff.Mode porterDuffMode = DrawableHelper.parseTintMode(mode, null);
                imageView.setImageTintMode(porterDuffMode);
                if (Build.VERSION.SDK_INT == 21) {
                    Drawable imageDrawable = imageView.getDrawable();
                    if (imageDrawable != null && imageView.getImageTintList() != null) {
                        if (imageDrawable.isStateful()) {
                            imageDrawable.setState(imageView.getDrawableState());
                        }
                        imageView.setImageDrawable(imageDrawable);
                    }
                }
            }
        } finally {
            attrs.recycle();
        }
    }

    public final void setImageResource(int resId) {
        // A resId of 0 clears the image. Any other ID loads and prepares the drawable, and both
        // paths reapply tint.
        if (resId != 0) {
            Drawable d = LayoutStyleables.getDrawable(this.view.getContext(), resId);
            if (d != null) {
                DrawableHelper.prepareDrawable(d);
            }
            this.view.setImageDrawable(d);
        } else {
            this.view.setImageDrawable(null);
        }
        applyImageTint();
    }
}
