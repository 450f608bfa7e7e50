// Stand-in for the language runtime's phaser (hj.lang.phaser): a new phaser has a clock of its own
// on which the activity creating it is registered to signal and wait.
package hj.lang;

import hj.runtime.wsh.Activity;
import hj.runtime.wsh.Clock;
import hj.runtime.wsh.clock.ClockRegMode;

public class phaser {
    private final Clock clock = new Clock();

    public phaser() {
	Activity current = Activity.currentActivity();
	if (current != null)
	    current.register(new ClockRegMode(clock, Clock.Mode.SIG_WAIT));
    }

    public clock getClock() {
	return clock;
    }
}
