package soot.HjToJimple;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import soot.Body;
import soot.Local;
import soot.Type;
import soot.jimple.Jimple;

/**
 * A local generator that can also name the locals it adds.
 */
public class HabLocalGenerator extends LocalGenerator {

	public HabLocalGenerator(Body body) {
		super(body);
	}

	/**
	 * Adds a local named prefix followed by the smallest number not yet taken in the body, e.g.
	 * "args0", then "args1".
	 */
	public Local generateLocal(String prefix, Type type) {
		// Names are collected anew on each call, so a local added since the last call is never
		// reused.
		Set<String> taken = new HashSet<String>();
		for (Iterator<Local> iter = locals.iterator(); iter.hasNext();) {
			taken.add(iter.next().getName());
		}
		int n = 0;
		// Counts up from 0. With args0 and args1 taken, the result is args2.
		while (taken.contains(prefix + n)) {
			n++;
		}
		Local local = Jimple.v().newLocal(prefix + n, type);
		locals.add(local);
		return local;
	}
}
