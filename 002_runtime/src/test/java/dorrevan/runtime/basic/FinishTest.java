package dorrevan.runtime.basic;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FinishTest {

    /**
     * The root pushes its continuation and keeps running until a thief has taken it and parked at
     * the end of the finish; only the root's termination may let the thief past it.
     */
    static final class Root extends Frame {
        volatile boolean childDone, joinedAfterChild;

        Root() {
            super(0, null);
        }

        private boolean parked() {
            // Locked on the finish, so the read sees the closure that the thief's worker parked
            // there.
            synchronized (finishScope) {
                return finishScope.getSuspendedClosure() != null;
            }
        }

        protected void executeSlow(Worker w) {
            switch (pc) {
                case 0:
                    w.startFinish();
                    // Keeps the finish that startFinish opened, so parked() can watch it.
                    setFinishScope(w.getCurrentFinishScope());
                    pc = 1;
                    w.pushFrame(this);
                    // Spins until the thief has taken the continuation at pc 1 and parked in
                    // stopFinishSlow. Only then is the finish certain to wait.
                    while (!parked())
                        Thread.yield();
                    // Set before the root ends. The thief can reach pc 2 only after that, so
                    // joinedAfterChild shows that it waited.
                    childDone = true;
                    // null means the continuation was stolen, and the thief goes on from pc 1.
                    if (w.popFrame() == null)
                        return;
                case 1:
                    pc = 2;
                    if (!w.stopFinishSlow())
                        return;
                case 2:
                    joinedAfterChild = childDone;
            }
        }
    }

    @Test(timeout = 30000)
    public void finishWaitsForTheWorkLeftToTheVictim() {
        Root root = new Root();
        new Runtime(2, false).startWorkers(root);
        assertTrue(root.joinedAfterChild);
    }
}
