/*
 * Computes Fibonacci numbers with finish-scoped asyncs spread over two places, checking each
 * result against a fixed table. FibSeq opens a finish, queues fib(n-1) at the current place and
 * fib(n-2) at place 1 minus the current id, then tries to close the finish. If the finish cannot
 * close yet, SpawnFrameStolenException unwinds the call, and the pushed FibActivationFrame is
 * later resumed through execute, which sums the two boxes. The main and Do frames wrap the
 * top-level call the same way, storing pc so a resumed frame continues after the point where it
 * left. main builds the Runtime and hands it the first frame.
 */
package dorrevan.runtime.bfAsyncs.example;

import dorrevan.runtime.bfAsyncs.ActivationFrame;
import dorrevan.runtime.bfAsyncs.BfAsyncFrame;
import dorrevan.runtime.bfAsyncs.FinishTreeNode;
import dorrevan.runtime.bfAsyncs.Place;
import dorrevan.runtime.bfAsyncs.SpawnFrameStolenException;
import dorrevan.runtime.bfAsyncs.Worker;

public final class FibHfDist {
    /**
     * Holds fib(0) to fib(45), 46 entries, so an n above 45 indexes past the end in the print and
     * assert checks.
     */
    public static final int fibsol[] = {0, 1, 1, 2, 3, 5, 8, 13, 21, 34, 55, 89, 144, 233, 377, 610, 987, 1597, 2584, 4181, 6765, 10946, 17711, 28657, 46368, 75025, 121393, 196418, 317811, 514229, 832040, 1346269, 2178309, 3524578, 5702887, 9227465, 14930352, 24157817, 39088169, 63245986, 102334155, 165580141, 267914296, 433494437, 701408733, 1134903170};

    /**
     * Shared mutable result slot, so a child's answer written at any worker is read by whoever
     * sums after the finish.
     */
    public static final class BoxInteger {
        public int v;
    }

    private static void FibSeq(final Worker worker, final BoxInteger res, final int n)
            throws SpawnFrameStolenException {
        if (n < 2) {
            res.v = n;
            return;
        }
        // Cf. ActivationFrame
        final FibActivationFrame fibAf = new FibActivationFrame(res, n);
        worker.beginMethod(fibAf);

        worker.startFinish();
        // Starts async of fib(n-1)
        BoxInteger x = new BoxInteger();
        worker.pushBfAsync(new FibBfAsyncFrame(worker.getCurrentFinishScope(), worker.place(), x, n - 1));
        BoxInteger y = new BoxInteger();
        // On place 0 this targets place 1 and vice versa; a different place goes to that place's
        // incoming queue instead of this worker's deque.
        worker.pushBfAsync(new FibBfAsyncFrame(worker.getCurrentFinishScope(), Place.getPlace(1-worker.place().id()), y, n - 2));

        // Volatile writes
        fibAf.pc = 2;
        // Stored before closing the finish because, after a failed close, only this frame survives
        // and FibSlow reads these fields back.
        fibAf.x = x; fibAf.y = y;
        fibAf.n = n; fibAf.res = res;

        // The following will do a volatile write of fibAf.pc, right before
        // propagating the good network inside the SpawnFrame.
        if (!worker.stopFinishSlow()) {
            // Unwinds FibSeq and its callers up to the worker's startWork, which expects this
            // exception and then picks the next work.
            throw new SpawnFrameStolenException();
        }

        // Reached only when the finish closed at once, so both children are done and the frame is
        // popped without running the caller.
        res.v = x.v + y.v;
        worker.endMethodFast();
    }

    // Slow path handler
    private static void FibSlow(final Worker worker, final FibActivationFrame af)
            throws SpawnFrameStolenException {
        BoxInteger res = af.res; final int n = af.n;
        BoxInteger x = af.x, y = af.y;
        // This variant only ever stores pc 2, so any other value falls to the empty default.
        assert af.pc == 2;
        // Do a volatile read of af.pc.  The good network is attached to this
        // volatile read, canceling any stale activation frames for this
        // FibActivationFrame.
        switch (af.pc) {
            case 2:
            {
                // Continue execution with x and y good, on
                // pc == 2, i.e., after the finish.
                res.v = x.v + y.v;
                assert res.v == fibsol[n];
                // Pops this frame and runs the caller's frame with no result, since the value
                // already sits in res.
                worker.endMethodSlow();
                break;
            }
            default:
        }
    }

    public static final class FibActivationFrame extends ActivationFrame {
        public BoxInteger res;
        public int n;
        public BoxInteger x;
        public BoxInteger y;

        FibActivationFrame(BoxInteger res, int n) {
            this.res = res;
            this.n = n;
        }

        public void execute(Worker worker) throws SpawnFrameStolenException {
            FibSlow(worker, this);
        }

        /**
         * Ignored because the result travels through the res box, not a return value.
         */
        public void setReturnResult(Object v) {
            return;
        }

        public String toString() {
            return "FibAF[n=" + n + " pc=" + pc + "]";
        }
    }

