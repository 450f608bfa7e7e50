// Stand-in for the language runtime's int array type (hj.lang.intArray): elements read by point
// or by indices.
package hj.lang;

public abstract class intArray {
    public abstract int get(point p);

    public abstract int get(int i);
}
