/*
 * Serves two jobs depending on which constructor built it, reusing the same fields for both. Built
 * with a View, owner is that view and dispatchNestedScroll forwards scroll deltas to the parent
 * chosen from firstParent or secondParent, reporting how far the view moved in its window. Built
 * with the three handlers, the fields hold those instead, and checkGlyphSupport casts owner to
 * GlyphSupport to answer, once per GlyphReader, whether its characters render. deleteSpanOnKey is
 * static and uses no fields.
 */
package app.ui;

import android.text.Editable;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;

import com.google.flatbuffers.Table;

public final class NestedScrollHelper {
    public boolean nestedEnabled;
    public Object firstParent;
    public Object secondParent;
    /**
     * Scratch consumed array, allocated on first use when a caller passes none and zeroed before
     * each dispatch.
     */
    public int[] scrollOffset;
    public Object owner;

    public NestedScrollHelper(View owner) {
        this.owner = owner;
    }

    /**
     * Keeps the delete handler in firstParent, the table source in secondParent and the glyph
     * checker in owner; checkGlyphSupport needs owner to be a GlyphSupport.
     */
    public NestedScrollHelper(
            TableSource source,
            DeleteHandler deleteHandler,
            GlyphChecker glyphChecker) {
        this.firstParent = deleteHandler;
        this.secondParent = source;
        this.owner = glyphChecker;
        this.nestedEnabled = false;
        this.scrollOffset = null;
    }

    /**
     * Deletes the span touching the cursor when nothing is selected and no modifier key is held.
     */
    public static boolean deleteSpanOnKey(Editable editable, KeyEvent event, boolean atEdgeOnly) {
        if (!KeyEvent.metaStateHasNoModifiers(event.getMetaState())) return false;
        int start = Selection.getSelectionStart(editable);
        int end = Selection.getSelectionEnd(editable);
        // Offsets of -1 mean no selection; that, like a non-empty range, returns false without
        // deleting.
        boolean rangeSelection = start == -1 || end == -1 || start != end;
        if (rangeSelection) return false;

        DeletableSpan[] spans = editable.getSpans(start, end, DeletableSpan.class);
        if (spans != null && spans.length > 0) {
            for (DeletableSpan span : spans) {
                int spanStart = editable.getSpanStart(span);
                int spanEnd = editable.getSpanEnd(span);
                // With atEdgeOnly, a span starting at the cursor matches, otherwise one ending
                // there does. A cursor strictly inside always matches. Only the first match is
                // deleted.
                if ((atEdgeOnly && spanStart == start) ||
                        (!atEdgeOnly && spanEnd == start) ||
                        (start > spanStart && start < spanEnd)) {
                    // Example: a span 4..9 with the cursor at 9 and atEdgeOnly false is removed
                    // along with its text, and true is returned.
                    editable.delete(spanStart, spanEnd);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Any type other than 0 or 1 gives null, which makes dispatchNestedScroll return false.
     */
    public final ViewParent getParentForType(int type) {
        switch (type) {
            case 0: return (ViewParent) firstParent;
            case 1: return (ViewParent) secondParent;
            default: return null;
        }
    }

    public final boolean dispatchNestedScroll(
            int dxConsumed,
            int dyConsumed,
            int dxUnconsumed,
            int dyUnconsumed,
            int[] offsetInWindow,
            int type,
            int[] consumed) {

        if (!nestedEnabled) {
            return false;
        }
        ViewParent parent = getParentForType(type);
        if (parent == null) {
            return false;
        }

        if (dxConsumed != 0 || dyConsumed != 0 || dxUnconsumed != 0 || dyUnconsumed != 0) {
            int startX = 0;
            int startY = 0;
            if (offsetInWindow != null) {
                ((View) this.owner).getLocationInWindow(offsetInWindow);
                startX = offsetInWindow[0];
                startY = offsetInWindow[1];
            }

            int[] consumedCopy = consumed;
            if (consumedCopy == null) {
                if (scrollOffset == null) {
                    scrollOffset = new int[2];
                }
                consumedCopy = scrollOffset;
                scrollOffset[0] = 0;
                scrollOffset[1] = 0;
            }

            LayoutStyleables.onNestedScroll(
                    parent,
                    (View) owner,
                    dxConsumed,
                    dyConsumed,
                    dxUnconsumed,
                    dyUnconsumed,
                    type,
                    consumedCopy);

            if (offsetInWindow != null) {
                ((View) owner).getLocationInWindow(offsetInWindow);
                // Example: owner at window y 300 before dispatch and 280 after leaves
                // offsetInWindow[1] at -20.
                offsetInWindow[0] -= startX;
                offsetInWindow[1] -= startY;
            }
            return true;
        } else if (offsetInWindow != null) {
            offsetInWindow[0] = 0;
            offsetInWindow[1] = 0;
        }
        return false;
    }

    public final boolean checkGlyphSupport(CharSequence text, int start, int end, GlyphReader glyphReader) {
        int cacheState = glyphReader.cacheGeneration;
        // 0 means not yet checked; the answer is stored as 2 for renderable or 1 for not, so
        // canRender runs once per reader.
        if (cacheState == 0) {
            GlyphSupport glyphSupport = (GlyphSupport) this.owner;
            Table table = glyphReader.getLocalReader();
            int offset = table.fieldOffset(8);
            // Field slot 8, passed as sdkAdded; when absent it is 0, which never fails canRender's
            // below-API-23 level check.
            short sdkAdded =
                    offset != 0 ? table.buffer.getShort(offset + table.position) : 0;
            boolean canRender = glyphSupport.canRender(text, start, end, sdkAdded);
            cacheState = canRender ? 2 : 1;
            glyphReader.cacheGeneration = cacheState;
        }
        return cacheState == 2;
    }
}
