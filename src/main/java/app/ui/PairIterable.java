/*
 * Hands out two cached PairIterator objects in turn, so repeated loops allocate nothing. Each call
 * resets the returned iterator to index 0 and marks it active while the other is marked inactive.
 * Calls therefore alternate: forward, reverse, forward.
 */
package app.ui;

import java.util.Iterator;

public final class PairIterable implements Iterable{
	public final SceneList sceneList;
	public PairIterator forwardIterator, reverseIterator;
	
	public PairIterable(SceneList sceneList){
		this.sceneList = sceneList;
	}
	
	@Override
	public final Iterator iterator(){
		if(forwardIterator == null){
			forwardIterator = new PairIterator(sceneList, true);
			reverseIterator = new PairIterator(sceneList, true);
		}
		if(!forwardIterator.active){
			forwardIterator.index = 0;
			forwardIterator.active = true;
			reverseIterator.active = false;
			return forwardIterator;
		}else{
			reverseIterator.index = 0;
			reverseIterator.active = true;
			forwardIterator.active = false;
			return reverseIterator;
		}
	}
	
}
