package hj.runtime.wst.adaptive;

/**
 * Thrown by Worker.stopFinishSlow when the finish still has live children; the closure is parked
 * in the finish and resumed at its head frame's pc by the child that ends last.
 */
public class WorkerBlockedException extends WorkerException {
	/**
	 * A fixed id keeps the serialized form stable, as in WorkerAbortException.
	 */
	private static final long serialVersionUID = 1L;
}
