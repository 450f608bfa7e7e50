package soot.HjToJimple.jimple;

import java.util.Iterator;
import java.util.List;

import soot.HjToJimple.util.Clock;
import soot.HjToJimple.util.Place;

/**
 * Entry of an async region with the clocks it registers on and the place it runs at.
 */
public class HjAsyncRegionExpr extends HjClockedRegionEntry implements AsyncRegionExpr {

	public HjAsyncRegionExpr() {
	}

	/**
	 * The lists are stored as given, not copied.
	 */
	public HjAsyncRegionExpr(List<Clock> clocks, List<Place> places, RegionExit regionExit) {
		this.clocks = clocks;
		this.places = places;
		this.regionExit = regionExit;
	}

	/**
	 * The place the async runs at: the first one added, or null to run it here.
	 */
	public Place getPlace() {
		// Places after the first are ignored. A null places list throws a NullPointerException
		// here.
		return places.isEmpty() ? null : places.get(0);
	}

	/**
	 * The copy shares the lists and the region exit with this entry.
	 */
	public Object clone() {
		// Edits to the copy's clocks or places also change this entry.
		return new HjAsyncRegionExpr(clocks, places, regionExit);
	}

	public String toString() {
		// Each place and clock is followed by a space, e.g. "AsyncRegion Entry Places: p1 p2 ".
		String str = entryType() + "Region Entry Places: ";
		for (Iterator<Place> i = places.iterator(); i.hasNext();)
			str += i.next() + " ";
		str += "\n Region Clocks: ";
		for (Iterator<Clock> i = clocks.iterator(); i.hasNext();)
			str += i.next() + " ";
		return str;
	}

	public String entryType() {
		return "Async";
	}
}
