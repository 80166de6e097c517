/*
 * A set whose elements are the keys of a WeakHashMap, so an element held nowhere else can be
 * reclaimed by the garbage collector and silently leave the set. Every key maps to the same
 * placeholder value. Queries, iteration and removals go straight to the map's key set view. add
 * and addAll check containsKey before put so they can report whether anything was new. Cloning is
 * refused.
 */
package app.collect;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.WeakHashMap;

public class WeakSet<E> extends AbstractSet<E> {
	/**
	 * Entries vanish once their key is only weakly reachable, so size and iteration can shrink
	 * between two calls with no removal in between.
	 */
	final WeakHashMap backingMap = new WeakHashMap();
	private final Object placeholder;

	public WeakSet() {
		super();
		// The placeholder stays null and is the value stored for every key.
		this.placeholder = null;
	}

	@Override
    public boolean add(E object) {
		// Throws NullPointerException for null before the map is touched, because a WeakHashMap
		// would otherwise accept a null key.
		object.getClass(); // Null pointer check.
		// Every key maps to the same null placeholder, so put's result cannot tell a new element.
		boolean added = !backingMap.containsKey(object);
		backingMap.put(object, placeholder);
		return added;
	}

	@Override
    public boolean addAll(Collection collection) {
		boolean changed = false;

		for (Iterator iterator = collection.iterator(); iterator.hasNext(); ) {
			Object element = iterator.next();
			// A single absent element is enough to return true: adding [a, b] to {a} returns true,
			// while adding [a] to {a} returns false.
			if (!backingMap.containsKey(element)) {
				changed = true;
			}
			backingMap.put(element, placeholder);
		}

		return changed;
	}
	
	@Override
    public void clear() {
		backingMap.clear();
	}

	@Override
    protected Object clone() throws CloneNotSupportedException {
		// Always throws, so the set cannot be copied through clone.
		throw new CloneNotSupportedException();
	}

	@Override
    public boolean contains(Object object) {
		return backingMap.containsKey(object);
	}

	@Override
    public boolean containsAll(Collection collection) {
		return backingMap.keySet().containsAll(collection);
	}

	@Override
    public boolean equals(Object object) {
		// Compares the backing map's key set with the argument.
		return backingMap.keySet().equals(object);
	}

	@Override
    public int hashCode() {
		return backingMap.keySet().hashCode();
	}

	@Override
    public boolean isEmpty() {
		return backingMap.keySet().isEmpty();
	}

	@Override
    public Iterator iterator() {
		// Removing through this iterator acts on the key set view and so removes the entry from
		// the map.
		return backingMap.keySet().iterator();
	}
	
	@Override
    public boolean remove(Object object) {
		return backingMap.keySet().remove(object);
	}

	@Override
    public boolean removeAll(Collection collection) {
		return backingMap.keySet().removeAll(collection);
	}
	
	@Override
    public boolean retainAll(Collection collection) {
		return backingMap.keySet().retainAll(collection);
	}
	
	@Override
    public int size() {
		return backingMap.keySet().size();
	}
	
	@Override
    public Object[] toArray() {
		return backingMap.keySet().toArray();
	}
	
	@Override
    public String toString() {
		return backingMap.keySet().toString();
	}

	@Override
    public Object[] toArray(Object[] array) {
		return backingMap.keySet().toArray(array);
	}
}
