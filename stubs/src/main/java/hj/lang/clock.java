// Stand-in for the language runtime's clock (hj.lang.clock): the barrier behind a phaser, on which
// activities are registered (a JDK Phaser does that work).
package hj.lang;

import java.util.concurrent.Phaser;

public class clock {
    private final Phaser barrier = new Phaser(0);

    public void register() {
	barrier.register();
    }

    public void drop() {
	barrier.arriveAndDeregister();
    }
}
