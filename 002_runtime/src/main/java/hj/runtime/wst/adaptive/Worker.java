package hj.runtime.wst.adaptive;

import java.util.Random;

import dorrevan.runtime.bfAsyncs.BfJobDequeNoLeak;
import dorrevan.runtime.bfAsyncs.Deque;

/**
 * A scheduler thread. It runs one closure at a time; when it has none it takes, in this order, its
 * own newest breadth-first task, the first ready delayed async, then steals from a random other
 * worker: the oldest continuation, else the oldest breadth-first task.
 */
public class Worker extends Thread {
	public final int id;

	public int status;

	// status codes
	public static final int STATUS_RUNNING = 2;
	public static final int STATUS_SUSPENDED = 3;

	public final Runtime runtime;

	/**
	 * Frames whose continuation was pushed (work-first), and breadth-first tasks. Kept apart so that
	 * tasks left behind by a callee never come between a push and its pop.
	 */
	private final Deque continuations = new BfJobDequeNoLeak(null);
	private final Deque bfTasks = new BfJobDequeNoLeak(null);

	private Closure closure;

	// Closure whose finish this worker completed
	private Closure provablyGoodSteal;

	/**
	 * 10 spawns breadth-first; anything else work-first. Read and written by the running code only.
	 */
	private int schedPolicy = 0;

	Worker(int id, Runtime rt, Closure c) {
		this.id = id;
		this.runtime = rt;
		this.closure = c;
	}

	public void run() {
		Random rand = new Random(System.currentTimeMillis() + id);
		Closure c = closure;
		int numWorkers = runtime.getNumWorkers();
		while (!Runtime.done) {
			if (c == null) {
				c = findWork(rand, numWorkers);
				if (c == null) {
					Thread.yield();
					continue;
				}
			}
			c = startWork(c);
		}
	}

	private Closure findWork(Random rand, int numWorkers) {
		Object o = bfTasks.popBottom();
		if (o != Deque.Empty)
			return new Closure((BfAsyncFrame) o);
		DelayedAsync d = runtime.takeReadyDelayedAsync();
		if (d != null)
			return new Closure(d);
		if (numWorkers == 1)
			return null;
		// a random victim other than this worker
		int victimId = rand.nextInt(numWorkers - 1);
		if (victimId >= id)
			victimId++;
		return stealFrom(runtime.getWorker(victimId));
	}

	/**
	 * Takes the victim's oldest continuation S and cuts the victim's chain there: S and its callers
	 * up to the previous cut go to the thief's new closure, the victim keeps the frames below S and
	 * counts as a live child of the finish S pushed in. All of this happens under the victim's lock,
	 * which the victim takes before it reports a stolen continuation.
	 */
	Closure stealFrom(Worker victim) {
		synchronized (victim) {
			Object o = victim.continuations.steal();
			if (o != Deque.Empty && o != Deque.Abort) {
				ActivationFrame s = (ActivationFrame) o;
				Closure vc = victim.closure;
				// The thief inherits the old boundary and ownsRoot, because it now holds the
				// oldest frames, including the root if the victim held it.
				Closure tc = new Closure(s, vc.boundary, s.pushedFinish, vc.ownsRoot);
				vc.boundary = s;
				// The victim keeps only frames below s, so its end no longer ends the program.
				vc.ownsRoot = false;
				// Counted under the victim's lock, before the victim can see the frame gone and
				// reach stopFinishSlow.
				s.pushedFinish.incNumLiveChildren();
				return tc;
			}
		}
		// A breadth-first task cuts no chain, so its steal does not take the victim's lock.
		Object o = victim.bfTasks.steal();
		if (o != Deque.Empty && o != Deque.Abort)
			return new Closure((BfAsyncFrame) o);
		return null;
	}

	/**
	 * Runs the closure: its task if not yet started, else its head frame from its pc. Returns the
	 * closure to run next, or null.
	 */
	private Closure startWork(Closure c) {
		closure = c;
		provablyGoodSteal = null;
		status = STATUS_RUNNING;
		try {
			BfAsyncFrame task = c.task;
			if (task != null) {
				// Cleared first, so a closure resumed after parking does not run the task again.
				c.task = null;
				task.execute(this);
			} else if (c.head != null) {
				c.head.execute(this);
			}
		} catch (WorkerException expected) {
			// Aborted after a steal or blocked on a finish: this stack is done with the closure.
		} finally {
			closureTerminating();
		}
		return provablyGoodSteal;
	}

