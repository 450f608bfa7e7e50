/*
 * Computes Fibonacci numbers in work-first style: each call runs its first child itself after
 * exposing the rest of its body as a continuation. Before each pushContinuation, the fast
 * Fib_WorkFirst records its boxed partial results and a program counter in a FibActivationFrame.
 * Fib_WorkFirstSlow resumes from that counter when the frame is executed. mainSlow parses n and
 * calls DoFast, which wraps the top-level call in its own frame, then prints the result checked
 * against fibsol.
 */
package hj.runtime.wst.adaptive.example;

import hj.runtime.wst.adaptive.ActivationFrame;
import hj.runtime.wst.adaptive.BfAsyncFrame;
import hj.runtime.wst.adaptive.Worker;
import hj.runtime.wst.adaptive.WorkerAbortException;
import hj.runtime.wst.adaptive.WorkerException;

public final class FibWorkFirst {
	public static final class BoxInteger {
		public int v;
	}

	/**
	 * fibsol[i] is Fib(i) for i from 0 to 45, so n must stay in that range for the checks; for
	 * example fibsol[10] is 55.
	 */
	public static final int[] fibsol = { 0, 1, 1, 2, 3, 5, 8, 13, 21, 34, 55, 89, 144, 233, 377, 610, 987, 1597, 2584,
			4181, 6765, 10946, 17711, 28657, 46368, 75025, 121393, 196418, 317811, 514229, 832040, 1346269, 2178309,
			3524578, 5702887, 9227465, 14930352, 24157817, 39088169, 63245986, 102334155, 165580141, 267914296,
			433494437, 701408733, 1134903170 };

	/**
	 * Results go out through the res box rather than a return value, so a body resumed from its
	 * frame can still fill the caller's box.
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

		BoxInteger x = new BoxInteger();
		
		// <begin critical region>
		// record state
		fibAf.x = x;
		// x and pc 1 are stored before the continuation is pushed, so a frame resumed from here
		// knows the first child's box and where to restart.
		fibAf.pc = 1;

		// push continuation on deque
		worker.pushContinuation();

		// <end critical region>

		Fib_WorkFirst(worker, x, n - 1);

		// Pairs with the push above; the code below runs only when this call returns normally.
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

		fibAf.x = x;
		fibAf.y = y;
		fibAf.pc = 3;
		worker.stopFinishFast(); 		
		
		// For n = 5, x holds Fib(4) = 3 and y holds Fib(3) = 2, so res becomes 5, matching
		// fibsol[5].
		res.v = x.v + y.v;
		
		worker.endMethodFast();

	}

	private static void Fib_WorkFirstSlow(Worker worker, FibActivationFrame fibAf) throws WorkerException {
		BoxInteger res = fibAf.res;
		int n = fibAf.n;
		BoxInteger x = fibAf.x;
		BoxInteger y = fibAf.y;

		// unconditional jump to restart from slow version
		switch (fibAf.pc) {
		// Cases fall through on purpose. Resuming at pc 1 computes y, closes the finish scope,
		// then sums; pc 2 or 3 skips the steps already done.
		case 1:

			y = new BoxInteger();
			// record state
			fibAf.x = x;
			fibAf.y = y;
			fibAf.pc = 2;

			// push continuation on deque
			worker.pushContinuation();

			Fib_WorkFirst(worker, y, n - 2);

			worker.popAndAbortOnSteal();

		case 2: {
			// record state
			fibAf.x = x;
			fibAf.y = y;
			fibAf.pc = 3;
			
			// end the finish scope
			worker.stopFinishSlow(); 						
		}
		case 3: {			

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
			Fib_WorkFirstSlow(worker, this);
		}

		/**
		 * Empty because children deliver results through BoxInteger fields, not return values.
		 */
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
			// The task is bound to the finish scope current at construction, so it must be built
			// while the parent's scope is open.
			super(worker.getCurrentFinishScope());
			this.res = res;
			this.n = n;
		}

		@Override
		public void execute(Worker worker) throws WorkerException {
			Fib_WorkFirst(worker, this.res, this.n);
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
			n = Integer.parseInt(args[0]);

			// encode program counter for restart
			mainAf.pc = 1;
			mainAf.n = n;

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

	private static int DoFast(Worker worker, int n) throws WorkerException {

		// enter method
		DoActivationFrame doCf = new DoActivationFrame(n);
		worker.beginMethod(doCf);

		BoxInteger ret = new BoxInteger();

		doCf.ret = ret;
		// Saving ret with pc 1 lets DoSlow pass ret.v to endMethodSlow as an Integer when this
		// frame is executed.
		doCf.pc = 1;
		Fib_WorkFirst(worker, ret, n);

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
