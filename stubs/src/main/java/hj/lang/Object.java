// Stand-in for the language runtime's root object (hj.lang.Object): the objects an isolated block
// names (Runtime.startIsolation).
package hj.lang;

public class Object {
}
