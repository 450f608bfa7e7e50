package hj.runtime.wst.adaptive.example;

import hj.runtime.wst.adaptive.ActivationFrame;
import hj.runtime.wst.adaptive.BfAsyncFrame;
import hj.runtime.wst.adaptive.Worker;
import hj.runtime.wst.adaptive.WorkerAbortException;
import hj.runtime.wst.adaptive.WorkerException;

public final class FibAdaptive {
	public static final class BoxInteger {
		public int v;
	}

	/**
	 * Expected values for n from 0 to 45; mainSlow indexes this with the parsed n, so a larger n
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public static final int[] fibsol = { 0, 1, 1, 2, 3, 5, 8, 13, 21, 34, 55, 89, 144, 233, 377, 610, 987, 1597, 2584,
			4181, 6765, 10946, 17711, 28657, 46368, 75025, 121393, 196418, 317811, 514229, 832040, 1346269, 2178309,
			3524578, 5702887, 9227465, 14930352, 24157817, 39088169, 63245986, 102334155, 165580141, 267914296,
			433494437, 701408733, 1134903170 };

	private static int Fib_Seq(int n) {
		if (n < 2)
			return n;
		return Fib_Seq(n - 1) + Fib_Seq(n - 2);
	}

	/**
	 * Depth-first version: the continuation is pushed, then the child is called inline. Results
	 * flow through boxes, so fast code, slow code and breadth-first frames all write the
	 * BoxInteger the caller reads.
	 */
	private static void Fib_WorkFirst(Worker worker, BoxInteger res, int n) throws WorkerAbortException {

		// -------------------------------------------------------------------
		// base case
		if (n < 2) {
			res.v = n;
			return;
		}

		// -------------------------------------------------------------------
		// enter method
		FibActivationFrame fibAf = new FibActivationFrame(res, n);
		worker.beginMethod(fibAf);

		// begin the finish scope
		worker.startFinish();

		// x is stored in the frame before pushContinuation so a restart through Fib_AdaptiveSlow
		// finds the same box and resumes at pc.
		BoxInteger x = new BoxInteger();

		// <begin critical region>
		// record state
		fibAf.x = x;
		fibAf.pc = 1;

		// push continuation on deque
		worker.pushContinuation();

		// <end critical region>

		Fib_WorkFirst(worker, x, n - 1);

		worker.popAndAbortOnSteal();

		BoxInteger y = new BoxInteger();

		// <begin critical region>
		// record state
		fibAf.x = x;
		fibAf.y = y;
		fibAf.pc = 2;

		// push continuation on deque
		worker.pushContinuation();

		// <end critical region>

		Fib_WorkFirst(worker, y, n - 2);

		worker.popAndAbortOnSteal();

		// pc 3 means both children are done, so a restart goes straight to the sum.
		fibAf.x = x;
		fibAf.y = y;
		fibAf.pc = 3;
		worker.stopFinishFast();

		res.v = x.v + y.v;

		worker.endMethodFast();

	}

	private static void Fib_Adaptive(Worker worker, BoxInteger res, int n) throws WorkerException {

		// Stays true only if neither half pushed a breadth-first frame; it selects stopFinishFast
		// over stopFinishSlow.
		boolean fast = true;
		// -------------------------------------------------------------------
		// base case
		if (n < 2) {
			res.v = n;
			return;
		}

		// -------------------------------------------------------------------
		// enter method
		FibActivationFrame fibAf = new FibActivationFrame(res, n);
		worker.beginMethod(fibAf);

		// begin the finish scope
		worker.startFinish();

		int policy;

		// -------------------------------------------------------------------
		// first part of task
		BoxInteger x = new BoxInteger();
		// The policy is read separately for each half because the first half's depth-first branch
		// sets it to 10 before the second read.
		policy = worker.sched_policy();
		// policy 10 spawns breadth-first tasks
		if (policy == 10) {
			worker.pushBfAsync(new FibBfAsyncFrame(worker, x, n - 1));
			fast = false;
		} else {

			// record state
			fibAf.x = x;
			// set program counter for restart
			fibAf.pc = 1;

			// push continuation on deque
			worker.pushContinuation();

			// <end critical region>
			Fib_WorkFirst(worker, x, n - 1);

			worker.popAndAbortOnSteal();

			// update: policy up to the next task
			worker.set_sched_policy(10);
		}

		// -------------------------------------------------------------------
		// second part of task
		BoxInteger y = new BoxInteger();
		// Example: n=5 with policy 10 on both reads pushes frames for 4 and 3, so fast becomes
		// false.
		policy = worker.sched_policy();
		if (policy == 10) {
			worker.pushBfAsync(new FibBfAsyncFrame(worker, y, n - 2));
			fast = false; // record that at least one breadth-first task
							// has been created
		} else {
			// <begin critical region>
			// record state
			fibAf.x = x;
			fibAf.y = y;
			// set program counter for restart
			fibAf.pc = 2;

			// push continuation on deque
			worker.pushContinuation();

			// <end critical region>
			Fib_WorkFirst(worker, y, n - 2);

			worker.popAndAbortOnSteal();

			// update: policy up to the next task
			worker.set_sched_policy(10);
		}
		// record state
		fibAf.x = x;
		fibAf.y = y;
		// set program counter for restart
		fibAf.pc = 3;

		// If any breadth-first frame was pushed, its result is not known to be in place yet, so
		// the slow stop is used.
		if (fast)
			worker.stopFinishFast();
		else
			worker.stopFinishSlow();

		res.v = x.v + y.v;

		worker.endMethodFast();

	}

