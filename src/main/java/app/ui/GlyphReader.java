/*
 * Reads the fields of one entry in an offset-table buffer. The entry is found by index in a vector
 * of the source table, and each getter first places a per-thread TableCursor on it, then reads a
 * field through its slot offset. A field that is absent reads as 0.
 */
package app.ui;

import java.nio.ByteBuffer;

/**
 * Reads a glyph entry of a flat table: id, category and codepoints.
 */
public final class GlyphReader {
	public final TableSource source;
	public final int index;
	public volatile int cacheGeneration = 0;

	public GlyphReader(final TableSource source, final int index) {
		this.source = source;
		this.index = index;
	}

	public int getId() {
		final TableCursor reader = getLocalReader();

		// __offset returns 0 for an absent field; otherwise the value lies at that offset from the
		// entry's position.
		final int o = reader.__offset(4);
		return o != 0 ? reader.buffer.getInt(o + reader.position) : 0;
	}
	public int getCodepoint(final int index) {
		final TableCursor reader = getLocalReader();

		final int o = reader.__offset(16);
		if (o != 0) {
			final ByteBuffer buffer = reader.buffer;
			final int vector = o + reader.position;
			// The field stores a relative offset to a vector whose data starts 4 bytes past its
			// length word, and each codepoint is a 4-byte int, so index 2 reads 8 bytes into the
			// data; callers keep index below getCodepointCount().
			return buffer.getInt(index * 4 + (buffer.getInt(vector) + vector + 4));
		}
		return 0;
	}
	public int getCodepointCount() {
		final TableCursor reader = getLocalReader();

		final int o = reader.__offset(16);
		if (o != 0) {
			final int vector = o + reader.position;
			final int start = reader.buffer.getInt(vector) + vector;
			// The first int at the vector start is its element count.
			return reader.buffer.getInt(start);
		}
		return 0;
	}

	public short getCategory() {
		final TableCursor reader = getLocalReader();

		final int o = reader.__offset(14);
		return o != 0 ? reader.buffer.getShort(o + reader.position) : 0;
	}

	/** Positions the per-thread cursor at this entry of the source table */
	public TableCursor getLocalReader() {
		// One cursor per thread, created lazily and shared by every GlyphReader on that thread, so
		// threads never share cursor position.
		final ThreadLocal cursorCache = GlyphReader.cursorCache;
		TableCursor reader = (TableCursor)cursorCache.get();
		if (reader == null) {
			reader = new TableCursor();
			cursorCache.set(reader);
		}

		final BufferTable table = source.table;
		final int index = this.index;
		final int o = table.__offset(6);
		// If the vector is absent, the cursor is not re-initialised and keeps its previous
		// position.
		if (o != 0) {
			final int vector = o + table.position;
			// Follows the vector's relative offset, skips its 4-byte length, then takes the
			// index-th 4-byte slot, which itself holds a relative offset to the entry.
			final int element = index * 4 + (table.buffer.getInt(vector) + vector + 4);
			reader.init(table.buffer.getInt(element) + element, table.buffer);
		}
		return reader;
	}

	public static final ThreadLocal cursorCache = new ThreadLocal();

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append(super.toString());

		sb.append(", id:").append(Integer.toHexString(getId()));
		sb.append(", codepoints:");

		for (int i = 0, num = getCodepointCount(); i < num; i++) {
			sb.append(Integer.toHexString(getCodepoint(i))).append(" ");
		}

		return sb.toString();
	}
}
