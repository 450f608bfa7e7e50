package dorrevan.runtime.bfAsyncs.example;

import dorrevan.runtime.bfAsyncs.ActivationFrame;
import dorrevan.runtime.bfAsyncs.BfAsyncFrame;
import dorrevan.runtime.bfAsyncs.FinishTreeNode;
import dorrevan.runtime.bfAsyncs.Place;
import dorrevan.runtime.bfAsyncs.SpawnFrameStolenException;
import dorrevan.runtime.bfAsyncs.Worker;

public final class FibHfMix {
    public static final int fibsol[] = {0, 1, 1, 2, 3, 5, 8, 13, 21, 34, 55, 89, 144, 233, 377, 610, 987, 1597, 2584, 4181, 6765, 10946, 17711, 28657, 46368, 75025, 121393, 196418, 317811, 514229, 832040, 1346269, 2178309, 3524578, 5702887, 9227465, 14930352, 24157817, 39088169, 63245986, 102334155, 165580141, 267914296, 433494437, 701408733, 1134903170};

    public static final class BoxInteger {
        public int v;
    }

    /**
     * Mixed variant: fib(n-1) is an async on this place while fib(n-2) runs inline, so everything
     * stays on one place.
     */
    private static void FibSeq(final Worker worker,final BoxInteger res, final int n)
            throws SpawnFrameStolenException {
        if (n < 2) {
            res.v = n;
            return;
        }

        // Cf. ActivationFrame
        final FibActivationFrame fibAf = new FibActivationFrame(res,n);
        worker.beginMethod(fibAf);

        worker.startFinish();
        // Starts async of fib(n-1)
        BoxInteger x = new BoxInteger();
        worker.pushBfAsync(new FibBfAsyncFrame(worker.getCurrentFinishScope(), worker.place(), x, n-1));

        // Call fib(n-2) in this worker.  [Both calls could be made
        // asynchronous, cf. jcilk.]
        BoxInteger y = new BoxInteger();
        fibAf.x = x; fibAf.y = y;
        // pc 1 marks the point after the inline call, where FibSlow resumes if this stack is
        // stolen during it.
        fibAf.pc = 1;
        FibSeq(worker, y, n-2);

        // The inline call was stolen; the saved pc 1 lets the thief finish this frame.
        if (worker.checkActivationFrameStolen()) {
            // Unwind frame to attempt continue where the frames were stolen.

            return;
        }

        // Set before stopFinishSlow so a resume after suspension starts at the addition.
        fibAf.pc = 2;

        // XXX This can be removed entirely, as the good network
        // is attached to the subsequent volatile write in endMethodSlow
        //
        // XXX However, consider with finish.  A good network must
        // be created to be replaced on the count going to zero.
        //
        if(!worker.stopFinishSlow()) {
            throw new SpawnFrameStolenException();
        }

        // This does not have to be preserved in the spawn frame, as
        // we don't unwind frames after a sync.
        res.v = x.v + y.v;
        worker.endMethodFast();
    }

    private static void FibSlow(final Worker worker, final FibActivationFrame af)
            throws SpawnFrameStolenException {
        BoxInteger res = af.res; final int n = af.n;
        BoxInteger x = af.x, y = af.y;
        // Case 1 falls through to case 2 when the finish completes immediately.
        switch (af.pc) {
            case 1:
            {
                // Continue with pc == 1.
                af.pc = 2;

                // It does not matter if the return is before or after these assignments.
                // It matters if a setReturnResult occurs between a volatile access to
                // af.pc above and this call.
                if (!worker.stopFinishSlow()) {
                    // Suspended again; the finish resumes this frame at pc 2 later.
                    return;
                }
            }
            case 2:
            {
                // Continue with pc == 2.
                res.v = x.v + y.v;
                assert res.v == fibsol[n];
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
        switch (mainAf.pc) {
            case 0: {
                n = Integer.parseInt(args[0]);
                mainAf.pc = 1;
                mainAf.n = n;
                ans = DoFast(worker, n);
                if (worker.checkActivationFrameStolen()) {
                    return;
                }
            }
            case 1: {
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
        if (args.length >= 2 && args[0].equals("--nproc")) {
            try {
                numproc = Integer.parseInt(args[1]);
            } catch (NumberFormatException e) {
                numproc = 1;
            }
            String[] restargs = new String[args.length - 2];
            System.arraycopy(args, 2, restargs, 0, restargs.length);
            args = restargs;
        } else {
            numproc = 2;
        }
        // One place only, since every async here targets the current place.
        r = new dorrevan.runtime.bfAsyncs.Runtime(1, numproc, false, false);
        MainActivationFrame af = new MainActivationFrame(args);
        af.pc = 0;
        r.startWorkers(af);
    }
}
