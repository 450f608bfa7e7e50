package WelneLix.runtime;

import WelneLix.api.InputCollection;
import WelneLix.api.OutputCollection;

import hj.lang.point;

/**
 * Items keyed by point2int; awaitAndGet waits until its item is put.
 */
public class ItemCollectionImplementation extends Collection
    implements InputCollection, OutputCollection {

    public ItemCollectionImplementation(String name) {
	super(name);
    }

    /**
     * Stores o, wakes the waiting readers, and hands the runtime a no-op task so it checks
     * again the activities it holds back.
     */
    public void Put(point p, Object o) {
	// The notifyAll takes the lock, so it cannot fall between a reader's null check and its wait.
	map.put(key(p), o);
	synchronized (this) {
	    notifyAll();
	}
	hj.lang.Runtime.asPlace(hj.lang.Runtime.here()).runAsync(new ItemCollectionNoOpTask(this));
    }

    public Object Get(point p) {
	return map.get(key(p));
    }

    public boolean containsTag(point p) {
	return map.containsKey(key(p));
    }

    public Object awaitAndGet(point p) {
	String key = key(p);
	synchronized (this) {
	    Object o;
	    // notifyAll wakes every reader on any put, so each reader checks its own key again.
	    while ((o = map.get(key)) == null) {
		try {
		    wait();
		} catch (InterruptedException e) {
		    throw new RuntimeException(name + ": interrupted waiting for " + p, e);
		}
	    }
	    return o;
	}
    }
}
