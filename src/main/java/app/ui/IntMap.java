/*
 * Open-addressing hash map from int keys to objects with linear probing. A 0 in the key array
 * marks a free slot, so key 0 is held apart in hasZeroKey and zeroValue. The table size is a power
 * of two: mask wraps probe indices and shift selects the top bits of a multiplicative hash. put
 * doubles and rehashes the table once size reaches threshold, 80% of capacity. Iteration uses two
 * reused IntMapIterator instances, and removal through the iterator shifts later entries back so
 * probe chains stay unbroken.
 */
package app.ui;

import java.util.Iterator;

public final class IntMap implements Iterable {
  /**
   * Includes the zero key when present.
   */
  public int size;
  public int[] keys;
  public Object[] values;
  public int mask;
  /**
   * Leading zeros of mask as a 64-bit value, so the hash keeps exactly log2(capacity) bits, e.g.
   * 16 slots give mask 15, shift 60 and a 4-bit index.
   */
  public int shift;
  public int threshold;
  public boolean hasZeroKey;
  public Object zeroValue;
  /**
   * Both iterators are created on the first iterator call and reused after that.
   */
  public IntMapIterator iterator;
  public IntMapIterator secondIterator;

  public IntMap(int initialCapacity) {
    int tableSize = TableSizes.nextPowerOfTwo(initialCapacity);
    // The mask below wraps correctly only for a power-of-two size; 16 slots give threshold 12.
    this.threshold = (int)(tableSize * 0.8f);
    this.mask = tableSize - 1;
    this.shift = Long.numberOfLeadingZeros(this.mask);
    this.keys = new int[tableSize];
    this.values = new Object[tableSize];
  }

  public final Object get(int key) {
    Object value = null;

    if (key == 0) {
      // Key 0 never enters the arrays, because 0 marks an empty slot there.
      value = hasZeroKey ? zeroValue : null;
    } else {
      int index = this.findSlot(key);
      if (index >= 0) {
        value = this.values[index];
      }
    }

    return value;
  }

  // returns the slot of the key, or -(free slot + 1) when it is absent
  public final int findSlot(int key) {
    int[] keyTable = this.keys;

    int indexMaybe;
    int v;
    // Probing starts at the key's hash and steps one slot at a time, wrapping by mask, until it
    // finds the key or an empty slot. Keeping threshold below capacity keeps an empty slot, so the
    // loop ends.
    for(indexMaybe = this.hash(key); true; indexMaybe &= this.mask) {
      v = keyTable[indexMaybe];
      if (v == 0) {
        // Encoded as -(slot + 1), so slot 0 becomes -1 and can't be confused with a found index 0.
        indexMaybe++;
        return -indexMaybe;
      }

      if (v == key) {
        return indexMaybe;
      }

      indexMaybe++;
    }
  }

  public final Object put(int key, Object value) {
    if (key == 0) {
      Object previousZeroValue = this.zeroValue;
      this.zeroValue = value;
      if (!this.hasZeroKey) {
        this.hasZeroKey = true;
        ++this.size;
      }

      return previousZeroValue;
    } else {
      int index = this.findSlot(key);
      if (index >= 0) {
        Object previousValue = this.values[index];
        this.values[index] = value;
        return previousValue;
      } else {
        // Decodes the free slot reported by findSlot.
        index = -(index + 1);
        this.keys[index] = key;
        this.values[index] = value;
        // Growth doubles the table, e.g. 16 slots resize at 12 entries to 32 slots with threshold
        // 25.
        if (++this.size >= this.threshold) {
          int newCapacity = this.keys.length << 1;
          int oldCapacity = this.keys.length;
          this.threshold = (int)(newCapacity * 0.8f);
          this.mask = newCapacity - 1;
          this.shift = Long.numberOfLeadingZeros(this.mask);
          int[] oldKeys = this.keys;
          Object[] oldValues = this.values;
          this.keys = new int[newCapacity];
          this.values = new Object[newCapacity];
          if (this.size > 0) {
            for(int i = 0; i < oldCapacity; ++i) {
              int key2 = oldKeys[i];
              if (key2 != 0) {
                Object value2 = oldValues[i];
                // Each non-zero key is reinserted at its hash under the new shift, probing past
                // occupied slots; keys are already distinct, so no comparison is needed.
                int slot = this.hash(key2);

                while(this.keys[slot] != 0) {
                  ++slot;
                  slot &= this.mask;
                }

                this.keys[slot] = key2;
                this.values[slot] = value2;
              }
            }
          }
        }

        return null;
      }
    }
  }

