/*
 * Same shape as the default-package Step: ready always returns true.
 */
package WelneLix.api;

import hj.lang.point;

public class Step  {

    public boolean ready(Graph g, point p) {
	return true;
    }

}
