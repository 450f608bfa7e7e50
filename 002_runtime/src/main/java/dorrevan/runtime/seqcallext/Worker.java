package dorrevan.runtime.seqcallext;

import dorrevan.runtime.basic.FinishTreeNode;
import dorrevan.runtime.bfAsyncs.BfJobDequeNoLeak;
import dorrevan.runtime.bfAsyncs.Deque;

import java.util.Random;

/**
 * Runs closures work-first: a call runs inline after pushFrame has made the caller's continuation
 * stealable. A thief takes the oldest pushed frame together with its callers up to the previous
 * cut, and the victim unwinds when it finds the frame gone.
 */
public class Worker extends Thread {

    public final int id;

    private static final int STATUS_RUNNING = 2;
    private static final int STATUS_SUSPENDED = 3;

    /**
     * SUSPENDED, set by stopFinishSlow when the closure parks, stops closureTerminating from
     * counting the closure as ended.
     */
    private int status;

    // Holds the frames pushed by the current closure; thieves take the oldest.
    private final Deque deque = new BfJobDequeNoLeak(null);

    private final Runtime runtime;

    private Closure closure;

    private int numSteals = 0;

    private int numStealAttempts = 0;

    // Closure that has provably good steal
    private Closure provablyGoodSteal;

    Worker(int id, Runtime rt, Closure c) {
        this.id = id;
        this.runtime = rt;
        this.closure = c;
    }

    public void run() {
        Random rand = new Random(System.currentTimeMillis() + id);
        // if the worker id is 0, closure is
        // the initial closure given by the runtime.
        Closure c = closure;
        int numWorkers = runtime.getNumWorkers();
        while (!Runtime.done) {
            while (c == null && !Runtime.done) {
                // A lone worker has no victim; otherwise pick one other than this worker.
                if (numWorkers > 1) {
                    // Draws one of the other numWorkers - 1 ids. With 4 workers and id 1, draws 0,
                    // 1, 2 map to 0, 2, 3.
                    int victimId = rand.nextInt(numWorkers - 1);
                    if (victimId >= id) victimId++;
                    c = runtime.getWorker(victimId).steal();
                }
                if (c == null) Thread.yield();
            }
            if (Runtime.done) break;
            // startWork returns the closure whose finish this worker just completed, and that
            // closure runs next without a steal.
            c = startWork(c);
        }
    }

    // Returns possibly good steal. Else null.
    private Closure startWork(Closure c) {
        this.closure = c;
        provablyGoodSteal = null;
        status = STATUS_RUNNING;
        try {
            c.head.executeSlow(this);
        } finally {
            // In finally, so the finish count drops, or done is set, even when the frame throws.
            closureTerminating();
        }
        return provablyGoodSteal;
    }

    private void closureTerminating() {
        if (status != STATUS_SUSPENDED) {
            // Only the closure holding the root frame has no boundary; its end ends the run.
            if (closure.boundary == null) {
                Runtime.done = true;
                return;
            }
            // The closure is counted in the finish of the frame where it was last cut, which is
            // its current scope here.
            FinishTreeNode finish = closure.getCurrentFinishScope();
            synchronized (finish) {
                // Both this and stopFinishSlow hold the node's lock. Either the closure parked
                // first and is taken here, or stopFinishSlow later sees zero and goes on.
                if (finish.decNumLiveChildren() == 0) {
                    provablyGoodSteal = (Closure) finish.getSuspendedClosure();
                }
            }
        }
    }

    /**
     * Called by a thief on its victim. The victim's monitor is held from the take to the cut and
     * the count, and popFrame waits on it, so a victim never sees its frame gone before both are
     * done.
     */
    private synchronized Closure steal() {
        numStealAttempts++;
        Object o = deque.steal();
        // Abort is treated like Empty: the thief simply tries a victim again later.
        if (o == Deque.Empty || o == Deque.Abort) {
            return null;
        }
        ActivationFrame s = (ActivationFrame) o;
        // The frame belongs to the victim's current closure: a closure ends or parks only after
        // its pushed frames were popped or stolen.
        Closure victimClosure = closure;
        // The thief gets s and its callers up to the old boundary, in the finish s was pushed in.
        Closure c = new Closure(s, victimClosure.boundary, s.finish);
        // From now on the victim's chain stops at s.
        victimClosure.boundary = s;
        // Counted before the victim's monitor is released, so the victim sees the cut and the
        // count together.
        synchronized (s.finish) {
            s.finish.incNumLiveChildren();
        }
        numSteals++;
        return c;
    }

    public void startFinish() {
        Closure c = closure;
        c.setCurrentFinishScope(new FinishTreeNode(c.getCurrentFinishScope()));
    }

    //Returns true if the worker can continue executing the method
    //Returns false if worker needs to restart
    public boolean stopFinishSlow() {
        // Pops the scope first. If children are still live, the closure parks in the node and
        // false tells executeSlow to unwind. The last child resumes it later.
        Closure c = closure;
        FinishTreeNode finish = c.getCurrentFinishScope();
        c.setCurrentFinishScope(finish.getParent());
        synchronized (finish) {
            if (finish.getNumLiveChildren() > 0) {
                status = STATUS_SUSPENDED;
                finish.setSuspendedClosure(c);
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Pops the scope without checking live children: none of the frame's pushes was stolen.
     */
    public void stopFinishFast() {
        Closure c = closure;
        c.setCurrentFinishScope(c.getCurrentFinishScope().getParent());
    }

    /**
     * Makes the current frame, whose pc and locals are already saved, stealable.
     */
    public void pushFrame() {
        ActivationFrame af = closure.head;
        // The scope is recorded at push time, so a thief counts itself there and not in a scope
        // the victim opens later.
        af.finish = closure.getCurrentFinishScope();
        deque.pushBottom(af);
    }

    /**
     * Returns the frame pushed last, or null when a thief took it.
     */
    public ActivationFrame popFrame() {
        Object o = deque.popBottom();
        if (o == Deque.Empty) {
            // Waits for a thief still cutting the chain.
            synchronized (this) {
            }
            return null;
        }
        return (ActivationFrame) o;
    }

    /**
     * True when a call made without pushFrame left the calling frame to a thief.
     */
    public boolean checkActivationFrameStolen() {
        return closure.head == closure.boundary;
    }

    public ActivationFrame getCurrentActivationFrame() {
        return closure.head;
    }

    public void beginMethod(ActivationFrame af) {
        af.next = closure.head;
        closure.head = af;
    }

    public void endMethodFast() {
        closure.head = closure.head.next;
    }

    /**
     * Pops the frame and resumes the caller at its pc, unless the caller was cut off by a steal.
     */
    public void endMethodSlow() {
        Closure c = closure;
        ActivationFrame caller = c.head.next;
        c.head = caller;
        // At the boundary the caller belongs to a thief, so this closure just returns and ends.
        if (caller != c.boundary) {
            caller.executeSlow(this);
        }
    }

    public void endMethodSlow(Object retObject) {
        Closure c = closure;
        ActivationFrame caller = c.head.next;
        c.head = caller;
        if (caller != c.boundary) {
            caller.setReturnResult(retObject);
            caller.executeSlow(this);
        }
    }

    int getNumSteals() {
        return numSteals;
    }

    int getNumStealAttempts() {
        return numStealAttempts;
    }

    public String toString() {
        return "Worker " + id;
    }
}
