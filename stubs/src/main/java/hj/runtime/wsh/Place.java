// Stand-in for the work-sharing runtime's place (hj.runtime.wsh.Place): runs each activity on a
// pool thread, as that thread's current activity; an activity that is not ready is held back and
// checked again whenever an activity is handed in or completes.
package hj.runtime.wsh;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Place extends hj.lang.place {
    private final List<Activity> heldBack = new ArrayList<>();
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
	Thread t = new Thread(r, "hj-worker");
	t.setDaemon(true);
	return t;
    });

    public void runAsync(Activity a) {
	synchronized (heldBack) {
	    heldBack.add(a);
	}
	release();
    }

    private void release() {
	List<Activity> ready = new ArrayList<>();
	synchronized (heldBack) {
	    for (Iterator<Activity> it = heldBack.iterator(); it.hasNext();) {
		Activity a = it.next();
		if (a.isHjTaskReady()) {
		    it.remove();
		    ready.add(a);
		}
	    }
	}
	for (Activity a : ready)
	    workers.execute(() -> {
		try {
		    a.run();
		} finally {
		    release();
		}
	    });
    }
}
