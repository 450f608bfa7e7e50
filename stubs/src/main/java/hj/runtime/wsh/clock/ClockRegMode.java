// Stand-in for the work-sharing runtime's clock registration (hj.runtime.wsh.clock.ClockRegMode):
// one activity's registration on a clock, with its mode and the phase it is in.
package hj.runtime.wsh.clock;

import hj.runtime.wsh.Clock;

public class ClockRegMode {
    public final Clock clock;
    public final Clock.Mode mode;
    /** The phase this activity is in, and whether it has signalled in it. */
    public int phase;
    public boolean signalled;

    public ClockRegMode(hj.lang.clock clock, Clock.Mode mode) {
	this.clock = (Clock) clock;
	this.mode = mode;
    }
}
