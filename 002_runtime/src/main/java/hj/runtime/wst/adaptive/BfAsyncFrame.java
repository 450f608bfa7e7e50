package hj.runtime.wst.adaptive;

/**
 * A help-first async: Worker.pushBfAsync counts it in its finish scope and a worker runs it as a
 * closure of its own. Results come back through the objects it was given.
 */
public abstract class BfAsyncFrame {
	protected final FinishTreeNode finishScope; // finish scope inside which async created

	/**
	 * finishScope must not be null: pushBfAsync counts the task in it, and the running closure
	 * decrements it at its end.
	 */
	public BfAsyncFrame(FinishTreeNode finishScope) {
		this.finishScope = finishScope;
	}

	public FinishTreeNode getFinishScope() {
		return finishScope;
	}

	public abstract void execute(Worker worker) throws WorkerException;
}
