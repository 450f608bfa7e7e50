// Stand-in for the work-sharing runtime's clock (hj.runtime.wsh.Clock): a JDK Phaser whose parties
// are the activities registered on the clock to signal; a phase ends when all of them have
// signalled.
package hj.runtime.wsh;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Phaser;

public class Clock extends hj.lang.clock {
    /** How an activity is registered: to signal, to wait, or both. */
    public enum Mode {
	SIG_WAIT, SIG, WAIT;

	public boolean signals() {
	    return this != WAIT;
	}

	public boolean waits() {
	    return this != SIG;
	}
    }

    final Phaser phaser = new Phaser();
    /** The clauses of next operations already claimed, as "id:phase". */
    final Set<String> singles = ConcurrentHashMap.newKeySet();

    /** The mode numbered m: 0 signal and wait, 1 signal only, 2 wait only. */
    public static Mode IntToMode(int m) {
	return Mode.values()[m];
    }
}
