package dorrevan.runtime.bfAsyncs;

/**
 * Exceptional exit raised at the time of a spawn, if exit-on-spawn strategy
 * requires this worker to exit.
 * 
 * 
 */
public final class SpawnFrameStolenException extends Exception
{
    /**
     * Checked exception, declared by execute on frames and closures.
     */
    private static final long serialVersionUID = 1L;
}
