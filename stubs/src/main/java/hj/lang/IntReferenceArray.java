// Stand-in for the language runtime's int array (hj.lang.IntReferenceArray): one element per point
// of its distribution's region, kept in row-major order in one int[].
package hj.lang;

import java.util.Iterator;

import hj.array.Operator;

public class IntReferenceArray extends intArray {
    public final dist distribution;
    private final int[] elements;

    public IntReferenceArray(dist d, Operator.Pointwise init) {
	distribution = d;
	elements = new int[d.region.size()];
	if (init != null)
	    for (Iterator it = d.iterator(); it.hasNext();) {
		point p = (point) it.next();
		int k = offset(p);
		elements[k] = init.apply(p, elements[k]);
	    }
    }

    public int get(point p) {
	return elements[offset(p)];
    }

    public int get(int i) {
	return get(point.factory.point(i));
    }

    private int offset(point p) {
	return distribution.region.offset(p);
    }
}
