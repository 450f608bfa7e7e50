package dorrevan.runtime.basic.example;

import dorrevan.runtime.basic.FinishTreeNode;
import dorrevan.runtime.basic.Frame;
import dorrevan.runtime.basic.Worker;

/**
 * Work-first Fib on the basic runtime: before each call a function pushes its own frame, so a
 * thief takes the continuation after the call and resumes it in executeSlow at the saved pc.
 */
public final class FibWf {
    /**
     * Expected Fib(n) for n = 0..45. The result is marked OK or FAILURE against it.
     */
    public static final int fibsol[] = {0, 1, 1, 2, 3, 5, 8, 13, 21, 34, 55, 89, 144, 233, 377, 610, 987, 1597, 2584, 4181, 6765, 10946, 17711, 28657, 46368, 75025, 121393, 196418, 317811, 514229, 832040, 1346269, 2178309, 3524578, 5702887, 9227465, 14930352, 24157817, 39088169, 63245986, 102334155, 165580141, 267914296, 433494437, 701408733, 1134903170};

    public static final class BoxInteger {
        public int v;
    }

    // Fast path. A pop that returns null means this frame was stolen, and so was every older one:
    // the thief owns the rest of this method, and each caller returns the same way.
    private static void FibFast(final Worker worker, final BoxInteger res, final int n) {
        // For n 0 and 1 the answer is n itself, so no frame or finish is opened.
        if (n < 2) {
            res.v = n;
            return;
        }
        // Each inner call opens a finish. A thief of either push is counted in it, and the sum
        // waits for it.
        worker.startFinish();
        final FibFrame af = new FibFrame(worker.getCurrentFinishScope(), res, n);
        // Pushed with pc 1, set by the constructor, before the n-1 call, so a thief resumes by
        // making the n-2 call.
        worker.pushFrame(af);
        FibFast(worker, af.x, n - 1);
        if (worker.popFrame() == null) {
            return;
        }
        // Set before the second push, so a thief of that push goes straight to the join.
        af.pc = 2;
        worker.pushFrame(af);
        FibFast(worker, af.y, n - 2);
        if (worker.popFrame() == null) {
            return;
        }
        // No push of this method was stolen, so the finish has no live children.
        worker.stopFinishFast();
        res.v = af.x.v + af.y.v;
    }

    public static final class FibFrame extends Frame {
        final BoxInteger res;
        final int n;
        final BoxInteger x = new BoxInteger();
        final BoxInteger y = new BoxInteger();

        FibFrame(FinishTreeNode finish, BoxInteger res, int n) {
            // pc starts at 1, the point after the n-1 call.
            super(1, finish);
            this.res = res;
            this.n = n;
        }

        // Slow path, run by the thief from pc, and by the worker that resumes a suspended finish.
        protected void executeSlow(Worker worker) {
            // The cases fall through on purpose: each resumes at its pc and then runs every later
            // step.
            switch (pc) {
                case 1: {
                    // Set before the push, for the same reason as in FibFast.
                    pc = 2;
                    worker.pushFrame(this);
                    FibFast(worker, y, n - 2);
                    if (worker.popFrame() == null) {
                        return;
                    }
                }
                case 2: {
                    pc = 3;
                    // pc is 3 before the check, so a closure parked here resumes at the sum.
                    if (!worker.stopFinishSlow()) {
                        return;
                    }
                }
                case 3: {
                    res.v = x.v + y.v;
                }
            }
        }
    }

    public static final class MainFrame extends Frame {
        final String[] args;
        final BoxInteger ans = new BoxInteger();
        int n;

        public MainFrame(String[] args) {
            super(0, null);
            this.args = args;
        }

        protected void executeSlow(Worker worker) {
            switch (pc) {
                case 0: {
                    // args[0] is n. A missing or non-numeric value throws here, and n above 45
                    // throws at the fibsol check.
                    n = Integer.parseInt(args[0]);
                    worker.startFinish();
                    setFinishScope(worker.getCurrentFinishScope());
                    pc = 1;
                    worker.pushFrame(this);
                    FibFast(worker, ans, n);
                    if (worker.popFrame() == null) {
                        return;
                    }
                }
                case 1: {
                    pc = 2;
                    if (!worker.stopFinishSlow()) {
                        return;
                    }
                }
                case 2: {
                    System.out.println("Fib(" + n + ") = " + ans.v + " " + ((ans.v == fibsol[n]) ? "OK" : "FAILURE"));
                }
            }
        }
    }

    public static void main(String[] args) {
        int numproc = 1;
        // --nproc N must come before --reserveBottom. A count that does not parse runs one worker.
        if (args.length >= 2 && args[0].equals("--nproc")) {
            try {
                numproc = Integer.parseInt(args[1]);
            } catch (NumberFormatException e) {
                numproc = 1;
            }
            args = java.util.Arrays.copyOfRange(args, 2, args.length);
        }
        boolean reserveBottom = false;
        if (args.length >= 1 && args[0].equals("--reserveBottom")) {
            reserveBottom = true;
            args = java.util.Arrays.copyOfRange(args, 1, args.length);
        }
        new dorrevan.runtime.basic.Runtime(numproc, reserveBottom).startWorkers(new MainFrame(args));
    }
}
