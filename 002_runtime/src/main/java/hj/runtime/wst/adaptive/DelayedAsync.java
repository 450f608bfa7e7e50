package hj.runtime.wst.adaptive;

/**
 * An async that may run only once isReady returns true. Worker.pushDelayedAsync counts it in its
 * finish scope and leaves it with the runtime, whose idle workers poll it.
 */
public abstract class DelayedAsync extends BfAsyncFrame {
	/**
	 * Set by the one worker that claims the task for execution.
	 */
	protected volatile boolean taken = false;

	public DelayedAsync(FinishTreeNode finishScope) {
		super(finishScope);
	}

	/**
	 * Polled by idle workers, several possibly at once.
	 */
	public abstract boolean isReady();

	/**
	 * Claims the task; true for exactly one caller.
	 */
	synchronized boolean tryTake() {
		// takeReadyDelayedAsync also reads taken without the lock, but only as a quick skip. This
		// locked check decides.
		if (taken)
			return false;
		taken = true;
		return true;
	}
}
