// Stand-in for the work-sharing runtime's clock registration (hj.runtime.wsh.clock.ClockRegMode):
// a clock an activity is registered on, with the phase the activity is in and whether it has
// signalled in it. The mode is taken and not kept: every registration both signals and waits.
package hj.runtime.wsh.clock;

import hj.lang.clock;
import hj.runtime.wsh.Clock;

public class ClockRegMode {
    private final clock clock;
    public int phase;
    public boolean signalled;

    public ClockRegMode(clock clock, Clock.Mode mode) {
	this.clock = clock;
    }

    public clock getClock() {
	return clock;
    }
}