    public static final class FibBfAsyncFrame extends BfAsyncFrame {
        public BoxInteger res;
        public int n;

        FibBfAsyncFrame(FinishTreeNode finish, Place place, BoxInteger res, int n) {
            super(finish, place);
            this.res = res;
            this.n = n;
        }

        public void execute(Worker worker) throws SpawnFrameStolenException {
            FibSeq(worker, res, n);
        }

        public String toString() {
            return "FibJob[n=" + n + "]";
        }
    }

    // Cruft to call fib from main thread.

    private static void mainSlow(Worker worker, MainActivationFrame mainAf) throws SpawnFrameStolenException {
        int n = mainAf.n;
        int ans = mainAf.ans;
        String[] args = mainAf.args;
        // Case 0 falls through to case 1 when nothing was stolen; pc is set to 1 before DoFast so
        // a resumed frame skips parsing.
        switch (mainAf.pc) {
            case 0: {
                n = Integer.parseInt(args[0]);
                mainAf.pc = 1;
                mainAf.n = n;
                ans = DoFast(worker, n);
                // An empty frame list means the work was suspended; the resumed frame will
                // re-enter at case 1.
                if (worker.checkActivationFrameStolen()) {
                    return;
                }
            }
            case 1: {
                // For example, n 10 prints Fib(10) = 55 OK.
                System.out.println("Fib(" + n + ") = " + ans + " " + ((ans == fibsol[n])? "OK" : "FAILURE"));
                worker.endMethodSlow();
                break;
            }
            default:
        }
    }

    // Calls FibSeq and passes it a pointer to the variable into
    // which it should store the answer
    private static int DoFast(Worker worker, int n) throws SpawnFrameStolenException {
        DoActivationFrame doCf = new DoActivationFrame(n);
        worker.beginMethod(doCf); // Push an activation frame.
        BoxInteger ret = new BoxInteger();
        doCf.ret = ret; // Write ret into frame, so it is preserved even of we're stolen.
        doCf.pc = 1;
        FibSeq(worker, ret, n);
        if (worker.checkActivationFrameStolen()) {
            // The -1 is never printed, because mainSlow makes the same check and returns.
            return -1;
        }

        worker.endMethodFast(); // Return to the caller with no return result
        return ret.v;
    }

    // Slow path
    private static void DoSlow(Worker worker, DoActivationFrame doCf) throws SpawnFrameStolenException {
        int n = doCf.n;
        BoxInteger ret = doCf.ret;
        switch (doCf.pc) {
            case 1: {
                // Return from endMethodFast with a result.
                worker.endMethodSlow(Integer.valueOf(ret.v));
                break;
            }
            default:
        }
    }

    static public final class DoActivationFrame extends ActivationFrame {
        int n;
        Object retObject;
        BoxInteger ret; // Stores the result

        public DoActivationFrame(int n) {
            this.n = n;
        }

        public void execute(Worker worker) throws SpawnFrameStolenException {
            DoSlow(worker, this);
        }

        public void setReturnResult(Object v) {
            // Only fib frames return into this one, and they call endMethodSlow with no result, so
            // no value arrives here.
            assert v == null;
            return;
        }

        public String toString() {
            return "DoAF[n=" + n + " pc=" + pc + "]";
        }
    }
    static public final class MainActivationFrame extends ActivationFrame {
        String[] args;
        int ans;
        int n;

        public MainActivationFrame(String[] args) {
            this.args = args;
        }

        public void execute(Worker worker) throws SpawnFrameStolenException {
            mainSlow(worker, this);
        }

        public void setReturnResult(Object v) {
            switch (pc) {
                // Only pc 1 waits for a value, the Fibonacci answer forwarded by DoSlow.
                case 1: { ans = ((Integer) v).intValue(); return; }
                default:
                    assert(false);
                    return;
            }
        }

        public String toString() {
            return "MainAf[n=" + n + " pc=" + pc + "]";
        }
    }

    public static void main(String[] args) {
        dorrevan.runtime.bfAsyncs.Runtime r;
        int numproc = 0;
        // For example, --nproc 4 30 gives numproc 4 and leaves args as a single 30.
        if (args.length >= 2 && args[0].equals("--nproc")) {
            try {
                numproc = Integer.parseInt(args[1]);
            } catch (NumberFormatException e) {
                // A non-numeric count falls back to one worker.
                numproc = 1;
            }
            // After the two flags are removed, args[0] is the n that mainSlow parses.
            String[] restargs = new String[args.length - 2];
            System.arraycopy(args, 2, restargs, 0, restargs.length);
            args = restargs;
        } else {
            numproc = 2;
        }
        r = new dorrevan.runtime.bfAsyncs.Runtime(2, numproc, false, false);
        MainActivationFrame af = new MainActivationFrame(args);
        // Starting at pc 0 makes the first execution parse n and call DoFast.
        af.pc = 0;
        r.startWorkers(af);
    }
}
