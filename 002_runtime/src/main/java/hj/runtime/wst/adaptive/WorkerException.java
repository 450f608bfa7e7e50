package hj.runtime.wst.adaptive;

/**
 * Unwinds the Java stack of a closure that cannot go on here: its continuation was stolen
 * (WorkerAbortException) or it waits on a finish (WorkerBlockedException). Worker.startWork catches
 * it and ends the closure.
 */
public class WorkerException extends Exception {
	/**
	 * Checked, so every method on a path it unwinds must declare it.
	 */
	private static final long serialVersionUID = 1L;
}