	private void closureTerminating() {
		// A parked closure has not ended. It is counted out when it finally finishes.
		if (status == STATUS_SUSPENDED)
			return;
		if (closure.ownsRoot) {
			Runtime.done = true; // signals the other workers to stop
			return;
		}
		// This is the scope the closure was counted in when stolen or pushed. It holds only if
		// every finish the closure opened was closed.
		FinishTreeNode finish = closure.finish;
		synchronized (finish) {
			// Exactly one terminating child sees zero and takes over the suspended closure.
			if (--finish.numLiveChildren == 0 && finish.suspendedClosure != null) {
				provablyGoodSteal = finish.suspendedClosure;
				finish.suspendedClosure = null;
			}
		}
	}

	//
	// finish/async methods
	//

	public void startFinish() {
		closure.finish = new FinishTreeNode(closure.finish);
	}

	/**
	 * Leaves the current finish without any completion check.
	 */
	public void stopFinishFast() {
		closure.finish = closure.finish.parent;
	}

	/**
	 * Leaves the current finish. Returns true when it is complete, so the caller goes on inline;
	 * otherwise parks the closure in the finish and throws. The caller has stored the pc to resume
	 * at.
	 */
	public boolean stopFinishSlow() throws WorkerBlockedException {
		Closure c = closure;
		FinishTreeNode finish = c.finish;
		// The scope is popped before the check, so a resumed closure already runs in the parent.
		c.finish = finish.parent;
		synchronized (finish) {
			// Under the node's lock, so a child ending now either finds the parked closure or has
			// already lowered the count.
			if (finish.numLiveChildren > 0) {
				status = STATUS_SUSPENDED;
				finish.suspendedClosure = c;
				throw new WorkerBlockedException();
			}
		}
		return true;
	}

	/**
	 * Ends a finish in hand-written code: it goes on inline when nothing is outstanding, else
	 * suspends until its breadth-first and delayed asyncs have run.
	 */
	public void stopFinish() throws WorkerException {
		stopFinishSlow();
	}

	public void pushBfAsync(BfAsyncFrame frame) {
		FinishTreeNode finish = frame.getFinishScope();
		// Counted before the task is visible to thieves, so it cannot end and decrement first.
		finish.incNumLiveChildren();
		bfTasks.pushBottom(frame);
	}

	public void pushDelayedAsync(DelayedAsync frame) {
		FinishTreeNode finish = frame.getFinishScope();
		finish.incNumLiveChildren();
		// Counted before the task enters the queue where idle workers can claim it.
		runtime.delayedAsyncs.add(frame);
	}

	public int sched_policy() {
		return schedPolicy;
	}

	public void set_sched_policy(int policy) {
		schedPolicy = policy;
	}

	public Closure getClosure() {
		return closure;
	}

	public FinishTreeNode getCurrentFinishScope() {
		return closure.finish;
	}

	//
	// frame management methods
	//

	public void beginMethod(ActivationFrame af) {
		af.next = closure.head;
		closure.head = af;
	}

	/**
	 * Publishes the current frame, whose pc and locals are already stored, for thieves.
	 */
	public void pushContinuation() {
		ActivationFrame af = closure.head;
		// The thief counts itself in the scope current at the push, not in one opened later.
		af.pushedFinish = closure.finish;
		continuations.pushBottom(af);
	}

	/**
	 * Takes back the continuation pushed last; throws when a thief took it, once the thief's cut is
	 * complete.
	 */
	public void popAndAbortOnSteal() throws WorkerAbortException {
		if (continuations.popBottom() == Deque.Empty) {
			synchronized (this) {
				// waits for the thief that holds this lock
			}
			throw new WorkerAbortException();
		}
	}

	// Pop the frame; e.g., a void method returning.
	public void endMethodFast() {
		closure.head = closure.head.next;
	}

	/**
	 * Pops the frame and resumes the caller at its pc, unless the caller now belongs to a thief.
	 */
	public void endMethodSlow() throws WorkerException {
		Closure c = closure;
		ActivationFrame caller = c.head.next;
		c.head = caller;
		// A null caller means the chain's last frame returned. At the boundary the caller belongs
		// to a thief, so the closure just ends.
		if (caller != null && caller != c.boundary)
			caller.execute(this);
	}

	public void endMethodSlow(Object retObject) throws WorkerException {
		Closure c = closure;
		ActivationFrame caller = c.head.next;
		c.head = caller;
		if (caller != null && caller != c.boundary) {
			caller.setReturnResult(retObject);
			caller.execute(this);
		}
	}

	public String toString() {
		return "Worker " + id;
	}
}
