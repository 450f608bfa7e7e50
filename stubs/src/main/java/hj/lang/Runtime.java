// Stand-in for the language runtime's entry point (hj.lang.Runtime): one place, here; the current
// activity; isolation; and the launcher that runs a translated program's main as an activity.
package hj.lang;

import hj.runtime.wsh.Activity;
import hj.runtime.wsh.Place;
import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class Runtime {
    private static final Place here = new Place();

    /** An isolated block with no objects holds all of isolation; one on objects holds their stripes. */
    private static final ReentrantReadWriteLock isolation = new ReentrantReadWriteLock();
    private static final ReentrantLock[] stripes = new ReentrantLock[64];
    static {
	for (int i = 0; i < stripes.length; i++)
	    stripes[i] = new ReentrantLock();
    }

    public static Place here() {
	return here;
    }

    /** The language-level view of a runtime place: the place itself. */
    public static place asPlace(place p) {
	return p;
    }

    public static activity getCurrentActivity() {
	return Activity.currentActivity();
    }

    public static void startIsolation() {
	isolation.writeLock().lock();
    }

    public static void stopIsolation() {
	isolation.writeLock().unlock();
    }

    /** Returns the id that stopIsolation(int) takes. */
    public static int startIsolation(Object o) {
	return startIsolation(new Object[] { o })[0];
    }

    public static void stopIsolation(int id) {
	stopIsolation(new int[] { id });
    }

    public static int[] startIsolation(Object o1, Object o2) {
	return startIsolation(new Object[] { o1, o2 });
    }

    /** Takes the objects' stripes in ascending order; returns their ids for stopIsolation(int[]). */
    public static int[] startIsolation(Object[] os) {
	int[] ids = new int[os.length];
	for (int i = 0; i < os.length; i++)
	    ids[i] = (System.identityHashCode(os[i]) & 0x7fffffff) % stripes.length;
	ids = Arrays.stream(ids).sorted().distinct().toArray();
	isolation.readLock().lock();
	for (int id : ids)
	    stripes[id].lock();
	return ids;
    }

    public static void stopIsolation(int[] ids) {
	for (int i = ids.length - 1; i >= 0; i--)
	    stripes[ids[i]].unlock();
	isolation.readLock().unlock();
    }

    /**
     * Runs program args[0]: its activity args[0]$Main, made with the other arguments, runs as the
     * whole program, so this ends when all of its activities have.
     */
    public static void main(String[] args) throws ReflectiveOperationException {
	Class<?> c = Class.forName(args[0] + "$Main");
	java.lang.reflect.Constructor<?> init = c.getDeclaredConstructor(String[].class);
	init.setAccessible(true);
	((Activity) init.newInstance((java.lang.Object) Arrays.copyOfRange(args, 1, args.length))).runAsProgram();
    }
}
