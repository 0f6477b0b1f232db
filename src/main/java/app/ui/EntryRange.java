/*
 * Holds a range of ListNode items bounded by start and end, plus an entries map used for
 * membership and a weak map of live iterators. Equality, hashing and printing each walk the range
 * through a fresh iterator, and every iterator() call registers the iterator it returns.
 * contains() looks only at the keys of entries and never walks the nodes.
 */
package app.ui;

import java.util.HashMap;
import java.util.Iterator;
import java.util.WeakHashMap;

public final class EntryRange implements Iterable {
    public ListNode start;
    public ListNode end;
    // Live iterators, held weakly
    public WeakHashMap iterators = new WeakHashMap<>();
    public int modCount = 0;
    public HashMap entries = new HashMap<>();

    @Override
    public final boolean equals(Object o) {
        // Two ranges are equal only when their modCount values match and both walks give pairwise
        // equal items and end together. A null item matches only a null item.
        if (o != this) {
            if (o instanceof EntryRange) {
                EntryRange anotherRange = (EntryRange) o;
                if (this.modCount == anotherRange.modCount) {
                    Iterator i1 = iterator();
                    Iterator i2 = anotherRange.iterator();
                    while (i1.hasNext() && i2.hasNext()) {
                        Object item = i1.next();
                        Object other = i2.next();
                        if ((item == null && other != null) || (item != null && !item.equals(other))) {
                            return false;
                        }
                    }
                    if (i1.hasNext() || i2.hasNext()) {
                        return false;
                    }
                    return true;
                }
                return false;
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The sum of the item hashes does not depend on order, and ranges that equals accepts
        // yield the same items, so they hash alike.
        int hash = 0;
        Iterator i = iterator();
        while (i.hasNext()) {
            Object entry = i.next();
            hash += entry.hashCode();
        }
        return hash;
    }

    @Override
    public final Iterator iterator() {
        // The iterator is registered with a FALSE value. Because the map holds its keys weakly,
        // the entry goes away once callers drop the iterator.
        NodeDirection nodeIterator = new NodeDirection(this.start, this.end, 0);
        this.iterators.put(nodeIterator, Boolean.FALSE);
        return nodeIterator;
    }

    @Override
    public final String toString() {
        // For items a and b the result is "[a, b]", and an empty range gives "[]".
        StringBuilder sb = StringHelper.newStringBuilder("[");
        Iterator iter = iterator();
        while (iter.hasNext()) {
            Object item = iter.next();
            sb.append(item.toString());
            if (iter.hasNext()) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }

    public final boolean contains(Object item) {
        return this.entries.containsKey(item);
    }
}
