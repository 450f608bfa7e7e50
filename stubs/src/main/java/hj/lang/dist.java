// Stand-in for the language runtime's distribution (hj.lang.dist): maps each of its points to a
// place; the kinds of distribution come with the code that makes them.
package hj.lang;

import java.util.Iterator;

public abstract class dist {
    /** The points of the distribution. */
    public abstract Iterator iterator();

    /** The place that point p is mapped to. */
    public abstract place get(point p);
}
