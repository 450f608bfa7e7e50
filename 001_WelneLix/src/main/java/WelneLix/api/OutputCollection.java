/*
 * Write side of a collection: stores an object under a point.
 */
package WelneLix.api;

import hj.lang.point;

public interface OutputCollection {
    public void Put(point p, Object o);
}
