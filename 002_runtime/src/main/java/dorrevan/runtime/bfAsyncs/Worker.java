package dorrevan.runtime.bfAsyncs;

import dorrevan.runtime.Configuration;

import java.util.Random;

/**
 * A scheduler thread bound to one place: it runs a closure, then alternates between pulling tasks
 * from the place's incoming queue and stealing frames from same-place workers until Runtime.done
 * is set.
 */
public class Worker extends Thread {
	// For debugging/diagnostic purposes
	public final int id;
	/**
	 * Scaled id handed to FinishTreeNode.hasCompletedLocalWork; worker 3 gets index 48.
	 */
	public final int index;

	private final Place _place;
	/**
	 * Holds one of the STATUS_ codes; closureTerminating skips the finish bookkeeping while it is
	 * STATUS_SUSPENDED.
	 */
	public int status;            // see below

	//
	// C-stealing-specific fields
	//

	// status codes
	public static final int STATUS_READYTOGO = 0;
	public static final int STATUS_STEALING = 1;
	public static final int STATUS_RUNNING = 2;
	public static final int STATUS_SUSPENDED = 3;

	private Deque bfTaskDeque;
	public final Runtime runtime;

	//
	// Common fields
	//

	private Closure closure;

	//
	// Statistics
	//

	private int numSteals = 0;
	private int numStealAttempts = 0;

	//
	// helper fields used by scheduler
	//

	private WorkerExecutable provablyGoodSteal;

	private BfAsyncFrame nextLocalWork;

	public Worker(Place place, int _id, Runtime rt, Closure c) {
		this._place = place;
		this.id = _id;
		// Multiplied by 16, so worker ids 0, 1, 2 map to 0, 16, 32.
		this.index = this.id * Configuration.INT_PER_CACHE_LINE;
		runtime = rt;
		closure = c;
		bfTaskDeque = new BfJobDequeNoLeak(this);
	}

	public void setClosure(Closure c) {
		closure = c;
	}

	//
	// worker control methods
	//

	public void run() {
		// Adding id gives workers started in the same millisecond different victim sequences.
		Random rand = new Random(System.currentTimeMillis() + this.id);
		WorkerExecutable work = closure;
		int victimId = id;
		int numWorkers = runtime.getNumWorkers();
		Worker victim = null;

		// The first pass runs the closure given at construction without any stealing.
		while (!Runtime.done) {
			if (work == null) {
				status = STATUS_STEALING;
			}

			// Random starting victim in [0, numWorkers); the loop below walks round-robin from
			// there.
			victimId = (int) (rand.nextDouble() * numWorkers);
			int count = 0;
			while (work == null && !Runtime.done) {

				// The incoming queue is polled once per full sweep over the workers, starting with
				// count 0, so remote tasks are checked before the first steal attempt.
				if (count % numWorkers == 0) {
					if (_place.incomingTaskQueue().size() > 0) {
						work = _place.incomingTaskQueue().poll();
						if (work != null){
							// top-level finish, and updates number of active workers by place
							FinishTreeNode finish = work.getFinishScope();
							// A closure resumes a suspended finish whose workers were already
							// counted; any other incoming task adds an active worker at this
							// place.
							if (!(work instanceof Closure)) {
								finish.getNumActiveWorkersByPlace(_place).incrementAndGet();
							}
							// Balances the increment done by pushRemoteTask on the sending side.
							finish.getPendingIncomingTasksByPlace(_place).decrementAndGet();
							break;
						}
					}
				}
				// Skips this worker's own id; a single worker has no victim and only polls the
				// incoming queue.
				do {
					victimId = (victimId + 1) % numWorkers;
					count++;
					if (victimId != id) {
						victim = this.runtime.getWorker(victimId);
					}
				} while (victim == null && numWorkers > 1);

				// Stealing is restricted to workers of the same place; tasks for other places
				// arrive only through the incoming queue.
				if (victim != null && victim.place() == _place) {
					work = victim.steal();
				}
			}
			if (Runtime.done) {
				break;
			}

			// startWork hands back the next executable to run directly, or null to go stealing
			// again.
			provablyGoodSteal = startWork(work);

			// The finish at the top of the leapfrogCloset
			// must have provided work. Make sure we use it.
			work = provablyGoodSteal;

		}

	}

