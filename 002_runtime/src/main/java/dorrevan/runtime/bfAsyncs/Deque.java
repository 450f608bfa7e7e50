/*
 * Work-stealing deque contract: the owner pushes and pops at the bottom, thieves take from the
 * top.
 */
package dorrevan.runtime.bfAsyncs;

public interface Deque
{

    void pushBottom(Object o);

    Object popBottom();

    Object steal();

    boolean isEmpty();

    int size();

    /**
     * Empty is null, so a null result means nothing was available.
     */
    Object Empty = null;

    // Special value to indicate abort
    Object Abort = new Object();
}
