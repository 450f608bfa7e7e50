package soot.HjToJimple.jimple;

import java.util.ArrayList;
import java.util.List;

import soot.HjToJimple.util.Clock;
import soot.HjToJimple.util.Place;

/**
 * Base of the region entries that carry clocks to register on and places to run at (async and
 * ateach).
 */
public abstract class HjClockedRegionEntry extends HjRegionEntry {

	protected List<Clock> clocks = new ArrayList<Clock>();
	protected List<Place> places = new ArrayList<Place>();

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
		// The add runs only when the clock is absent; ArrayList.add always returns true.
		return !clocks.contains(clock) && clocks.add(clock);
	}

	public void addClocks(List<Clock> clockList) {
		clocks.addAll(clockList);
	}

	public boolean removeClock(Clock clock) {
		// Removes only the first equal clock.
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
	 * Null places and duplicates are refused with false.
	 */
	public boolean addPlace(Place place) {
		// Unlike addClock, this refuses null; a null clock is accepted there.
		return place != null && !places.contains(place) && places.add(place);
	}

	public void addPlaces(List<Place> placeList) {
		// No null or duplicate check, unlike addPlace.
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
		List useBoxes = new ArrayList();
		for (Place place : places) {
			useBoxes.addAll(place.getUseBoxes());
		}
		for (Clock clock : clocks) {
			useBoxes.addAll(clock.getUseBoxes());
		}
		return useBoxes;
	}
}
