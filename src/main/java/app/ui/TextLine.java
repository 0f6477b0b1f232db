/*
 * A plain mutable record of one text line's geometry and text range.
 */
package app.ui;

/**
 * One laid-out line of FastTextView. start and length index into the text buffer. left, right
 * and ellipsisX are relative to the text area, and fullWidth is the width before alignment.
 */
public final class TextLine {
	public float left;
	public float top;
	public float right;
	public float bottom;
	public int start;

	public int length;
	public float baseline;

	public float fullWidth;

	public boolean ellipsized;
	public float ellipsisX;

	@Override
	public final String
	toString() {
		// Width and height are computed here rather than stored, so they always follow the current
		// edges.
		return "TextLine@" + hashCode()
			+ " l=" + left
			+ " t=" + top
			+ " r=" + right
			+ " b=" + bottom
			+ " w=" + (right - left)
			+ " h=" + (bottom - top)
			+ " baseline=" + baseline
			+ " start=" + start
			+ " len=" + length
			+ " fullWidth=" + fullWidth
			+ " ellipsis=" + ellipsized
			+ " ellipsisX=" + ellipsisX
			;
	}
}
