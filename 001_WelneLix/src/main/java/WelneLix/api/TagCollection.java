/*
 * A named collection into which tags, as points, are put without values.
 */
package WelneLix.api;

import hj.lang.point;

public interface TagCollection {
    public void Put(point p);
    public String name();
}
