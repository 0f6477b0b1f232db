/*
 * Writes and seeks keyed entries in a Parcel, each laid out as a length int, a key int, then its
 * data. beginEntry records the entry start in offsets and reserves a zero length, which closeEntry
 * (also called by the next beginEntry) patches with the real size. seekKey walks the same layout
 * between startPosition and endPosition. nestedCopy builds a writer for a sub-range that shares
 * the parcel and the three caches.
 */
package app.ui;

import android.os.Parcel;
import android.util.SparseIntArray;

public final class ParcelTreeWriter extends TreeWriter {
  public final Parcel parcel;
  /**
   * Maps each key to the position of its length slot; writing a key twice keeps only the later
   * position.
   */
  public final SparseIntArray offsets = new SparseIntArray();
  /**
   * -1 means no entry is open, so closeEntry does nothing.
   */
  public int currentKey = -1;
  public int nextKey = -1;
  public final int startPosition;
  public final int endPosition;
  public int position;
  public final String indent;

  public ParcelTreeWriter(Parcel parcel) {
    this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new ReadCache(), new ReadCache(), new ReadCache());
  }

  public ParcelTreeWriter(Parcel parcel, int startPosition, int endPosition, String indent, ReadCache readCache, ReadCache writeCache, ReadCache parcelizerCache) {
    super(readCache, writeCache, parcelizerCache);
    this.parcel = parcel;
    this.startPosition = startPosition;
    this.endPosition = endPosition;
    this.position = startPosition;
    this.indent = indent;
  }

  @Override
  public final void closeEntry() {
    if (currentKey < 0) return;
    // Backfill the length slot written by beginEntry with the entry's final size
    int lengthPosition = offsets.get(currentKey);
    int dataPosition = parcel.dataPosition();
    parcel.setDataPosition(lengthPosition);
    parcel.writeInt(dataPosition - lengthPosition);
    parcel.setDataPosition(dataPosition);
  }

  @Override
  public final void beginEntry(int key) {
    closeEntry();
    currentKey = key;
    offsets.put(key, parcel.dataPosition());
    writeInt(0);
    writeInt(key);
  }

  @Override
  public final void writeInt(int value) {
    parcel.writeInt(value);
  }

  @Override
  public final void writeString(String value) {
    parcel.writeString(value);
  }

  @Override
  public final boolean seekKey(int key) {
    // Skips (length, key) entries until the key is found or a later key is reached
    while (position < endPosition) {
      if (nextKey == key) return true;
      // Keys are compared as decimal strings, so entries are expected in string order: seeking 9
      // passes over key 10, but seeking 10 stops at key 9.
      if (String.valueOf(nextKey).compareTo(String.valueOf(key)) > 0) return false;
      parcel.setDataPosition(position);
      int length = parcel.readInt();
      nextKey = parcel.readInt();
      // The stored length counts the header too, so this lands on the next entry's length slot.
      position += length;
    }
    return nextKey == key;
  }

  @Override
  public final TreeWriter nestedCopy() {
    // The child starts at the current write position and ends at the parent's endPosition if the
    // parent has not advanced, otherwise at the parent's position; the indent grows by two spaces.
    return new ParcelTreeWriter(parcel, parcel.dataPosition(), position == startPosition ? endPosition : position, indent + "  ", readCache, writeCache, parcelizerCache);
  }
}
