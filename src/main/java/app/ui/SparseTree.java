/*
 * Trie keyed by code points. insertPath walks a GlyphReader's sequence from one position to
 * textEnd, creating a child node per code point as needed, and stores the reader on the node for
 * the final one.
 */
package app.ui;

import android.util.SparseArray;

public final class SparseTree {
  public GlyphReader info;
  public final SparseArray children;

  public SparseTree() {
    this.children = new SparseArray(1);
  }

  public SparseTree(int bits) {
    // Presizes the child array for 1024 entries.
    this.children = new SparseArray(1024);
  }

  public final void insertPath(GlyphReader info, int lastMatch, int textEnd) {
    SparseTree child = this.children == null ? null : (SparseTree) this.children.get(info.getCodepoint(lastMatch));
    if (child == null) {
      child = new SparseTree();
      this.children.put(info.getCodepoint(lastMatch), child);
    }

    // Positions lastMatch through textEnd inclusive each add one level, e.g. 2 to 4 gives three
    // nodes.
    if (textEnd > lastMatch) {
      child.insertPath(info, lastMatch + 1, textEnd);
    } else {
      child.info = info;
    }
  }
}