  @Override
  public final boolean equals(Object obj) {
    if (obj == this) {
      return true;
    } else if (!(obj instanceof IntMap)) {
      return false;
    } else {
      IntMap other = (IntMap)obj;
      if (other.size != this.size) {
        return false;
      } else if (other.hasZeroKey != this.hasZeroKey) {
        return false;
      } else {
        if (this.hasZeroKey) {
          if (other.zeroValue == null) {
            if (this.zeroValue != null) {
              return false;
            }
          } else if (!other.zeroValue.equals(this.zeroValue)) {
            return false;
          }
        }

        int[] keys = this.keys;
        Object[] values = this.values;
        int i = 0;

        for(int len = keys.length; i < len; ++i) {
          int key = keys[i];
          if (key != 0) {
            Object value = values[i];
            Object value2;
            // value2 is other's value for the key, or NULL_MARKER when the key is absent there; a
            // null entry matches only when value2 is null.
            if (value == null) {
              if (key == 0) {
                value2 = other.hasZeroKey ? other.zeroValue : ConstructorCache.NULL_MARKER;
              } else {
                int slot = other.findSlot(key);
                value2 = slot >= 0 ? other.values[slot] : ConstructorCache.NULL_MARKER;
              }

              if (value2 != null) {
                return false;
              }
            } else if (!value.equals(other.get(key))) {
              return false;
            }
          }
        }

        return true;
      }
    }
  }

  @Override
  public final int hashCode() {
    // Entries are combined by addition, so the result doesn't depend on slot order or capacity;
    // equal contents hash alike.
    int h = this.size;
    if (this.hasZeroKey && this.zeroValue != null) {
      h += this.zeroValue.hashCode();
    }

    int[] keys = this.keys;
    Object[] values = this.values;
    int i = 0;

    for(int n = keys.length; i < n; ++i) {
      int key = keys[i];
      if (key != 0) {
        h = key * 31 + h;
        Object value = values[i];
        if (value != null) {
          h += value.hashCode();
        }
      }
    }

    return h;
  }

  // two iterators are alternated so that a nested iteration is detected
  @Override
  public final Iterator iterator() {
    // A call while the current iterator is still usable hands out the other one and marks the
    // first unusable, so its next hasNext or next throws.
    if (this.iterator == null) {
      this.iterator = new IntMapIterator(this);
      this.secondIterator = new IntMapIterator(this);
    }

    IntMapIterator entryIterator;
    if (!this.iterator.canIterate) {
      this.iterator.reset();
      entryIterator = this.iterator;
      entryIterator.canIterate = true;
      this.secondIterator.canIterate = false;
    } else {
      this.secondIterator.reset();
      entryIterator = this.secondIterator;
      entryIterator.canIterate = true;
      this.iterator.canIterate = false;
    }

    return entryIterator;
  }

  @Override
  public final String toString() {
    // The zero key prints first, then entries in descending slot order. The first loop writes the
    // first entry without a comma, and the second loop continues from that index.
    if (this.size == 0) {
      return "[]";
    } else {
      StringBuilder buffer = new StringBuilder(32);
      buffer.append('[');
      int[] keys = this.keys;
      Object[] values = this.values;
      int i = keys.length;
      int key;
      if (this.hasZeroKey) {
        buffer.append("0=");
        buffer.append(this.zeroValue);
      } else {
        while(i-- > 0) {
          key = keys[i];
          if (key != 0) {
            buffer.append(key);
            buffer.append('=');
            buffer.append(values[i]);
            break;
          }
        }
      }

      while(i-- > 0) {
        key = keys[i];
        if (key != 0) {
          buffer.append(", ");
          buffer.append(key);
          buffer.append('=');
          buffer.append(values[i]);
        }
      }

      buffer.append(']');
      return buffer.toString();
    }
  }

  // multiplicative hashing; the top bits of the product select the slot
  public final int hash(int key) {
    return (int)(key * -7046029254386353131L >>> this.shift);
  }
}
