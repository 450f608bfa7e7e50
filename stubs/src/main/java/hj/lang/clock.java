// Stand-in for the language runtime's clock (hj.lang.clock): the language-level type of the clock
// behind a phaser; the work-sharing runtime's Clock implements it.
package hj.lang;

public abstract class clock {
}
