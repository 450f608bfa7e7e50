/*
 * Computes Fibonacci numbers by doubly recursive calls on a work-stealing worker, each call
 * returning its result by writing into a BoxInteger the caller supplies. fibFast runs the
 * recursion directly while recording a FibActivationFrame whose pc marks the call in progress. If
 * popFrame reports the frame was taken, the fast method returns, and fibSlow later continues from
 * that pc using the boxes kept in the frame. mainSlow drives the top level the same way, and main
 * builds the Runtime and hands it the first MainActivationFrame; every computed value is checked
 * against the fibsol table.
 */
package dorrevan.runtime.seqcallext.example;

import dorrevan.runtime.Trace;
import dorrevan.runtime.seqcallext.ActivationFrame;
import dorrevan.runtime.seqcallext.Worker;

public class Fib {

    /**
     * Reference values fib(0) through fib(45), 46 entries, used to check results; n must lie in
     * this range for the checks to index it.
     */
    public static final int[] fibsol = {0, 1, 1, 2, 3, 5, 8, 13, 21, 34, 55,
                                        89, 144, 233, 377, 610, 987, 1597, 2584, 4181,
                                        6765, 10946, 17711, 28657, 46368, 75025, 121393,
                                        196418, 317811, 514229, 832040, 1346269, 2178309,
                                        3524578, 5702887, 9227465, 14930352, 24157817,
                                        39088169, 63245986, 102334155, 165580141, 267914296,
                                        433494437, 701408733, 1134903170};
    
    Fib() {}

    /**
     * Inner (non-static) class, so executeSlow resumes fibSlow on the enclosing Fib instance; X
     * and Y hold the boxes of the two child calls, and res holds the box the caller waits on.
     */
    private class FibActivationFrame extends ActivationFrame {

        private int n;
        private BoxInteger X;
        private BoxInteger Y;
        private BoxInteger res;

        public FibActivationFrame(int n, BoxInteger res) {
            this.n = n;
            this.res = res;
        }

        @Override
        public void executeSlow(Worker worker) {
            fibSlow(worker);
        }

        @Override
        protected void setReturnResult(Object v) {
        }

        public String toString() {
            return "FibFrame(pc=" + pc + ",n=" + n + ",X=" + X + ",Y=" + Y + ",R=" + res + ") hash=" + hashCode();
        }
    }

    static class BoxInteger {

        public int v;

        public String toString() {
            return v + "";
        }
    }

    // Fast path; if the frame is stolen, execution resumes in fibSlow at af.pc
    void fibFast(Worker worker, final BoxInteger ret, int n) {
        final FibActivationFrame af = new FibActivationFrame(n, ret);
        BoxInteger X = new BoxInteger();
        BoxInteger Y = new BoxInteger();
        // Base case: fib(0)=0 and fib(1)=1 are written directly without touching the worker.
        if (n < 2) {
            ret.v = n;
            return;
        }
        worker.beginMethod(af);
        worker.startFinish();
        // The box for the first child is stored in the frame before the call, so that a slow
        // resumption at pc 1 can still read fib(n-1) from af.X.
        af.X = X;
        af.pc = 1;

        worker.pushFrame();
        fibFast(worker, X, n - 1);
        // POP_FRAME
        if (worker.popFrame() == null) {
            // stolen, fibSlow(worker)
            return;
        }

        af.pc = 2;
        af.Y = Y;
        worker.pushFrame();
        fibFast(worker, Y, n - 2);
        if (worker.popFrame() == null) {
            // stolen
            return;
        }

        worker.stopFinishFast();
        // Worked example for n=3: X holds fib(2)=1 and Y holds fib(1)=1, so ret.v becomes 2.
        ret.v = X.v + Y.v;
        assert ret.v == fibsol[n];

        worker.endMethodFast();
    }

