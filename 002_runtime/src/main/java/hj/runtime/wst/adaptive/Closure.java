package hj.runtime.wst.adaptive;

/**
 * What one worker runs at a time: a chain of frames from head up to, not including, boundary (the
 * frame where a thief cut the chain), or a task not yet started, and the current finish scope.
 */
public class Closure {
	ActivationFrame head; // the youngest frame

	/**
	 * volatile because a thief sets it while the owner reads it in endMethodSlow.
	 */
	volatile ActivationFrame boundary;

	/**
	 * True on the one closure whose end ends the program: the root, then each thief of its chain.
	 */
	volatile boolean ownsRoot;

	FinishTreeNode finish;

	/**
	 * startWork clears it before running, so a closure resumed after parking never runs the task
	 * again.
	 */
	BfAsyncFrame task;

	Closure(ActivationFrame head, ActivationFrame boundary, FinishTreeNode finish, boolean ownsRoot) {
		this.head = head;
		this.boundary = boundary;
		this.finish = finish;
		this.ownsRoot = ownsRoot;
	}

	/**
	 * A closure that runs the task in the task's finish scope.
	 */
	Closure(BfAsyncFrame task) {
		// No frames and no root, so its end only decrements the task's finish.
		this(null, null, task.getFinishScope(), false);
		this.task = task;
	}

	public FinishTreeNode getFinishScope() {
		return finish;
	}

	public String toString() {
		return "Closure(" + (task != null ? task : head) + ", " + finish + ")";
	}
}
