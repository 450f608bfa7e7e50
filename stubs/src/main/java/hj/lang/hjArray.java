// Stand-in for the language runtime's array (hj.lang.hjArray): a type the translator resolves.
package hj.lang;

public abstract class hjArray {
}
