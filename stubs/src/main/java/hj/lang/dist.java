// Stand-in for the language runtime's distribution (hj.lang.dist): the points of a region, each
// mapped to a place, made through dist.factory; it iterates the points of its region.
package hj.lang;

import java.util.Iterator;

public final class dist {
    public static final factory factory = new factory();

    public final region region;
    private final place place;

    private dist(region region, place place) {
	this.region = region;
	this.place = place;
    }

    public Iterator<point> iterator() {
	return region.iterator();
    }

    /** The place the point p is mapped to. */
    public place get(point p) {
	return place;
    }

    public static class factory {
	/** The distribution of the points of r, all at the place p. */
	public dist constant(region r, place p) {
	    return new dist(r, p);
	}
    }
}
