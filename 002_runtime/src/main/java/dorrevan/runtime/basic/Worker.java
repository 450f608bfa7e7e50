package dorrevan.runtime.basic;

import java.util.Random;

public class Worker extends Thread {

    // TODO - cache line pad this class (?)

    public final int id;

    // TODO add a getter and  setter for this
    public int status;
    
    //Statuses
    public static final int STATUS_READYTOGO = 0;
    public static final int STATUS_STEALING = 1;
    public static final int STATUS_RUNNING = 2;
    public static final int STATUS_SUSPENDED = 3;
    
    private Deque deque;

    public final Runtime runtime;

    private Closure closure;

    private int numSteals = 0;

    private int numStealAttempts = 0;

    // Closure that has provably good steal
    private Closure provablyGoodSteal;

    public Worker(int id, Runtime rt, Closure c) {
        this.id = id;
        this.runtime = rt;
        this.closure = c;
        // The deque variant follows the runtime's reserveBottom flag.
        deque = rt.reserveBottom ? new DequeReserveBottom() : new Deque();
    }

    public void run() {
        // The seed is offset by id, so workers seeded in the same millisecond pick different
        // victims.
        Random rand = new Random(System.currentTimeMillis() + id);
        // if the worker id is 0, closure is
        // the initial closure given by the runtime.
        Closure c = closure;
        int victimId = id;
        int numWorkers = runtime.getNumWorkers();
        Worker victim = null;
        while (!Runtime.done) {
            if (c == null)
                status = STATUS_STEALING;
            while (c == null && !Runtime.done) {
                // pick a random victim other than this worker
                do {
                    // Uniform index in [0, numWorkers); the worker's own id is rejected.
                    victimId = (int) (rand.nextDouble() * numWorkers);
                    if (victimId != id) {
                        victim = runtime.getWorker(victimId);
                    }
                } while (victim == null && numWorkers > 1);
                // Empty or Abort comes back as null, so the loop tries another victim; a lone
                // worker has none and only waits for done.
                if (victim != null) c = victim.steal(); 
            }
            // done may be set while this worker is stealing; it exits without running anything.
            if (Runtime.done) break;
            status = STATUS_READYTOGO;
            // execute the closure here...
            c = startWork(c);
        }
    }

    // Returns possibly good steal. Else null.
    private Closure startWork(Closure c) {
        // Stored so that the finish operations and closureTerminating act on this closure.
        this.closure = c;
        Frame f = c.getFrame();
        // TODO is it ok if possibleGoodSteal is erased while executeSlow
        // is doing a stopFinish?
        provablyGoodSteal = null;
        status = STATUS_RUNNING;
        try {
            f.executeSlow(this);
        } catch (SpawnFrameStolenException dontCare) {            
        } finally {
            // Runs whether executeSlow returns or throws, so a completed closure always releases
            // its finish scope.
            closureTerminating();
        }
        return provablyGoodSteal;
    }

    private void closureTerminating() {
        assert !Runtime.done;
        // closure terminates
        if (status != STATUS_SUSPENDED) {
            // Only the root closure has no scope, and its completion ends the whole run.
            if (closure.getCurrentFinishScope() == null) {
                Runtime.done = true;// signals the other workers to stop
                return;
            }
            FinishTreeNode finish = closure.getCurrentFinishScope();
            synchronized (finish) {
                // Under the node's lock, so exactly one terminating child sees zero and takes over
                // the suspended closure.
                if (finish.decNumLiveChildren() == 0) {
                    provablyGoodSteal = finish.getSuspendedClosure();
                }
            }
        }
    }

    private synchronized Closure steal() {
        Object o = deque.steal();
        numStealAttempts++;
        if (o != Deque.Empty && o != Deque.Abort) {
            numSteals++;
            return (Closure) o;
        }
        return null;
    }

    public void startFinish() {
        Closure c = closure;

        // Pushes a new scope whose parent is the current one.
        c.setCurrentFinishScope(new FinishTreeNode(c.getCurrentFinishScope()));
    }

    //Returns true if the worker can continue executing the method
    //Returns false if worker needs to restart
    public boolean stopFinishSlow() {
        // Pops the scope first. If children are still live, the closure parks in the node and
        // false tells executeSlow to unwind. The last child resumes it later.
        Closure c = closure; 
        FinishTreeNode finish = c.getCurrentFinishScope();
        FinishTreeNode parent = finish.getParent();
        c.setCurrentFinishScope(parent);

        // Same lock as steal and closureTerminating, so the check and the park cannot interleave
        // with an increment or the final decrement.
        synchronized (finish) {
            if (finish.getNumLiveChildren() > 0) {
                // This is the case when we are going to block..
                status = STATUS_SUSPENDED;
                finish.setSuspendedClosure(c);
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Pops the scope without checking live children.
     */
    public void stopFinishFast() {
        Closure c = closure;
        c.setCurrentFinishScope(getCurrentFinishScope().getParent());
    }

    public void pushFrame(Frame f) {
        deque.pushBottom(f);
    }

    public Frame popFrame() {
        return (Frame) deque.popBottom();
    }

    public Frame popFrameAndThrowException() throws SpawnFrameStolenException {
        Frame f = (Frame) deque.popBottom();
        // A null pop means a thief took the frame this worker pushed.
        if (f == null) throw new SpawnFrameStolenException();
        return f;
    }

    /**
     * An empty deque here means the pushed frame was stolen.
     */
    public boolean checkStolen() {
        return deque.isEmpty();
    }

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
        return closure.getCurrentFinishScope();
    }

    public String toString() {
        return "Worker " + id;
    }
}
