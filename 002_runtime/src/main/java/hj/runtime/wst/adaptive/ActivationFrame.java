package hj.runtime.wst.adaptive;

/**
 * The state of one method call: execute resumes it at pc. Frames are chained to their callers
 * through next, starting at Closure.head.
 */
public abstract class ActivationFrame {
	/**
	 * Position within the frame's code where execute resumes.
	 */
	public int pc;

	/**
	 * The caller's frame.
	 */
	ActivationFrame next;

	/**
	 * The finish scope that was current when this frame last pushed its continuation; a thief
	 * counts the victim's remaining work there.
	 */
	FinishTreeNode pushedFinish;

	/**
	 * Resumes at pc. Throws WorkerException to unwind when a continuation was stolen or the
	 * closure parked on a finish.
	 */
	public abstract void execute(Worker worker) throws WorkerException;

	/**
	 * Set by endMethodSlow(Object) with the callee's result just before execute resumes this
	 * frame.
	 */
	public abstract void setReturnResult(Object v);
}