	/**
	 * Runs one executable as the current closure and returns the follow-up work chosen by
	 * closureTerminating, also when a steal unwinds it; any other exception is rethrown after it.
	 */
	private WorkerExecutable startWork(WorkerExecutable executable) {
		assert executable.place() == _place : executable.place() + " " + _place;
		provablyGoodSteal = null;
		nextLocalWork = null;
		status = STATUS_RUNNING;
		if (executable instanceof Closure) {
			closure = (Closure) executable;
		} else {
			// Non-closure tasks get a fresh closure so frame and finish-scope methods have a
			// closure to act on.
			closure = new Closure(executable.getFinishScope(), _place);
		}
		try {
			executable.execute(this);
		} catch (Exception ex) {
			// Thrown to unwind a stack whose continuation now lives elsewhere; not an error.
			if (ex instanceof SpawnFrameStolenException) {
				// Expected exception.
			} else {
				throw new RuntimeException(ex);
			}
		} finally {
			// closureTerminating is responsible for pushing
			// any closure at the root of this chain.
			provablyGoodSteal = closureTerminating();
		}

		return provablyGoodSteal;
	}

	//
	// leapfrog closet interface
	//

	// Called when an async is encountered.

	public void pushBfAsync(BfAsyncFrame frame) {
		pushBfAsync(frame.place(), frame);
	}

	/**
	 * A frame for this place goes on the local deque and counts as local workload; any other place
	 * receives it through its incoming queue.
	 */
	public void pushBfAsync(Place place, BfAsyncFrame frame) {
		if(place.id() == this._place.id()) {
			FinishTreeNode finish = frame.finishScope;
			// local workload counter updating
			finish.getLocalWorkloadCounterByWorker(this).incrementAndGet();

			bfTaskDeque.pushBottom(frame);
		} else {
			pushRemoteTask(place, frame);
		}
	}

	/**
	 * The pending counter is raised before the add so the target place cannot see the task and
	 * decrement first.
	 */
	private void pushRemoteTask(Place place, WorkerExecutable task) {
		assert (task.place() == place);
		FinishTreeNode finish = task.getFinishScope();
		FinishTreeNode.FinishPlaceControl control = finish.getFinishPlaceControlByPlace(place);
		control.pendingIncomingTasks().incrementAndGet();
		if (!place.incomingTaskQueue().add(task)) {
			// just for debug purpose
			throw new RuntimeException("Incoming task queue of " + place + " is overflow");
		}
	}


	public Object popBfAsync() {
		return bfTaskDeque.popBottom();
	}

	// Get more local work which belongs to the given finish
	private BfAsyncFrame getMoreLocalWork(FinishTreeNode finish) {
		Object o = bfTaskDeque.popBottom();
		if (o == Deque.Empty)
			return null;

		BfAsyncFrame f = (BfAsyncFrame) o;

		if (f.finishScope != finish) {
			// Put it back on the deque, and report nothing to do.
			bfTaskDeque.pushBottom(o);
			return null;
		}
		return f;
	}

	// This procedure returns whatever the worker should do from seeing that a closure 
	// has terminated
	private WorkerExecutable closureTerminating() {
		assert(!Runtime.done);
		if (this.status != STATUS_SUSPENDED) {
			FinishTreeNode finish = closure.currentFinishScope;
			if (finish.isTopLevel()) {
				Runtime.done = true;
				return null;
			}

			BfAsyncFrame f = getMoreLocalWork(finish);
			if (f == null) {
				// updates number of active workers by place
				finish.getNumActiveWorkersByPlace(_place).decrementAndGet();
				// The finish has been emptied locally and there is no work to do locally. 
				// Next we check if it can be completes across the network
				// todo: with remote task spawned, the local work load of the owner worker (spawner)
				// also reduced, this may cause global finish completed soon, then may mistakenly
				//switch to other finish, though this closure is actually neither completed locally
				// or globally then the behavior of output may be changed ?
				if (finish.hasCompletedLocalWork(index) && finish.getNumActiveWorkersByPlace(_place).get() == 0 && finish.verifyComplete()) {
					synchronized(finish) {
						if (finish.verifyCompleteAndCompleteForContinuation()) {
							// The owner (this worker here) of the finish is
							// trying to finish up the finish across all other workers.
							Closure c = finish.suspendedClosure;
							if (c.place() == _place) {
								// Have work on this worker; provide it.
								provablyGoodSteal = c;
								return c;
							} else {
								// Have work on a remote worker; provide it.
								pushRemoteTask(c.place(), c);
							}
						}
					}
				}
			} else {
				nextLocalWork = f;
				// We have been given local work with finish completed(there is no BufF for further being available)
				// Move to a new closure next
			}
		}

		// Reached also after suspension, where stopFinishSlow may already have left a frame in
		// nextLocalWork.
		if (nextLocalWork == null) {
			Object o = bfTaskDeque.popBottom();
			if (o == Deque.Empty)
				return null;
			nextLocalWork = (BfAsyncFrame) o;
		}

		BfAsyncFrame f = nextLocalWork;
		// local workload counter updating
		f.finishScope.getLocalWorkloadCounterByWorker(this).decrementAndGet();

		return f;
	}

