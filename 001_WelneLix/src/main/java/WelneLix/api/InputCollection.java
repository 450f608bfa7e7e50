package WelneLix.api;

import hj.lang.point;

/**
 * Read side of a point-keyed collection, offering both immediate and waiting reads.
 */
public interface InputCollection {

    /** 
	This Get() is a non-blocking read access.
    **/
    public Object Get(point p);

    public boolean containsTag(point p);

    /** 
	This is the blocking read access
    **/
    public Object awaitAndGet(point p);
}
