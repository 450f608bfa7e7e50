// Stand-in for the x10 runtime: the dorrevan runtimes boot it before their
// workers start and shut it down after; they use nothing else of it.
package x10.lang;

public abstract class Runtime {
    public static Runtime runtime;
    public static Object factory;

    public abstract Object getFactory();

    public abstract void prepareForBoot();

    public abstract void shutdown();
}
