/*
 * Computes fib(n) with a fast/slow split, adding a DoFast/DoSlow layer between main and the
 * recursion that returns the result as an int. FibFast records a FibActivationFrame and, if that
 * frame was stolen, resumes through FibSlow at its pc. Only the first child call is bracketed by
 * pushFrame/popFrame; the second child call and the DoFast and mainSlow calls detect stealing
 * through checkActivationFrameStolen. DoFast returns -1 when its frame has been stolen, and the
 * answer then reaches MainActivationFrame through setReturnResult. Slow methods receive their
 * frame directly instead of looking it up on the worker.
 */
package dorrevan.runtime.seqcallext.example;

import dorrevan.runtime.seqcallext.ActivationFrame;
import dorrevan.runtime.seqcallext.Worker;

public final class FibWfMix {
    /**
     * fib(0) through fib(45); answers are checked against it by index n.
     */
    public static final int[] fibsol = {0, 1, 1, 2, 3, 5, 8, 13, 21, 34, 55,
                           89, 144, 233, 377, 610, 987, 1597, 2584, 4181,
                           6765, 10946, 17711, 28657, 46368, 75025, 121393,
                           196418, 317811, 514229, 832040, 1346269, 2178309,
                           3524578, 5702887, 9227465, 14930352, 24157817,
                           39088169, 63245986, 102334155, 165580141, 267914296,
                           433494437, 701408733, 1134903170};

    public static final class BoxInteger {

        public int v;
    }

    /**
     * Base cases write n into res and return before any frame is created, so leaves cost no
     * runtime bookkeeping.
     */
    private static void FibFast(Worker worker, final BoxInteger res, int n) {
        if (n < 2) {
            res.v = n;
            return;
        }

        final FibActivationFrame fibAf = new FibActivationFrame(res, n);
        worker.beginMethod(fibAf);
        
        worker.startFinish();
        
        BoxInteger x = new BoxInteger();
        // x is recorded in the frame before the child runs, so FibSlow, resuming at pc 1, can add
        // fib(n-1) from af.x.
        fibAf.x = x;
        fibAf.pc = 1;

        worker.pushFrame();
        FibFast(worker, x, n - 1);
        if(worker.popFrame() == null) {
            // stolen
            return ;
        }

        BoxInteger y = new BoxInteger();
        fibAf.y = y;
        fibAf.pc = 2;
        FibFast(worker, y, n - 2);

        if(worker.checkActivationFrameStolen()) {
            return ;
        }

        worker.stopFinishFast();
        // Example: n=4 gives x.v=fib(3)=2 and y.v=fib(2)=1, so res.v=3.
        res.v = x.v + y.v;

        worker.endMethodFast();
    }

    private static void FibSlow(Worker worker, final FibActivationFrame af) {
        // Locals are reloaded from the frame because a resumed call has none of the fast path's
        // variables; x in particular is only ever read from af.x here.
        final BoxInteger res = af.res;
        final int n = af.n;
        BoxInteger x = af.x;
        BoxInteger y = af.y;

        // Cases fall through: pc 1 still owes the second child, pc 2 the finish wait, and pc 3
        // only the sum.
        switch (af.pc) {
            case 1: {
                y = new BoxInteger();
                af.y = y;
                af.pc = 2;

                FibFast(worker, y, n - 2);
                if(worker.checkActivationFrameStolen()) {
                    return ;
                }
            }
            case 2: {
                af.pc = 3;
                // false means the finish is not yet complete, and execution comes back at pc 3.
                if(!worker.stopFinishSlow()) {
                    return ;
                }
            }
            case 3: {
                res.v = x.v + y.v;
                assert res.v == fibsol[n];

                worker.endMethodSlow();
                break;
            }
        }
    }

