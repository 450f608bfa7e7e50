/*
 * Base store backed by a concurrent map whose keys are points encoded as decimal strings. Each
 * coordinate of a point of rank at most three takes three decimal digits, stored as index plus
 * one, so a zero digit group marks an absent dimension.
 */
package WelneLix.runtime;

import hj.lang.point;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

public class Collection {
    protected ConcurrentHashMap map;
    /**
     * Largest index allowed, so index plus one fits in three digits, 1 through 999.
     */
    protected final static int MAX_DIM_INDEX = 998; // 0 through 1000-2 = 998
    protected final static int MAX_RANK = 3; // 3 dimensions max per point
    protected String name;

    public Collection(String name) {
	this.name = name;
	map = new ConcurrentHashMap(16, 0.75f, 16);
    }

    public void dumpContents(PrintStream ps) {
	ps.println("The contents of the collection " + name + ":");
	Enumeration e = map.keys();
	while (e.hasMoreElements()) {
	    // Keys are the Strings built by key, so this cast holds.
	    String s = (String) (e.nextElement());
	    Object o = map.get(s);
	    ps.println(s + " : " + o);
	}
    }

    /**
     * Inverse of point2int for rank-three codes: 3002001 gives (0,1,2); a lower-rank code yields
     * -1 in its unused slots, so 5 gives (4,-1,-1).
     */
    protected point int2point(int i) {
	int[] indices = new int[MAX_RANK];
	indices[0] = (i % 1000) - 1;
	i = i / 1000;
	indices[1] = (i % 1000) - 1;
	indices[2] = (i / 1000) - 1;
	return point.factory.point(indices[0], indices[1], indices[2]);
    }

    protected int point2int(point p) {
	if (p.rank > MAX_RANK) {
	    throw new IndexOutOfBoundsException(name + ": Point p = " + p +
						" has rank > MAX_RANK = " +
						MAX_RANK + "???");
	}
	int sum = 0;
	int shift = 1;
	for (int i = 0; i < p.rank; i++)
	    {
		int ind = p.get(i);
		if (ind < 0) {
		    throw new 
			IndexOutOfBoundsException(name + ": Point p = " + p +
						  " has an index < 0 ???");
		}
		if (ind > MAX_DIM_INDEX) {
		   throw new 
		       IndexOutOfBoundsException(name + ": Point p = " + p +
						" has an index > MAX_DIM_INDEX = " +
						 MAX_DIM_INDEX + "???");
		}
		// Example: (0,1,2) sums 1*1 + 2*1000 + 3*1000000 = 3002001.
		sum += (ind + 1) * shift;
		shift *= 1000;
	    }
	return sum;
    }

    /**
     * The map key of p: point2int as a String, since dumpContents reads the keys as Strings.
     */
    protected String key(point p) {
	return String.valueOf(point2int(p));
    }
}
