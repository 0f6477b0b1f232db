/*
 * Decides whether a range of characters can be drawn by the device font. From API 23 the paint's
 * hasGlyph answers directly. Below it, glyphs whose sdkAdded is later than the running level are
 * rejected, and the text is judged by comparing its measured width and bounds with those of a
 * fixed two-character reference string, all drawn by the same paint at size 10.
 */
package app.ui;

import android.graphics.Rect;
import android.os.Build;
import android.text.TextPaint;

public final class GlyphSupport implements GlyphChecker {
    public final TextPaint paint = new TextPaint();

    public GlyphSupport() {
        paint.setTextSize(10f);
    }

    public final boolean canRender(CharSequence c, int start, int end, int sdkAdded) {
        if (Build.VERSION.SDK_INT < 23 && sdkAdded > Build.VERSION.SDK_INT) {
            return false;
        }
        // Thread-local builder reused by each call, cleared before the range start..end is copied
        // in.
        StringBuilder sb = builderCache.get();
        if (sb == null) {
            sb = new StringBuilder();
            builderCache.set(sb);
        }
        sb.setLength(0);
        for (int k = start; k < end; k++) {
            sb.append(c.charAt(k));
        }
        String text = sb.toString();
        if (Build.VERSION.SDK_INT >= 23) {
            return paint.hasGlyph(text);
        }
        int length = text.length();
        if (length == 1 && Character.isWhitespace(text.charAt(0))) {
            return true;
        }
        float missingWidth = paint.measureText("\udb3f\udffd");
        float mWidth = paint.measureText("m");
        float width = paint.measureText(text);
        if (width == 0.0f) {
            return false;
        }
        // A sequence that renders as a single glyph is narrower than its parts
        if (text.codePointCount(0, text.length()) > 1) {
            // Example: with m measuring 6, a two-code-point text wider than 12 is rejected, as is
            // one not narrower than the sum of its code points measured separately.
            if (width > mWidth * 2.0f) {
                return false;
            }
            float partsWidth = 0.0f;
            int next;
            for (int k = 0; k < length; k = next) {
                next = Character.charCount(text.codePointAt(k)) + k;
                partsWidth += paint.measureText(text, k, next);
            }
            if (width >= partsWidth) {
                return false;
            }
        }
        // Matching the reference string's width is not conclusive, so bounds are compared; the
        // text counts as renderable only when its bounds differ from the reference's.
        if (width == missingWidth) {
            ObjectPair bounds = (ObjectPair) PaintMetrics.rectPairs.get();
            if (bounds == null) {
                bounds = new ObjectPair(new Rect(), new Rect());
                PaintMetrics.rectPairs.set(bounds);
            } else {
                ((Rect) bounds.first).setEmpty();
                ((Rect) bounds.second).setEmpty();
            }
            paint.getTextBounds("\udb3f\udffd", 0, 2, (Rect) bounds.first);
            paint.getTextBounds(text, 0, length, (Rect) bounds.second);
            return !((Rect) bounds.first).equals(bounds.second);
        }
        return true;
    }

    public static final ThreadLocal<StringBuilder> builderCache = new ThreadLocal<>();
}