    public static final class FibActivationFrame
        extends ActivationFrame {

        public BoxInteger res;
        public int n;
        public BoxInteger x;
        public BoxInteger y;

        FibActivationFrame(BoxInteger res, int n) {
            this.res = res;
            this.n = n;
        }

        public void executeSlow(Worker worker) {
            FibSlow(worker, this);
        }

        public void setReturnResult(Object v) {
        }

        public String toString() {
            return "FibAF[n=" + n + " pc=" + pc + "]";
        }
    }
    /**
     * n and ans are taken from the frame so that, when resumed at pc 1, the print uses the values
     * saved before the steal, with ans filled in by setReturnResult.
     */
    private static void mainSlow(Worker worker, final MainActivationFrame mainAf) {
        int n = mainAf.n;
        int ans = mainAf.ans;
        String[] args = mainAf.args;

        switch (mainAf.pc) {
            case 0: {
                // Only args[0] is read; no length check is made here.
                n = Integer.parseInt(args[0]);
                mainAf.pc = 1;
                mainAf.n = n;
                // The -1 that DoFast returns on a steal is never printed, because the steal check
                // returns first.
                ans = DoFast(worker, n);
                if(worker.checkActivationFrameStolen()) {
                    return ;
                }
            }
            case 1: {
                System.out.println("Fib(" + n + ") = " + ans
                                   + ((ans == fibsol[n]) ? " OK" : " FAILURE"));
                worker.endMethodSlow();
                break;
            }
        }
    }

    private static int DoFast(Worker worker, int n) {
        DoActivationFrame doCf = new DoActivationFrame(n);

        worker.beginMethod(doCf);
        
        BoxInteger ret = new BoxInteger();
        doCf.ret = ret;
        // pc 1 is the only resumption point: by then FibFast has filled ret and only the return
        // remains.
        doCf.pc = 1;

        FibFast(worker, ret, n);

        if(worker.checkActivationFrameStolen()) {
            return -1;
        }

        worker.endMethodFast();

        return ret.v;
    }

    private static void DoSlow(Worker worker, final DoActivationFrame doCf) {
        int n = doCf.n;
        BoxInteger ret = doCf.ret;

        switch (doCf.pc) {
            case 1: {
                // The slow exit passes ret.v onward instead of returning it, since the original
                // DoFast caller is no longer on this stack.
                worker.endMethodSlow(ret.v);
                break;
            }
        }
    }

    public static final class DoActivationFrame
        extends ActivationFrame {

        int n;
        BoxInteger ret;
        Object retObject;

        public DoActivationFrame(int n) {
            this.n = n;
        }

        public void executeSlow(Worker worker) {
            DoSlow(worker, this);
        }

        /**
         * This frame's child FibFast writes through a box, so no return value is expected here.
         */
        public void setReturnResult(Object v) {
            assert(v == null);
        }

        public String toString() {
            return "DoAF[n=" + n + " pc=" + pc + "]";
        }
    }


    public static final class MainActivationFrame
        extends ActivationFrame {

        String[] args;
        int ans;
        int n;

        public MainActivationFrame(String[] args) {
            this.args = args;
        }


        public void executeSlow(Worker worker) {
            mainSlow(worker, this);
        }

        public void setReturnResult(Object v) {
            // Only pc 1, the point where DoFast was called, may receive a result; it must be an
            // Integer, which is unboxed into ans.
            switch(pc) {
                case 1: 
                    ans = (Integer) v;
                    break;
                default:
                    assert(false);
            }
        }

        public String toString() {
            return "MainAf[n=" + n + " pc=" + pc + "]";
        }
    }

    public static void main(String[] args) {
        int numproc = 0;
        // "--nproc k" sets the worker count and is stripped from the arguments; a bad k gives one
        // worker, and no flag gives two.
        if (args.length >= 2 && args[0].equals("--nproc")) {
            try {
                numproc = Integer.parseInt(args[1]);
            } catch (NumberFormatException nfe) {
                numproc = 1; //error
            }
            String[] restargs = new String[args.length - 2];
            System.arraycopy(args, 2, restargs, 0, restargs.length);
            args = restargs;

        } else {
            numproc = 2;
        }
        dorrevan.runtime.seqcallext.Runtime r = new dorrevan.runtime.seqcallext.Runtime(numproc,false);
        MainActivationFrame af = new MainActivationFrame(args);
        af.pc = 0;
        r.startWorkers(af);
    }

}
