/*
 * Presents the values of a KeyValueStore as a java.util.Collection without copying them. Reads,
 * removals and clear go straight to the store, so changes through either side show in the other.
 * Adding is unsupported. Every element is read as getEntry(i, 1), and the same selector 1 is
 * passed to StoreIterator and toArrayHelper.
 */
package app.ui;

import java.util.Collection;
import java.util.Iterator;

public final class MapValuesCollection implements Collection {

	public final KeyValueStore store;
	
	public MapValuesCollection(KeyValueStore store){
		this.store = store;
	}

	@Override
	public final boolean add(Object o){
		throw new UnsupportedOperationException();
	}

	@Override
	public final boolean addAll(Collection c){
		throw new UnsupportedOperationException();
	}

	@Override
	public final void clear(){
		store.clearEntries();
	}

	@Override
	public final boolean contains(Object o){
		return store.indexOfValue(o) >= 0;
	}

	@Override
	public final boolean containsAll(Collection c){
		for(Object o : c){
			if(!contains(o)) return false;
		}
		return true;
	}

	@Override
	public final boolean isEmpty(){
		return store.getSize() == 0;
	}

	@Override
	public final Iterator iterator(){
		return new StoreIterator(store, 1);
	}

	@Override
	public final boolean remove(Object o){
		// indexOfValue yields a single index, so only one matching entry is removed even when the
		// value occurs several times.
		int i = store.indexOfValue(o);
		if(i >= 0){
			store.removeAt(i);
			return true;
		}
		return false;
	}

	@Override
	public final boolean removeAll(Collection c){
		boolean r = false;
		int size = store.getSize();
		for(int i = 0; i < size; i++){
			if(c.contains(store.getEntry(i, 1))){
				// After a removal, i and size both step back, so slot i is read again. If later
				// entries move down one slot, none is skipped and the loop never reads past the
				// new end.
				store.removeAt(i);
				size--;
				i--;
				r = true;
			}
		}
		return r;
	}

	@Override
	public final boolean retainAll(Collection c){
		boolean r = false;
		int size = store.getSize();
		for(int i = 0; i < size; i++){
			if(!c.contains(store.getEntry(i, 1))){
				store.removeAt(i);
				size--;
				i--;
				r = true;
			}
		}
		return r;
	}

	@Override
	public final int size(){
		return store.getSize();
	}

	@Override
	public final Object[] toArray(){
		final int size = store.getSize();
		Object[] r = new Object[size];
		for(int i = 0; i < size; i++){
			r[i] = store.getEntry(i, 1);
		}
		return r;
	}

	@Override
	public final Object[] toArray(Object[] a){
		return store.toArrayHelper(a, 1);
	}

}
