/*
 * Holds the runtime's settings as static fields, most tunable ones paired with a description
 * string. The initial deque size and the per-place incoming queue capacity are fixed constants.
 */
package dorrevan.runtime;

public class Configuration {
    // NOTE- regard these as final
    public final static int INT_PER_CACHE_LINE = 16;
    
    public static int NUMBER_OF_PLACES = 1;
    public final static String NUMBER_OF_PLACES_desc = " The number of places";

    public static int NUMBER_OF_WORKERS_PER_PLACE = 1;
    public final static String NUMBER_OF_WORKERS_PER_PLACE_desc = "The number of workers per place";
    
    // GLOBAL number of workers
    public static int NUMBER_OF_WORKERS = 1;

    public static boolean EXECUTION_STATS = false;
    public final static String EXECUTION_STATS_desc = "Dump out parallel execution statistics";

    public static boolean REPORTING = true;
    public final static String ENABLE_DEBUG_desc = "Enabling debugging of parallel program";

    /**
     * Log base 2 of the starting deque capacity, so each deque starts with 1 << 12 = 4096 slots.
     */
    public final static int INITIAL_DEQUE_LOG_SIZE = 12;
    /**
     * Capacity of each Place's bounded incoming task queue.
     */
    public final static int MAX_INCOMING_TASK_PER_PLACE = 1000;    
}
