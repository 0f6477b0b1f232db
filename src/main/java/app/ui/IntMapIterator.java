/*
 * Walks an IntMap's entries, reporting the zero key first and then each occupied slot in ascending
 * order, and reuses one IntMapEntry for every next call. index is -1 while the zero key is
 * pending, and advance moves to the next non-empty slot, recording whether one exists.
 * IntMap.iterator toggles canIterate, so a superseded iterator throws. remove deletes the last
 * returned entry by shifting later entries of its probe chain backward.
 */
package app.ui;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IntMapIterator implements Iterable, Iterator {
  public final IntMap map;
  public boolean hasNextEntry;
  public boolean canIterate = true;
  public int index;
  /**
   * -2 means there is nothing to remove, and -1 means the zero key was returned last.
   */
  public int lastReturned;
  public final IntMapEntry reusableEntry;

  public IntMapIterator(IntMap map) {
    this.map = map;
    this.reset();
    this.reusableEntry = new IntMapEntry();
  }

  public final void advance() {
    int[] keys = this.map.keys;
    int length = keys.length;

    do {
      this.index++;
      if (this.index >= length) {
        this.hasNextEntry = false;
        return;
      }
    } while(keys[this.index] == 0);

    this.hasNextEntry = true;
  }

  public final void reset() {
    this.lastReturned = -2;
    // index -1 stands for the zero key; without one, advance moves straight to the first occupied
    // slot.
    this.index = -1;
    if (this.map.hasZeroKey) {
      this.hasNextEntry = true;
    } else {
      this.advance();
    }

  }

  @Override
  public final boolean hasNext() {
    if (!this.canIterate) {
      throw new RuntimeException("#iterator() cannot be used nested.");
    } else {
      return this.hasNextEntry;
    }
  }

  @Override
  public final Object next() {
    if (!this.hasNextEntry) {
      throw new NoSuchElementException();
    } else if (!this.canIterate) {
      throw new RuntimeException("#iterator() cannot be used nested.");
    } else {
      IntMap map = this.map;
      int[] keys = map.keys;
      int i = this.index;
      if (i == -1) {
        this.reusableEntry.key = 0;
        this.reusableEntry.value = map.zeroValue;
      } else {
        this.reusableEntry.key = keys[i];
        this.reusableEntry.value = map.values[i];
      }

      this.lastReturned = i;
      this.advance();
      // The same entry object comes back on every call, so a caller keeping it across next sees
      // its key and value change.
      return this.reusableEntry;
    }
  }

  @Override
  public final void remove() {
    int i = this.lastReturned;
    // The zero key is removed from the map's fields, since it never occupies a slot.
    if (i == -1 && this.map.hasZeroKey) {
      this.map.hasZeroKey = false;
      this.map.zeroValue = null;
    } else {
      if (i < 0) {
        throw new IllegalStateException("next must be called before remove.");
      }

      IntMap map = this.map;
      int[] keys = map.keys;
      Object[] values = map.values;
      int mask = this.map.mask;
      int i2 = i + 1 & mask;

      // shift the following entries of the probe chain back into the freed slot
      int key;
      int slot;
      while((key = keys[i2]) != 0) {
        slot = this.map.hash(key);
        // An entry moves into the hole when it lies farther from its home slot than the hole does,
        // meaning its chain passes through the hole. With 8 slots, a hole at 3 and a key at 5
        // whose home is 2 give distances 3 and 1, so the key moves to 3 and 5 becomes the hole.
        if ((i2 - slot & mask) > (i - slot & mask)) {
          keys[i] = key;
          values[i] = values[i2];
          i = i2;
        }

        i2 = i2 + 1 & mask;
      }

      keys[i] = 0;
      values[i] = null;
      // When the hole has moved on, an entry now occupies the returned slot, and index is moved
      // back one slot.
      if (i != this.lastReturned) {
        --this.index;
      }
    }

    this.lastReturned = -2;
    this.map.size--;
  }

  @Override
  public final Iterator iterator() {
    return this;
  }
}
