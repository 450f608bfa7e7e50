package soot.HjToJimple;

import soot.Body;
import soot.javaToJimple.DefaultLocalGenerator;

/**
 * Adds fresh locals to a body. Names are unique in the body, also among several generators on the
 * same body.
 */
public class LocalGenerator extends DefaultLocalGenerator {

	/**
	 * Behaves as DefaultLocalGenerator. Only the type and package differ.
	 */
	public LocalGenerator(Body body) {
		super(body);
	}
}
