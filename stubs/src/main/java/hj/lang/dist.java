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

    /** The part of the distribution at the place p: all of it, or nothing for another place. */
    public dist restriction(place p) {
	return p == place ? this : new dist(hj.lang.region.factory.region(0, -1), p);
    }

    /** The part of the distribution over the points that are also in r. */
    public dist restriction(region r) {
	return new dist(region.intersection(r), place);
    }

    public static class factory {
	/** The distribution of the points of r, all at the place p. */
	public dist constant(region r, place p) {
	    return new dist(r, p);
	}
    }
}