	/**
	 * Resumes a frame at fibAf.pc. The cases fall through: pc 1 runs the second half, the finish
	 * end and the sum; pc 2 runs the last two; pc 3 runs only the sum; any other pc does nothing.
	 */
	private static void Fib_AdaptiveSlow(Worker worker, FibActivationFrame fibAf) throws WorkerException {
		BoxInteger res = fibAf.res;
		int n = fibAf.n;
		BoxInteger x = fibAf.x;
		BoxInteger y = fibAf.y;

		int policy;
		// unconditional jump to restart from slow version
		switch (fibAf.pc) {

		case 1: {

			// -------------------------------------------------------------------
			// second part of task
			y = new BoxInteger();
			// At pc 1, x comes from the frame and only y is created here.
			policy = worker.sched_policy();
			if (policy == 10) {
				worker.pushBfAsync(new FibBfAsyncFrame(worker, y, n - 2));
			} else {
				// <begin critical region>
				// record state
				fibAf.x = x;
				fibAf.y = y;
				// set program counter for restart
				fibAf.pc = 2;

				// push continuation on deque
				worker.pushContinuation();

				// <end critical region>
				Fib_WorkFirst(worker, y, n - 2);

				worker.popAndAbortOnSteal();

				// update: policy up to the next task
				worker.set_sched_policy(10);
			}
		}
		case 2: {
			// record state
			fibAf.x = x;
			fibAf.y = y;
			// set program counter for restart
			fibAf.pc = 3;

			// end the finish scope
			worker.stopFinishSlow();
		}
		case 3: {

			// With assertions enabled, the sum is then checked against fibsol.
			res.v = x.v + y.v;

			// test for fib value
			assert res.v == fibsol[n];

			worker.endMethodSlow();
			break;
		}
		default:
			break;
		}
	}

	static public final class FibActivationFrame extends ActivationFrame {
		public BoxInteger res;
		public int n;

		public BoxInteger x;
		public BoxInteger y;

		FibActivationFrame(BoxInteger res, int n) {
			this.res = res;
			this.n = n;
		}

		@Override
		public void execute(Worker worker) throws WorkerException {
			Fib_AdaptiveSlow(worker, this);
		}

		@Override
		public void setReturnResult(Object v) {
		}

		@Override
		public String toString() {
			return "FibAF[n=" + n + " pc=" + pc + "]";
		}
	}

	static public final class FibBfAsyncFrame extends BfAsyncFrame {
		public BoxInteger res;
		public int n;

		FibBfAsyncFrame(Worker worker, BoxInteger res, int n) {
			super(worker.getCurrentFinishScope());
			this.res = res;
			this.n = n;
		}

		@Override
		public void execute(Worker worker) throws WorkerException {
			Fib_Adaptive(worker, this.res, this.n);
		}

		@Override
		public String toString() {
			return "FibJob[n=" + n + "]";
		}
	}

	private static void mainSlow(Worker worker, MainActivationFrame mainAf) throws WorkerException {
		int n = mainAf.n;
		int ans = mainAf.ans;
		String[] args = mainAf.args;
		switch (mainAf.pc) {
		case 0: {
			// Needs args[0] holding an int from 0 to 45. pc and n are saved before DoFast so a
			// restart at case 1 prints with the same n. In that case ans arrives through
			// setReturnResult at pc 1.
			n = Integer.parseInt(args[0]);

			// encode program counter for restart
			mainAf.pc = 1;
			mainAf.n = n;

			// Falls through into case 1, so the fast path prints with the same code a restart
			// uses.
			ans = DoFast(worker, n);
		}
		case 1: {
			// restart

			System.out.println("Fib(" + n + ") = " + ans + " " + (ans == fibsol[n] ? "OK" : "FAILURE"));

			worker.endMethodSlow();
			break;
		}
		default:
			break;
		}
	}

	/**
	 * ret and pc are recorded before the call so DoSlow can pass ret.v to endMethodSlow as an
	 * Integer. MainActivationFrame.setReturnResult casts it back at pc 1.
	 */
	private static int DoFast(Worker worker, int n) throws WorkerException {

		// enter method
		DoActivationFrame doCf = new DoActivationFrame(n);
		worker.beginMethod(doCf);

		BoxInteger ret = new BoxInteger();

		doCf.ret = ret;
		doCf.pc = 1;
		Fib_Adaptive(worker, ret, n);

		worker.endMethodFast();
		return ret.v;
	}

	private static void DoSlow(Worker worker, DoActivationFrame doCf) throws WorkerException {
		BoxInteger ret = doCf.ret;

		switch (doCf.pc) {
		case 1: {
			worker.endMethodSlow(Integer.valueOf(ret.v));
			break;
		}
		default:
			return;
		}
	}

	static public final class DoActivationFrame extends ActivationFrame {
		int n;
		BoxInteger ret;
		Object retObject;

		public DoActivationFrame(int n) {
			this.n = n;
		}

		@Override
		public void execute(Worker worker) throws WorkerException {
			DoSlow(worker, this);
		}

		@Override
		public void setReturnResult(Object v) {
			// Fib frames report their results through boxes, not through this call.
			assert v == null;
		}

		@Override
		public String toString() {
			return "DoAF[n=" + n + " pc=" + pc + "]";
		}
	}

	static public final class MainActivationFrame extends ActivationFrame {
		int n;
		int ans;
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
			switch (pc) {
			case 1:
				ans = (Integer) v;
				break;
			default:
				assert false;
				break;
			}
		}

		@Override
		public String toString() {
			return "MainAf[n=" + n + " pc=" + pc + "]";
		}
	}

	public static void main(String[] args) {
		int numproc = 1;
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
