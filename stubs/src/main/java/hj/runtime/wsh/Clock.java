// Stand-in for the work-sharing runtime's clock (hj.runtime.wsh.Clock): the modes an activity is
// registered on a clock in, numbered as the translator emits them.
package hj.runtime.wsh;

public class Clock {
    public enum Mode {
	SIG_WAIT, SIG, WAIT
    }

    public static Mode IntToMode(int mode) {
	return Mode.values()[mode];
    }
}
