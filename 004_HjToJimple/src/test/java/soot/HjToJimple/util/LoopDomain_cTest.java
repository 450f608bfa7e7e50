/*
 * Checks that a composite loop domain reports the local uses of its sub-domains in the order they
 * were added.
 */
package soot.HjToJimple.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import soot.IntType;
import soot.Local;
import soot.ValueBox;
import soot.jimple.IntConstant;
import soot.jimple.Jimple;

public class LoopDomain_cTest {

	/** A composite domain reports the region local of a sub-domain and the local bounds of another. */
	@Test
	public void compositeUseBoxesHoldEachSubDomainsLocals() {
		Local region = Jimple.v().newLocal("r", IntType.v());
		Local n = Jimple.v().newLocal("n", IntType.v());
		LoopDomain dom = new LoopDomain_c();
		dom.addDomain(new LoopDomain_c(region));
		// Of the bounds 0, n and 1, only n is a Local, so the constants add no boxes.
		dom.addDomain(new LoopDomain_c(IntConstant.v(0), n, IntConstant.v(1)));

		List<Object> used = new ArrayList<Object>();
		for (Object box : dom.getUseBoxes()) {
			used.add(((ValueBox) box).getValue());
		}
		// Exactly two uses: r from the first sub-domain, then n from the second.
		assertEquals(2, used.size());
		assertEquals(region, used.get(0));
		assertEquals(n, used.get(1));
	}
}
