package WelneLix.api;

/**
 * A program's graph of collections and steps; the runtime only holds it and passes it on.
 */
public class Graph {
}
