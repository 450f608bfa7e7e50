package WelneLix.api;

/**
 * The work a tag starts: PutTag runs compute() as an asynchronous activity.
 */
public interface Closure {
    /**
     * Runs inside the asynchronous activity, not on the thread that put the tag.
     */
    public void compute();
}
