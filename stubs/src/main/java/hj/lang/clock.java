// Stand-in for the language runtime's clock (hj.lang.clock): the barrier behind a phaser, on which
// activities are registered (a JDK Phaser does that work): a phase ends once every registered
// activity has signalled in it.
package hj.lang;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Phaser;

public class clock {
    private final Phaser barrier = new Phaser(0);
    /** The clauses of next operations already claimed, as "id:phase". */
    private final Set<String> claimed = ConcurrentHashMap.newKeySet();

    /** Registers one more activity; returns the phase it joins in. */
    public int register() {
	return barrier.register();
    }

    public void drop() {
	barrier.arriveAndDeregister();
    }

    /** One registered activity signals the current phase. */
    public void signal() {
	barrier.arrive();
    }

    /** Waits until the given phase has ended; returns the phase now current. */
    public int await(int phase) {
	return barrier.awaitAdvance(phase);
    }

    /** Whether the caller is the first to claim the clause of next operation id in the phase. */
    public boolean claim(String id, int phase) {
	return claimed.add(id + ":" + phase);
    }
}
