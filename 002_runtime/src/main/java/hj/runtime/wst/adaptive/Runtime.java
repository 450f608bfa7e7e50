package hj.runtime.wst.adaptive;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

import dorrevan.runtime.Configuration;

/**
 * Owns the workers and the delayed asyncs not yet run. Worker 0 runs on the thread that calls
 * startWorkers.
 */
public class Runtime {

	private final Worker[] allWorkers;

	private final int numWorkers;

	/**
	 * Set when the closure owning the root frame ends; polled by every worker loop.
	 */
	public static volatile boolean done = false;

	/**
	 * Delayed asyncs in push order; workers take the first ready one.
	 */
	final ConcurrentLinkedQueue<DelayedAsync> delayedAsyncs = new ConcurrentLinkedQueue<DelayedAsync>();

	public Runtime(int numWorkers, boolean reserveBottom) {
		assert numWorkers > 0;
		this.numWorkers = numWorkers;
		allWorkers = new Worker[numWorkers];
		// done is static, so each new Runtime resets it.
		done = false;
	}

	public Runtime(int numWorkers, boolean reserveBottom, boolean reporting) {
		this(numWorkers, reserveBottom);
		// REPORTING is a static field, so it applies to every Runtime in the process.
		Configuration.REPORTING = reporting;
	}

	public void startWorkers(ActivationFrame mainAF) {
		// The root closure gets the outermost finish and ownsRoot, so its end sets done.
		Closure initClosure = new Closure(mainAF, null, new FinishTreeNode(null), true);
		allWorkers[0] = new Worker(0, this, initClosure);
		for (int i = 1; i < numWorkers; i++)
			allWorkers[i] = new Worker(i, this, null);
		for (int i = 1; i < numWorkers; i++)
			allWorkers[i].start();
		// run() rather than start(), so worker 0 executes the main frame on this thread.
		allWorkers[0].run();
		for (int i = 1; i < numWorkers; i++) {
			try {
				allWorkers[i].join();
			} catch (InterruptedException e) {
				i--; // try joining again with this worker
			}
		}
	}

	int getNumWorkers() {
		return numWorkers;
	}

	Worker getWorker(int i) {
		return allWorkers[i];
	}

	/**
	 * Claims the first delayed async, in push order, whose isReady holds; null if none.
	 */
	DelayedAsync takeReadyDelayedAsync() {
		// The queue's iterator tolerates concurrent adds and removes by other workers without
		// throwing.
		for (Iterator<DelayedAsync> it = delayedAsyncs.iterator(); it.hasNext();) {
			DelayedAsync d = it.next();
			// A task that is not ready stays queued. tryTake makes sure only one worker claims a
			// ready task, and only that worker removes it.
			if (!d.taken && d.isReady() && d.tryTake()) {
				it.remove();
				return d;
			}
		}
		return null;
	}
}
