/*
 * Implements a point that is either a single value held by the base HjObject_c or a list of index
 * values, each wrapped in its own HjValueBox. Use boxes, cloning and printing each check which of
 * the two forms is present.
 */
package soot.HjToJimple.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import soot.Local;
import soot.UnitPrinter;
import soot.Value;

public class Point_c extends HjObject_c implements Point {

	protected List<HjValueBox> indexList;
	
	public Point_c() {
		
	}
	
	public Point_c(Value localValue) {
		super(localValue);
	}
	
	public Point_c(Local pointLocal) {
		super(pointLocal);
	}
	
	/**
	 * Boxes each given value in order; the list must not be null, since it is iterated directly.
	 */
	public Point_c(List<Value> indexList) {
		this.indexList = new ArrayList<HjValueBox>();
		for (Iterator<Value> iter = indexList.iterator(); iter.hasNext();) {
			this.indexList.add(new HjValueBox(iter.next()));
		}
	}
	
	/**
	 * The cast throws ClassCastException if the point was built from a Value that is not a Local.
	 */
	public Local getPointLocal() {
		return (Local) getLocalValue();
	}
	
	public void setPointLocal(Local pointLocal) {
		setLocalValue(pointLocal);
	}

	public List getUseBoxes() {
		List useBoxesList = new ArrayList();
		if (getLocalValueBox() != null) {
			useBoxesList.add(getLocalValueBox());
		}
		// points built from a local have no index list
		if (indexList != null) {
			useBoxesList.addAll(indexList);
		}
		return useBoxesList;
	}
	
	public List<Value> getIndexList() {
		List<Value> indexValueList = new ArrayList<Value>();
		for (Iterator<HjValueBox> iter = getIndexBoxes().iterator(); iter.hasNext(); ) {
			indexValueList.add(iter.next().getValue());
		}
		return indexValueList;
	}
	
	/**
	 * Refills the existing box list in place, so a list returned earlier by getIndexBoxes sees the
	 * new contents.
	 */
	public void setIndexList(List<Value> newIndexList) {
		if (indexList == null) {
			indexList = new ArrayList<HjValueBox>();
		} else {
			indexList.clear();
		}
		for (Iterator<Value> iter = newIndexList.iterator(); iter.hasNext();) {
			indexList.add(new HjValueBox(iter.next()));
		}
	}
	
	/**
	 * Returns the live list, or an immutable empty list when none is set.
	 */
	public List<HjValueBox> getIndexBoxes() {
		if (indexList != null) {
			return indexList;
		} 
		return Collections.emptyList();
	}
	
	public void setIndexBoxes(List<HjValueBox> newIndexList) {
		indexList = newIndexList;
	}
		
	/**
	 * A point with a value is copied by that value; otherwise fresh boxes are built around the
	 * same index values.
	 */
	public HjObject clone() {
		if (getLocalValue() != null) {
			return new Point_c(getLocalValue());
		}
		return new Point_c(getIndexList());
			
	}
	
	/**
	 * Index points print a leading space and then each value followed by a space, so indices i and
	 * j give " i j ".
	 */
	public String toString() {
		if (indexList == null) {
			return "Point: "+getPointLocal();
		} 
		String str = " ";		
		for (Iterator<HjValueBox> iter = indexList.iterator(); iter.hasNext(); ) {
			str += iter.next().getValue() + " ";
		}
		return str;
	}
	
	public void toString(UnitPrinter up) {
		if (indexList == null) {
			up.literal("Point: "+getPointLocal());
		} else {
			String str = " ";		
			for (Iterator<HjValueBox> iter = indexList.iterator(); iter.hasNext(); ) {
				str += iter.next().getValue() + " ";
			}
			up.literal(str);
		}
	}

}
