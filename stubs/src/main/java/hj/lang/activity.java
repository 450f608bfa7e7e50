// Stand-in for the language runtime's activity (hj.lang.activity): what
// Runtime.getCurrentActivity() returns; the work-sharing runtime's Activity is one.
package hj.lang;

public abstract class activity {
}
