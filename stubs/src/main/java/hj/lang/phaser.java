// Stand-in for the language runtime's phaser (hj.lang.phaser): what a clocked async names; each
// phaser has its own clock, on which the activity making it is registered to signal and wait.
package hj.lang;

import hj.runtime.wsh.Activity;
import hj.runtime.wsh.Clock;
import hj.runtime.wsh.clock.ClockRegMode;

public class phaser {
    private final clock clock = new clock();

    public phaser() {
	Activity current = Activity.currentActivity();
	if (current != null)
	    current.register(new ClockRegMode(clock, Clock.Mode.SIG_WAIT));
    }

    public clock getClock() {
	return clock;
    }
}
