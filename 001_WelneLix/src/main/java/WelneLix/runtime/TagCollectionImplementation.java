/*
 * Records each tag under its point2int key. Without allowDuplicates, a second put of the same key
 * throws and the first point stays.
 */
package WelneLix.runtime;

import hj.lang.point;

/**
 * Records the tags put into a tag collection, keyed by point2int.
 */
public class TagCollectionImplementation extends Collection {
    private final boolean allowDuplicates;

    public TagCollectionImplementation(String name, boolean allowDuplicates) {
	super(name);
	this.allowDuplicates = allowDuplicates;
    }

    public void Put(point p) {
	String key = key(p);
	if (allowDuplicates) {
	    map.put(key, p);
	} else if (map.putIfAbsent(key, p) != null) {
	    throw new IllegalArgumentException(name + ": Point p = " + p +
					       " is already a tag ???");
	}
    }
}
