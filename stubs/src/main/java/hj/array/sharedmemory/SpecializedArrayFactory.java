// Stand-in for the language runtime's shared-memory array factory
// (hj.array.sharedmemory.SpecializedArrayFactory): makes the arrays of the array constructor.
package hj.array.sharedmemory;

import hj.array.Operator;
import hj.lang.IntReferenceArray;
import hj.lang.dist;

public class SpecializedArrayFactory {
    public static final SpecializedArrayFactory factory = new SpecializedArrayFactory();

    /**
     * An int array over d, each element set by init where one is given, else 0. The three flags
     * are what the translator passes ((1,0,0) with an initialiser, (1,1,0) without); this
     * one-memory stand-in needs none of them.
     */
    public IntReferenceArray IntArray(dist d, Operator.Pointwise init, boolean f1, boolean f2, boolean f3) {
	return new IntReferenceArray(d, init);
    }
}
