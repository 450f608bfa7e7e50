// Stand-in for the work-sharing runtime's activity (hj.runtime.wsh.Activity): a task that a
// place runs once isHjTaskReady() says it may. An activity may be registered on clocks; next,
// signal and wait act on all of them, and an activity that ends is dropped from them.
package hj.runtime.wsh;

import hj.runtime.wsh.clock.ClockRegMode;
import java.util.ArrayList;
import java.util.List;

public abstract class Activity {
    static final ThreadLocal<Activity> current = new ThreadLocal<>();

    private final List<ClockRegMode> clocks = new ArrayList<>();

    public Activity() {
    }

    /** An activity registered on the clocks of the given registrations (ClockRegMode). */
    public Activity(List<?> clockRegs) {
	for (Object rm : clockRegs)
	    register((ClockRegMode) rm);
    }

    public abstract void runHjTask();

    public abstract boolean isHjTaskReady();

    /** The activity the calling thread runs, or null. */
    public static Activity currentActivity() {
	return current.get();
    }

    /** Registers this activity on rm's clock in rm's mode, in the clock's current phase. */
    public void register(ClockRegMode rm) {
	rm.phase = rm.mode.signals() ? rm.clock.phaser.register() : rm.clock.phaser.getPhase();
	clocks.add(rm);
    }

    /** rm, once this activity is seen to be registered on its clock in a mode that covers it. */
    public ClockRegMode checkClockUse(ClockRegMode rm) {
	for (ClockRegMode own : clocks)
	    if (own.clock == rm.clock && (own.mode == Clock.Mode.SIG_WAIT || own.mode == rm.mode))
		return rm;
	throw new IllegalStateException("activity is not registered on the clock in mode " + rm.mode);
    }

    /** Signals the current phase of each clock this activity signals on, once per phase. */
    public void doSignal() {
	for (ClockRegMode rm : clocks)
	    if (rm.mode.signals() && !rm.signalled) {
		rm.clock.phaser.arrive();
		rm.signalled = true;
	    }
    }

    /**
     * Waits until the current phase of each clock has ended, signalling first where it has not
     * (the phase cannot end without it). A signal-only registration waits too, since the clock
     * counts one signal per activity and phase.
     */
    public void doWait() {
	doSignal();
	for (ClockRegMode rm : clocks) {
	    rm.phase = rm.clock.phaser.awaitAdvance(rm.phase);
	    rm.signalled = false;
	}
    }

    /** next: signal, then wait for the others registered on the same clocks. */
    public void doNext() {
	doSignal();
	doWait();
    }

    /**
     * The first half of a next with a clause (a single statement): after the next, the number of
     * times this activity runs the clause of the operation id, 1 for one activity of the phase and
     * 0 for the others.
     */
    public int doNext1(String id) {
	doNext();
	if (clocks.isEmpty())
	    return 1;
	ClockRegMode first = clocks.get(0);
	return first.clock.singles.add(id + ":" + first.phase) ? 1 : 0;
    }

    /** The second half: no one goes on before the clause has run. */
    public void doNext2() {
	doNext();
    }

    /** Drops this activity from its clocks, as when it ends. */
    void dropClocks() {
	for (ClockRegMode rm : clocks)
	    if (rm.mode.signals()) {
		if (rm.signalled)
		    rm.clock.phaser.awaitAdvance(rm.phase);
		rm.clock.phaser.arriveAndDeregister();
	    }
	clocks.clear();
    }
}
