// Stand-in for the language runtime's phaser (hj.lang.phaser): what a clocked async names; each
// phaser has its own clock.
package hj.lang;

public class phaser {
    private final clock clock = new clock();

    public clock getClock() {
	return clock;
    }
}