	//@todo steal remote jobs
	private synchronized BfAsyncFrame steal() {
		numStealAttempts++;
		Object o = bfTaskDeque.steal();
		if ((o == Deque.Empty) || (o == Deque.Abort)) {
			// Retry once
			o = bfTaskDeque.steal();
			if ((o == Deque.Empty) || (o == Deque.Abort)) {
				// Return if failed again
				return null;
			}
		}
		BfAsyncFrame f = (BfAsyncFrame) o;
		// updating active worker number info
		FinishTreeNode finish = f.getFinishScope();
		finish.getNumActiveWorkersByPlace(_place).incrementAndGet();
		// The frame's finish workload counter is decremented under this worker, not the victim.
		finish.getLocalWorkloadCounterByWorker(this).decrementAndGet();
		numSteals++;
		return f;
	}

	//
	// finish/async methods
	//

	public void startFinish() {
		Closure c = this.closure;
		FinishTreeNode currentFinishScope = new FinishTreeNode(c.currentFinishScope, this);
		c.currentFinishScope = currentFinishScope;
	}

	/**
	 * Leaves the current finish without any completion check.
	 */
	public void stopFinishFast() {
		closure.currentFinishScope = closure.currentFinishScope.parent;
	}

	/**
	 * Returns true when the finish completed and the caller can go on inline; false suspends the
	 * worker after saving the closure as finish.suspendedClosure for later resumption.
	 */
	public boolean stopFinishSlow() {
		Closure c = this.closure;
		FinishTreeNode finish = c.currentFinishScope;
		c.currentFinishScope = finish.parent;

		finish.suspendedClosure = c;

		BfAsyncFrame f = getMoreLocalWork(finish);
		if (f == null) {
			// updates number of active workers by place
			finish.getNumActiveWorkersByPlace(_place).decrementAndGet();
		}
		if (finish.hasCompletedLocalWork(index) && finish.getNumActiveWorkersByPlace(_place).get() == 0 && finish.verifyComplete()) {
			synchronized(finish) {
				if (finish.verifyCompleteAndCompleteForContinuation()) {
					return true;
				}
			}
		}

		// start stealing-work mode
		this.status = STATUS_SUSPENDED;

		// We need to report that we found more to do here as we don't always provably execute it below.
		this.nextLocalWork = f;
		return false;
	}

	//
	// statistics
	//

	public int getNumSteals() {
		return numSteals;
	}

	public int getNumStealAttempts() {
		return numStealAttempts;
	}
	public Closure getClosure() {
		return closure;
	}

	public FinishTreeNode getCurrentFinishScope() {
		return closure.currentFinishScope;
	}
	public String toString() {
		return "Worker " + id;
	}

	public int getLocalQueueSize() {
		return bfTaskDeque.size();
	}

	//
	// timing methods
	//

	public void startTimer() {
		runtime.startTimer();
	}

	public void stopTimer() {
		runtime.stopTimer();
	}

	//
	// frame management methods
	//

	public boolean checkActivationFrameStolen() {
		return closure.head == null;
	}

	public void beginMethod(ActivationFrame af) {
		// Push the frame
		af.next = closure.head;
		closure.head = af;
	}

	// Pop the frame without generating a GoodNetwork; e.g., a void mehod returning.
	public void endMethodFast() {
		closure.head = closure.head.next;
	}

	/**
	 * Pops the frame and runs the caller's slow path, which continues from its saved pc.
	 */
	public void endMethodSlow() throws SpawnFrameStolenException {
		// Pop this frame and push on the resulting caller without a result.

		closure.head = closure.head.next;
		if (closure.head != null) {
			closure.head.execute(this);
		}
	}

	public void endMethodSlow(Object retObject) throws SpawnFrameStolenException {
		// Pop this frame, then call outerFrame.setReturnResult(retObject); outerFrame.execute()

		closure.head = closure.head.next;
		if (closure.head != null) {
			// A null result is not forwarded; the caller is resumed regardless.
			if (retObject != null) {
				closure.head.setReturnResult(retObject);
			}
			closure.head.execute(this);
		} else {
			assert retObject == null;
		}
	}

	public Place place()
	{
		return this._place;
	}
}
