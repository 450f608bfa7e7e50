// Stand-in for the language runtime's generic array type (hj.lang.genericArray): the array constructor
// looks it up when it picks the factory method for an array class; no example makes one.
package hj.lang;

public abstract class genericArray {
}
