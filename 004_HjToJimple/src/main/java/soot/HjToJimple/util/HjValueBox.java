package soot.HjToJimple.util;

import soot.AbstractValueBox;
import soot.Value;

/**
 * A box around a value of the HJ IR (a local, a constant, or an HJ expression such as a domain
 * or a distribution), so that it is seen and can be replaced as a use.
 */
public class HjValueBox extends AbstractValueBox {

	/**
	 * AbstractValueBox.setValue checks canContainValue first, which here accepts every value.
	 */
	public HjValueBox(Value value) {
		setValue(value);
	}

	/**
	 * Any value may be boxed.
	 */
	@Override
	public boolean canContainValue(Value value) {
		return true;
	}
}