    void fibSlow(final Worker worker) {
        final FibActivationFrame af = (FibActivationFrame) worker.getCurrentActivationFrame();
        Trace.line(1, worker + " starts slow version with frame = " + af);
        // Cases fall through on purpose: resuming at pc 1 spawns the second child, pc 2 waits for
        // the finish, and pc 3 combines. pc is advanced before each point where the method may
        // return, so the next resumption skips work already done.
        switch (af.pc) {
            case 1: {
                BoxInteger Y = new BoxInteger();
                af.pc = 2;
                af.Y = Y;
                worker.pushFrame();
                fibFast(worker, Y, af.n - 2);
                // POP_FRAME
                if (worker.popFrame() == null) {
                    return;
                }
            }//passthrough
            case 2: {
                af.pc = 3;
                // A false result means the children have not all completed; the method returns and
                // is resumed at pc 3.
                if (!worker.stopFinishSlow()) {
                    return;
                }
            }//passthrough
            case 3: {
                af.res.v = af.Y.v + af.X.v;
                // A mismatch is reported through Trace instead of failing, and endMethodSlow still
                // runs.
                if (af.res.v != fibsol[af.n]) {
                    Trace.line(1, worker + " ERROR: res=" + af.res.v + "X=" + af.X.v + " Y=" + af.Y.v + ",frame=" + af);
                }
                worker.endMethodSlow();
            }
        }
    }

    private static class MainActivationFrame extends ActivationFrame {

        private String[] args;
        private int n;
        private Fib fibObject;
        private BoxInteger ret;

        public MainActivationFrame(String[] args) {
            this.args = args;
        }

        @Override
        public void executeSlow(Worker worker) {
            mainSlow(worker);
        }

        @Override
        protected void setReturnResult(Object v) {
        }
    };

    static void mainSlow(Worker worker) {
        final MainActivationFrame af = (MainActivationFrame) worker.getCurrentActivationFrame();
        switch (af.pc) {
            case 0: {
                // Exactly one argument, n, is accepted after main has stripped any --nproc prefix.
                if (af.args.length != 1) {
                    System.err.println("Usage: Fib <n>\n");
                    System.exit(1);
                }
                af.n = Integer.parseInt(af.args[0]);
                worker.startFinish();
                final BoxInteger ret = new BoxInteger();
                af.pc = 1;
                af.ret = ret;
                af.fibObject = new Fib();
                worker.pushFrame();
                af.fibObject.fibFast(worker, af.ret, af.n);
                // POP_FRAME
                if (worker.popFrame() == null) {
                    return;
                }
            }//passthrough
            case 1: {
                af.pc = 2;
                if (!worker.stopFinishSlow()) {
                    return;
                }
            }//passthrough
            case 2: {
                System.out.println(af.ret.v + " " + fibsol[af.n] + " " + (af.ret.v == fibsol[af.n] ? "SUCCESS" : "FAILURE"));
                worker.endMethodSlow();
                break;
            }
            default:
                break;
        }

    }

    public static void main(String[] argv) {
        int numproc = 0;
        // An optional leading "--nproc k" pair sets the worker count and is removed before the
        // rest reaches mainSlow; a non-numeric k falls back to one worker, as does omitting the
        // flag.
        if (argv.length >= 2 && argv[0].equals("--nproc")) {
            try {
                numproc = Integer.parseInt(argv[1]);
            }//try
            catch (NumberFormatException nfe) {
                numproc = 1; //error
            }//catch
            String[] restargs = new String[argv.length - 2];
            System.arraycopy(argv, 2, restargs, 0, restargs.length);
            argv = restargs;
        } else {
            numproc = 1;
        }
        dorrevan.runtime.seqcallext.Runtime r = new dorrevan.runtime.seqcallext.Runtime(numproc, false);
        MainActivationFrame af = new MainActivationFrame(argv);
        // pc 0 makes mainSlow start by parsing n.
        af.pc = 0;
        r.startWorkers(af);
    }
}
