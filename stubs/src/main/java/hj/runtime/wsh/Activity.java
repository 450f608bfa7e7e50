// Stand-in for the work-sharing runtime's activity (hj.runtime.wsh.Activity): a task that a
// place runs once isHjTaskReady() says it may. An activity belongs to the finish that is innermost
// in the activity making it (or to that activity's own finish); a finish waits for the activities
// that belong to it and rethrows what they threw.
package hj.runtime.wsh;

import hj.runtime.wsh.clock.ClockRegMode;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public abstract class Activity extends hj.lang.activity {
    private static final ThreadLocal<Activity> current = new ThreadLocal<>();

    private final Finish finish;
    private final ArrayDeque<Finish> finishes = new ArrayDeque<>();
    private final List clocks;

    public Activity() {
	this(null);
    }

    /** An activity registered on the clocks of the given ClockRegModes. */
    public Activity(List clocks) {
	this.clocks = clocks;
	Activity parent = current.get();
	finish = parent == null ? null : parent.finishes.isEmpty() ? parent.finish : parent.finishes.peek();
	if (finish != null)
	    finish.join();
    }

    /** The activity the calling thread runs, or null. */
    public static Activity currentActivity() {
	return current.get();
    }

    public abstract void runHjTask();

    public abstract boolean isHjTaskReady();

    /** Runs the task in the calling thread; what it throws goes to its finish. */
    void run() {
	Activity outer = current.get();
	current.set(this);
	try {
	    runHjTask();
	} catch (Throwable t) {
	    if (finish == null)
		throw t;
	    finish.push(t);
	} finally {
	    current.set(outer);
	    if (clocks != null)
		for (Object rm : clocks)
		    ((ClockRegMode) rm).getClock().drop();
	    if (finish != null)
		finish.leave();
	}
    }

    /**
     * Runs the task in the calling thread as a whole program: inside a finish of its own, so this
     * returns once every activity it started has ended, and throws what they threw.
     */
    public void runAsProgram() {
	Activity outer = current.get();
	current.set(this);
	startFinish();
	try {
	    runHjTask();
	} catch (Throwable t) {
	    pushException(t);
	}
	try {
	    stopFinish();
	} finally {
	    current.set(outer);
	}
    }

    public void startFinish() {
	finishes.push(new Finish());
    }

    /** Adds t to what the innermost finish rethrows. */
    public void pushException(Throwable t) {
	finishes.peek().push(t);
    }

    /**
     * Waits for the activities of the innermost finish and closes it; if they threw, throws that
     * instead and leaves the finish to the stopFinish that the generated handler calls next.
     */
    public void stopFinish() {
	Finish f = finishes.peek();
	RuntimeException e = f.await();
	if (e == null)
	    finishes.pop();
	else
	    throw e;
    }

    /**
     * Registers the activity being made on the registration's clock, so that the clock does not
     * move on without it; the activity drops the registration when it ends.
     */
    public ClockRegMode checkClockUse(ClockRegMode rm) {
	rm.getClock().register();
	return rm;
    }

    private static final class Finish {
	private int count;
	private final List<Throwable> thrown = new ArrayList<>();
	private boolean rethrown;

	synchronized void join() {
	    count++;
	}

	synchronized void leave() {
	    if (--count == 0)
		notifyAll();
	}

	synchronized void push(Throwable t) {
	    thrown.add(t);
	}

	/** Waits until no activity of this finish runs; then what it must throw, the first time only. */
	synchronized RuntimeException await() {
	    boolean interrupted = false;
	    while (count > 0)
		try {
		    wait();
		} catch (InterruptedException e) {
		    interrupted = true;
		}
	    if (interrupted)
		Thread.currentThread().interrupt();
	    if (thrown.isEmpty() || rethrown)
		return null;
	    rethrown = true;
	    Throwable first = thrown.get(0);
	    for (Throwable t : thrown.subList(1, thrown.size()))
		first.addSuppressed(t);
	    if (first instanceof Error)
		throw (Error) first;
	    return first instanceof RuntimeException ? (RuntimeException) first : new RuntimeException(first);
	}
    }
}
