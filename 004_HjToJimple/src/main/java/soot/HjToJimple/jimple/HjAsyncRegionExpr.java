package soot.HjToJimple.jimple;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import soot.HjToJimple.util.Clock;
import soot.HjToJimple.util.Place;
import soot.RefType;
import soot.Type;
import soot.util.Switch;

/**
 * Entry of an async region with the clocks it registers on and the place it runs at.
 */
public class HjAsyncRegionExpr extends HjRegionEntry implements AsyncRegionExpr {

	protected List<Clock> clocks;
	protected List<Place> places;

	public HjAsyncRegionExpr() {
		clocks = new ArrayList<Clock>();
		places = new ArrayList<Place>();
	}

	/**
	 * The lists are stored as given, not copied.
	 */
	public HjAsyncRegionExpr(List<Clock> clocks, List<Place> places, RegionExit regionExit) {
		this.clocks = clocks;
		this.places = places;
		this.regionExit = regionExit;
	}

	public void apply(Switch sw) {
	}

	public void setClocks(List<Clock> clocks) {
		this.clocks = clocks;
	}

	public List<Clock> getClocks() {
		return clocks;
	}

	/**
	 * Duplicates are refused with false. addClocks below does not check.
	 */
	public boolean addClock(Clock clock) {
		if (clocks.contains(clock)) {
			return false;
		}
		clocks.add(clock);
		return true;
	}

	public void addClocks(List<Clock> clockList) {
		clocks.addAll(clockList);
	}

	public boolean removeClock(Clock clock) {
		return clocks.remove(clock);
	}

	public boolean hasClock(Clock clock) {
		return clocks.contains(clock);
	}

	public void setPlaces(List<Place> places) {
		this.places = places;
	}

	public List<Place> getPlaces() {
		return places;
	}

	/**
	 * The place the async runs at: the first one added, or null to run it here.
	 */
	public Place getPlace() {
		return places.isEmpty() ? null : places.get(0);
	}

	/**
	 * Null places and duplicates are refused with false.
	 */
	public boolean addPlace(Place place) {
		if (place == null || places.contains(place)) {
			return false;
		}
		places.add(place);
		return true;
	}

	public void addPlaces(List<Place> placeList) {
		places.addAll(placeList);
	}

	public boolean removePlace(Place place) {
		return places.remove(place);
	}

	public boolean hasPlace(Place place) {
		return places.contains(place);
	}

	/**
	 * The places' use boxes, then the clocks', so a pass that moves the region sees the locals it
	 * reads.
	 */
	public List getUseBoxes() {
		List useBoxesList = new ArrayList();
		for (Iterator<Place> i = places.iterator(); i.hasNext();) {
			useBoxesList.addAll(i.next().getUseBoxes());
		}
		for (Iterator<Clock> i = clocks.iterator(); i.hasNext();) {
			useBoxesList.addAll(i.next().getUseBoxes());
		}
		return useBoxesList;
	}

	public Type getType() {
		return RefType.v();
	}

	/**
	 * The copy shares the lists and the region exit with this entry.
	 */
	public Object clone() {
		return new HjAsyncRegionExpr(clocks, places, regionExit);
	}

	public String toString() {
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
