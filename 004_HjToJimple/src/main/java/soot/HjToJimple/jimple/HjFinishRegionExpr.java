/*
 * Represents the entry of an HJ finish region together with a list of places. The list can be
 * replaced or edited in place. The use boxes of its places make up the uses of the entry, in list
 * order.
 */
package soot.HjToJimple.jimple;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import soot.HjToJimple.util.Place;
import soot.RefType;
import soot.Type;
import soot.util.Switch;

public class HjFinishRegionExpr extends HjRegionEntry implements
FinishRegionExpr {

	protected List<Place> places;

	public HjFinishRegionExpr(){

		this.places = new ArrayList<Place>();
	}

	public HjFinishRegionExpr(List<Place> places){
		// The given list is stored as is, so later edits through this entry also change the
		// caller's list.
		this.places = places;
	}


	public HjFinishRegionExpr(List<Place> places, RegionExit regionExit) {
		this.places = places;
		this.regionExit = regionExit;
	}

	public void apply(Switch sw) {

	}	

	public void setPlaces(List<Place> places){
		this.places = places;
	}

	public List<Place> getPlaces(){
		return this.places;
	}

	/**
	 * Rejects a place already present by equals. addPlaces below makes no such check and may add
	 * duplicates.
	 */
	public boolean addPlace(Place place){

		if(places.contains(place)){

			return false;

		} else {

			places.add(place);
			return true;
		}
	}

	public void addPlaces(List<Place> placeList){

		places.addAll(placeList);
	}


	public boolean removePlace(Place place){

		if(places.contains(place)){
			places.remove(place);
			return true;
		} else {
			return false;
		}
	}

	public boolean hasPlace(Place place){

		return places.contains(place);
	}

	public List getUseBoxes() {
		List useBoxesList = new ArrayList();

		//TODO should the Place use boxes be added here?
		for(Iterator i = places.iterator(); i.hasNext(); ){
			useBoxesList.addAll(((Place)i.next()).getUseBoxes());
		}

		return useBoxesList;
	}
	
	public Type getType() {
		return RefType.v();
	}

	public Object clone() {
		// The copy gets its own list of the same places.
		return new HjFinishRegionExpr(new ArrayList<Place>(places), this.regionExit);
	}

	/**
	 * Produces "FinishRegion Entry", with no space between the two parts.
	 */
	public String toString() {
		return entryType() + "Region Entry";
	}

	public String entryType(){
		return "Finish";
	}

}
