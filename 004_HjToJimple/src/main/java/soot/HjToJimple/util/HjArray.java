package soot.HjToJimple.util;

/**
 * An HJ array, as the domain of an ateach.
 */
public interface HjArray extends HjObject {

}
