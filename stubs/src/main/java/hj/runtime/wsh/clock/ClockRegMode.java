// Stand-in for the work-sharing runtime's clock registration (hj.runtime.wsh.clock.ClockRegMode):
// a clock and the mode an activity is registered on it in, with the phase the activity is in and
// whether it has signalled in it.
package hj.runtime.wsh.clock;

import hj.lang.clock;
import hj.runtime.wsh.Clock;

public class ClockRegMode {
    private final clock clock;
    private final Clock.Mode mode;
    public int phase;
    public boolean signalled;

    public ClockRegMode(clock clock, Clock.Mode mode) {
	this.clock = clock;
	this.mode = mode;
    }

    public clock getClock() {
	return clock;
    }

    public Clock.Mode getMode() {
	return mode;
    }
}
