/*
 * Matches code points one at a time against a SparseTree whose children are keyed by code point,
 * moving currentNode down while matches continue. onCodePoint keeps the walk state between calls,
 * and reset returns it to the root. When a walk stops at a node carrying a value,
 * shouldAttachVariation uses that value's table and the last code point to decide whether a
 * one-code-point match still counts as a finished sequence.
 */
package app.ui;

import android.util.SparseArray;

import com.google.flatbuffers.Table;

import java.util.Arrays;

/**
 * Walks a tree of code point sequences. {@link #onCodePoint(int)} returns 1 when the code point
 * is not part of a sequence, 2 while a sequence is in progress and 3 when the preceding code
 * points ended a sequence, which is then kept in {@link #pendingNode}.
 */
public final class EmojiSequenceTracker {
    public final boolean checkVariation;
    /**
     * Searched with Arrays.binarySearch, so it must be sorted ascending; null makes every
     * one-code-point match count when checkVariation is set.
     */
    public final int[] variationSelectors;
    public int sequenceLength;
    public final SparseTree rootNode;
    /**
     * Set on every call, separators included, so shouldAttachVariation can see whether code point
     * 65039 came just before.
     */
    public int lastCodePoint;
    public int state = 1;
    public SparseTree currentNode;
    public SparseTree pendingNode;

    public EmojiSequenceTracker(SparseTree root, boolean variationSelection, int[] sortedVariationSelectors) {
        this.rootNode = root;
        this.currentNode = root;
        this.checkVariation = variationSelection;
        this.variationSelectors = sortedVariationSelectors;
    }

    public final int onCodePoint(int codePoint) {
        SparseArray children = currentNode.children;
        SparseTree match = children == null ? null : (SparseTree) children.get(codePoint);
        int result = 3;
        switch (state) {
            case 2:
                if (match != null) {
                    currentNode = match;
                    ++sequenceLength;
                    result = 2;
                } else {
                    // Only reached when no child matches; code point 65038 then abandons the
                    // sequence outright.
                    boolean isPreSeparator = codePoint == 65038;
                    if (isPreSeparator) {
                        reset();
                        result = 1;
                    } else {
                        boolean isSeparator = codePoint == 65039;
                        if (isSeparator) {
                            // Code point 65039 is passed over without moving currentNode or adding
                            // to sequenceLength.
                            result = 2;
                        } else if (currentNode.value != null) {
                            if (sequenceLength == 1) {
                                if (shouldAttachVariation()) {
                                    pendingNode = currentNode;
                                    reset();
                                } else {
                                    reset();
                                    result = 1;
                                }
                            } else {
                                // Example: a root child a with a child b holding a value, fed a,
                                // b, then an unmatched c: sequenceLength is 2, so b becomes
                                // pendingNode and 3 is returned, with the walk back at the root
                                // and c not matched against it.
                                pendingNode = currentNode;
                                reset();
                            }
                        } else {
                            reset();
                            result = 1;
                        }
                    }
                }
                break;
            default:
                // State 1, or any other value: a sequence starts only when currentNode has a child
                // for this code point.
                if (match != null) {
                    state = 2;
                    currentNode = match;
                    this.sequenceLength = 1;
                    result = 2;
                } else {
                    reset();
                    result = 1;
                }
                break;
        }
        lastCodePoint = codePoint;
        return result;
    }

    public final boolean shouldAttachVariation() {
        Table table = currentNode.value.getLocalReader();
        // Field slot 6 of the value's table; an offset of 0 means the field is absent and counts
        // as false.
        int offset = table.fieldOffset(6);
        boolean hasVariationSelector = offset != 0 && table.buffer.get(offset + table.position) != 0;
        if (hasVariationSelector) {
            return true;
        }
        boolean pendingSelector = lastCodePoint == 65039;
        if (pendingSelector) {
            return true;
        }
        if (!checkVariation) {
            return false;
        }
        if (variationSelectors == null) {
            return true;
        }
        int key = currentNode.value.codePointAt(0);
        return Arrays.binarySearch(variationSelectors, key) < 0;
    }

    public final void reset() {
        state = 1;
        currentNode = rootNode;
        sequenceLength = 0;
    }
}
