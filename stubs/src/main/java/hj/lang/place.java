// Stand-in for the language runtime's place (hj.lang.place): where activities are run
// asynchronously, numbered in the order they are made.
package hj.lang;

import hj.runtime.wsh.Activity;

public abstract class place {
    private static final java.util.concurrent.atomic.AtomicInteger made = new java.util.concurrent.atomic.AtomicInteger();

    public final int id = made.getAndIncrement();

    public abstract void runAsync(Activity a);

    public String toString() {
	return "place " + id;
    }
}
