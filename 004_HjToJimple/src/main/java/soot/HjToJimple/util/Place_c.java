/*
 * Wraps a place as the single local held by the base HjObject_c and exposes it as the place value.
 */
package soot.HjToJimple.util;

import java.util.ArrayList;
import java.util.List;

import soot.Local;
import soot.Value;

public class Place_c extends HjObject_c implements Place {

	public Place_c() {
		
	}
	
	public Place_c(Local placeLocal) {
		super(placeLocal);
	}

	@Override
	public Value getPlaceValue() {
		return getLocalValue();
	}

	@Override
	public void setPlaceLocal(Local placeLocal) {
		setLocalValue(placeLocal);		
	}
	
	@Override
	public List getUseBoxes() {
		// Returns the local value's own use boxes when it has any; otherwise, including when no
		// local is set, it returns a new list copying the base class's boxes.
		List valUseBoxes = getLocalValue() == null ? new ArrayList() : getLocalValue().getUseBoxes();
		if (valUseBoxes.size() == 0) {
			List useBoxes = new ArrayList();
			useBoxes.addAll(super.getUseBoxes());
			return useBoxes;
		}
		return valUseBoxes;
	}
	
	@Override
	public HjObject clone() {		
		if (getLocalValue() != null) {
			return new Place_c((Local)getLocalValue());
		}
		return new Place_c();
	}
 
	public String toString() {
		return "Place: " + getPlaceValue();
	}

}
