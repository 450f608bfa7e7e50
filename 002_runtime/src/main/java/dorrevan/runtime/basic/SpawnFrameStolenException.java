/*
 * Thrown by Worker.popFrameAndThrowException when its deque pop returns null.
 */
package dorrevan.runtime.basic;

public final class SpawnFrameStolenException extends Exception {
       private static final long serialVersionUID = 1L;
}
