/*
 * Accepts a trace level and message, and discards both.
 */
package dorrevan.runtime;

public final class Trace {
    public static void line(int level, String s) {
    }
}
