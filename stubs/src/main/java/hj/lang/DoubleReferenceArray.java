// Stand-in for the language runtime's double array (hj.lang.DoubleReferenceArray): the array
// constructor looks it up when it picks the factory method for an array class; no example makes one.
package hj.lang;

public abstract class DoubleReferenceArray extends doubleArray {
}
