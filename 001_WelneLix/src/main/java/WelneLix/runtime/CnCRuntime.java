/*
 * Keeps one tag implementation per tag collection, built from the list given to the constructor.
 * PutTag records the point in the matching implementation, then spawns an async task at the
 * current place that runs the closure.
 */
package WelneLix.runtime;

import WelneLix.api.Closure;
import WelneLix.api.Graph;
import WelneLix.api.TagCollection;

import hj.lang.point;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class CnCRuntime {
    public final static boolean allowDuplicateTags = false;
    Hashtable tagCollections = new Hashtable();
    Graph g;

    public CnCRuntime(ArrayList a, Graph g) {
	this.g = g;
	for (Iterator it = a.iterator(); it.hasNext();) {
	    // Each list element must be a TagCollection, or this cast throws.
	    TagCollection tc = (TagCollection) it.next();
	    tagCollections.put(tc, new TagCollectionImplementation(tc.name(),
								   allowDuplicateTags));
	}
    }

    /**
     * tc must be one of the constructor's collections, or the lookup yields null.
     */
    public void PutTag(point p, final TagCollection tc, final Closure closure) {
	((TagCollectionImplementation) tagCollections.get(tc)).Put(p);
	hj.lang.Runtime.asPlace(hj.lang.Runtime.here()).runAsync(new CnCRuntimeTask(this, closure));
    }
}
