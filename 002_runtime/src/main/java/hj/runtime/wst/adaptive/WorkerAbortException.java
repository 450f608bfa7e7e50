package hj.runtime.wst.adaptive;

/**
 * Thrown by Worker.popAndAbortOnSteal when the continuation it pushed was stolen; the frames above
 * now belong to the thief.
 */
public class WorkerAbortException extends WorkerException {
	/**
	 * Exceptions are Serializable; a fixed id keeps the serialized form stable across builds.
	 */
	private static final long serialVersionUID = 1L;
}
