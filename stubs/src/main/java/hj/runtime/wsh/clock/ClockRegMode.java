// Stand-in for the work-sharing runtime's clock registration (hj.runtime.wsh.clock.ClockRegMode):
// a clock and the mode an activity is registered on it in.
package hj.runtime.wsh.clock;

import hj.lang.clock;
import hj.runtime.wsh.Clock;

public class ClockRegMode {
    private final clock clock;
    private final Clock.Mode mode;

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
