// Stand-in for the language runtime's entry point (hj.lang.Runtime): one place, here.
package hj.lang;

import hj.runtime.wsh.Place;

public class Runtime {
    private static final Place here = new Place();

    public static Place here() {
	return here;
    }

    /** The language-level view of a runtime place: the place itself. */
    public static place asPlace(place p) {
	return p;
    }
}
