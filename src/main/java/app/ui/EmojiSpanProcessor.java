/*
 * Marks emoji sequences in text with EmojiSpan objects and adds emoji metadata to an EditorInfo's
 * extras. scheduleInit posts an InitTask to the holder's scheduler and reports any failure to the
 * holder. addEmojiSpans walks code points through an EmojiSequenceTracker built from spanState's
 * table root node, and updateEditorInfo reads the compat table. Both volatile fields are used
 * without null checks, so they must be set before either method is called.
 */
package app.ui;

import android.os.BaseBundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.inputmethod.EditorInfo;

import com.google.flatbuffers.Table;

public final class EmojiSpanProcessor
    extends SpanProcessorBase {

    public volatile TableSource compat;
    public volatile NestedScrollHelper spanState;

    public EmojiSpanProcessor(ThemeHolder holder) {
        super(holder);
    }

    public final void scheduleInit() {
        try {
            InitTask task = new InitTask(this);
            ((ThemeHolder) holder).scheduler.post(task);
        } catch (Throwable e) {
            ((ThemeHolder) holder).reportError(e);
        }
    }

    /**
     * Returns the same object when it is already Spannable, a new SpannableString copy when spans
     * must be added to or removed from other text, and otherwise the original text unchanged.
     */
    public final CharSequence addEmojiSpans(CharSequence text, int rangeStart, int rangeEnd, int emojiReplaceStrategy, boolean expectInstanceOfEditable) {
        CharSequence original = text;
        // Reading the volatile field once keeps a single state for the whole call even if the
        // field is replaced concurrently.
        NestedScrollHelper state = spanState;
        boolean isWatched = text instanceof WatchedEditable;
        // Paired with endEdit in the finally block, so the edit bracket closes even if span work
        // throws.
        if (isWatched) {
            ((WatchedEditable) text).beginEdit();
        }
        Spannable spannable = null;
        CharSequence result = null;
        try {
            if (isWatched || (text instanceof Spannable)) {
                spannable = (Spannable) text;
                result = spannable;
            } else if (text instanceof Spanned) {
                Spanned spanned = (Spanned) text;
                // Plain Spanned text is copied only when an EmojiSpan boundary falls inside the
                // widened range; otherwise result stays null and copying waits until a new span is
                // actually added.
                if (spanned.nextSpanTransition(rangeStart - 1, rangeEnd + 1, EmojiSpan.class) <= rangeEnd) {
                    spannable = new SpannableString(text);
                    result = spannable;
                }
            }
            if (result != null) {
                // Drop existing spans in the range and widen the range to cover them
                EmojiSpan[] spans = spannable.getSpans(rangeStart, rangeEnd, EmojiSpan.class);
                if (spans != null && spans.length > 0) {
                    for (EmojiSpan span : spans) {
                        int spanStart = spannable.getSpanStart(span);
                        int spanEnd = spannable.getSpanEnd(span);
                        // A span that begins exactly at rangeEnd is kept, but every span still
                        // widens the range. For example, range 3..5 with a span at 1..4 removes
                        // that span and rescans 1..5.
                        if (spanStart != rangeEnd) {
                            spannable.removeSpan(span);
                        }
                        rangeStart = Math.min(spanStart, rangeStart);
                        rangeEnd = Math.max(spanEnd, rangeEnd);
                    }
                }
            }
            // An empty range, or a start at or past the text length, leaves the text untouched.
            if (rangeStart != rangeEnd && rangeStart < text.length()) {
                EmojiSequenceTracker sequenceTracker = new EmojiSequenceTracker(((TableSource) state.tableSource).rootNode, state.nestedEnabled, state.scrollOffset);
                int index = rangeStart;
                int codePoint = Character.codePointAt(text, index);
                int added = 0;
                end_while:
                while (true) {
                    int spanStart = index;
                    while (index < rangeEnd && added < Integer.MAX_VALUE) {
                        switch (sequenceTracker.onCodePoint(codePoint)) {
                            // Result 1 means no match: scanning restarts one code point after the
                            // sequence start, with that code point as the new start.
                            case 1:
                                // No match: skip one code point from the span start
                                index = Character.charCount(Character.codePointAt(text, spanStart)) + spanStart;
                                if (index < rangeEnd) {
                                    codePoint = Character.codePointAt(text, index);
                                }
                                continue end_while;
                            // Result 2 means the sequence is still growing, so the next code point
                            // is fed to the tracker.
                            case 2:
                                index += Character.charCount(codePoint);
                                if (index < rangeEnd) {
                                    codePoint = Character.codePointAt(text, index);
                                }
                                break;
                            // Result 3 is a completed match. A span is added when
                            // expectInstanceOfEditable is true or checkGlyphSupport returns false,
                            // and scanning resumes right after the match.
                            case 3:
                                if (expectInstanceOfEditable || !state.checkGlyphSupport(text, spanStart, index, sequenceTracker.pendingNode.glyph)) {
                                    if (result == null) {
                                        spannable = new SpannableString(text);
                                        result = spannable;
                                    }
                                    // Exclusive at both ends, so text typed at either edge stays
                                    // outside the span.
                                    spannable.setSpan(new EmojiSpan(sequenceTracker.pendingNode.glyph), spanStart, index, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    added++;
                                }
                                continue end_while;
                        }
                    }
                    // Reaching rangeEnd mid-sequence flushes the pending match when its node has a
                    // glyph and it spans more than one code point or shouldAttachVariation returns
                    // true.
                    if (sequenceTracker.state == 2 && sequenceTracker.currentNode.glyph != null && (sequenceTracker.sequenceLength > 1 || sequenceTracker.shouldAttachVariation())) {
                        if (added < Integer.MAX_VALUE && (expectInstanceOfEditable || !state.checkGlyphSupport(text, spanStart, index, sequenceTracker.currentNode.glyph))) {
                            if (result == null) {
                                spannable = new SpannableString(text);
                                result = spannable;
                            }
                            spannable.setSpan(new EmojiSpan(sequenceTracker.currentNode.glyph), spanStart, index, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                    // No span was added and none was copied, so the caller gets its own object
                    // back.
                    if (result == null) {
                        result = original;
                    }
                    return result;
                }
            }
            return original;
        } finally {
            if (isWatched) {
                ((WatchedEditable) text).endEdit();
            }
        }
    }

    public final void updateEditorInfo(EditorInfo outAttrs) {
        BaseBundle bundle = outAttrs.extras;
        Table table = compat.table;
        // Metadata version field, 0 when the table doesn't have it
        int offset = table.__offset(4);
        bundle.putInt("android.support.text.emoji.emojiCompat_metadataVersion", offset != 0 ? table.bb.getInt(offset + table.bb_pos) : 0);
        outAttrs.extras.putBoolean("android.support.text.emoji.emojiCompat_replaceAll", false);
    }
}
