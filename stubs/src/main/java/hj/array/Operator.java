// Stand-in for the language runtime's array operators (hj.array.Operator): Pointwise, the
// initialiser an array constructor applies at each point of the array's distribution.
package hj.array;

import hj.lang.point;

public interface Operator {
    abstract class Pointwise {
	/** The int element at p, given the element's current value i. */
	public abstract int apply(point p, int i);
    }
}
