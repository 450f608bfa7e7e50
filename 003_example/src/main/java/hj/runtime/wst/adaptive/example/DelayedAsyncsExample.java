/*
 * Runs a set of delayed asyncs whose readiness depends on flags set by other tasks. The main frame
 * opens a finish scope and pushes B before its prerequisite A. It then pushes the breadth-first
 * task A, sleeps a second, and pushes E, C and D in an order opposite to their dependencies. Each
 * task prints a greeting and sets its own volatile flag. Each delayed task's isReady reads the
 * flags of the tasks it waits for, giving the chains A then B then D then C, and A plus B before
 * E.
 */
package hj.runtime.wst.adaptive.example;

import hj.runtime.wst.adaptive.ActivationFrame;
import hj.runtime.wst.adaptive.BfAsyncFrame;
import hj.runtime.wst.adaptive.DelayedAsync;
import hj.runtime.wst.adaptive.Worker;
import hj.runtime.wst.adaptive.WorkerException;

public class DelayedAsyncsExample {

	/**
	 * Completion flags shared across worker threads; volatile so a flag set in one task's execute
	 * is visible to isReady checks running on other threads.
	 */
	static volatile boolean completeA = false;
	static volatile boolean completeB = false;
	static volatile boolean completeC = false;
	static volatile boolean completeD = false;
	static volatile boolean completeE = false;

	public static final class AsyncA extends BfAsyncFrame {

		public AsyncA(Worker worker) {
			super(worker.getCurrentFinishScope());
		}

		@Override
		public void execute(Worker worker) throws WorkerException {
			System.out.println("Hello from A");
			completeA = true;
		}

		@Override
		public String toString() {
			return "A";
		}

	}

	public static final class AsyncB extends DelayedAsync {

		public AsyncB(Worker worker) {
			super(worker.getCurrentFinishScope());
		}

		@Override
		public void execute(Worker worker) throws WorkerException {
			System.out.println("Hello from B");
			completeB = true;
		}

		@Override
		public boolean isReady() {
			return completeA;
		}

		@Override
		public String toString() {
			return "B (" + this.taken + ")";
		}

	}

	public static final class AsyncC extends DelayedAsync {

		public AsyncC(Worker worker) {
			super(worker.getCurrentFinishScope());
		}

		@Override
		public void execute(Worker worker) throws WorkerException {
			System.out.println("Hello from C");
			completeC = true;
		}

		@Override
		public boolean isReady() {
			// C is pushed before D, yet it is ready only once D has run, and D in turn needs B.
			return completeD;
		}

		@Override
		public String toString() {
			return "C (" + this.taken + ")";
		}

	}

	public static final class AsyncD extends DelayedAsync {

		public AsyncD(Worker worker) {
			super(worker.getCurrentFinishScope());
		}

		@Override
		public void execute(Worker worker) throws WorkerException {
			System.out.println("Hello from D");
			completeD = true;
		}

		@Override
		public boolean isReady() {
			return completeB;
		}

		@Override
		public String toString() {
			return "D (" + this.taken + ")";
		}

	}

	public static final class AsyncE extends DelayedAsync {

		public AsyncE(Worker worker) {
			super(worker.getCurrentFinishScope());
		}

		@Override
		public void execute(Worker worker) throws WorkerException {
			System.out.println("Hello from E");
			completeE = true;
		}

		@Override
		public boolean isReady() {
			// E needs both A and B, so it is ready only after the whole A-then-B chain has
			// finished.
			return completeA && completeB;
		}

		@Override
		public String toString() {
			return "E (" + this.taken + ")";
		}

	}

	private static void mainSlow(Worker worker, MainActivationFrame mainAf) throws WorkerException {
		// Only pc 0 does work; pc is set to 1 before stopFinish, so a frame executed again with pc
		// 1 falls to the default branch instead of pushing the tasks a second time.
		switch (mainAf.pc) {
		// start finish
		case 0: {
			// begin the finish scope
			worker.startFinish();

			// B waits on A, which has not run yet
			worker.pushDelayedAsync(new AsyncB(worker));
			// spawn the breadth-first task
			worker.pushBfAsync(new AsyncA(worker));
			// sleep for a bit
			try {
				// The pause gives A time to run before E, C and D are pushed; an interrupt is only
				// printed and the pushes go ahead.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			worker.pushDelayedAsync(new AsyncE(worker));
			worker.pushDelayedAsync(new AsyncC(worker));
			worker.pushDelayedAsync(new AsyncD(worker));

			// break into two section at this sync point
			mainAf.pc = 1;
			worker.stopFinish();
			worker.endMethodSlow();
			// end finish
		}
		default:
			break;
		}
	}

	static public final class MainActivationFrame extends ActivationFrame {
		int n;
		String[] args;

		public MainActivationFrame(String[] args) {
			this.args = args;
		}

		@Override
		public void execute(Worker worker) throws WorkerException {
			mainSlow(worker, this);
		}

		@Override
		public void setReturnResult(Object v) {
			// This frame expects no return value, so any call fails the assertion when assertions
			// are on.
			assert false;
		}

		@Override
		public String toString() {
			return "MainAf[n=" + n + " pc=" + pc + "]";
		}
	}

	public static void main(String[] args) {
		int numproc = 1;
		// Only a leading --nproc with a following value changes the worker count; a non-numeric
		// value falls back to 1, and both flag arguments are dropped before the rest reach the
		// main frame.
		if (args.length >= 2 && args[0].equals("--nproc")) {
			try {
				numproc = Integer.parseInt(args[1]);
			} catch (NumberFormatException e) {
				numproc = 1;
			}
			args = java.util.Arrays.copyOfRange(args, 2, args.length);
		}
		new hj.runtime.wst.adaptive.Runtime(numproc, false).startWorkers(new MainActivationFrame(args));
	}
}
