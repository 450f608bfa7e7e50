/*
 * Identifies a place by an integer id, and measures the distance between two places as the
 * absolute difference of their ids.
 */
package dorrevan.runtime;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class Place	{
	
	private final int _id;
	private BlockingQueue _incomingTasks;
	
	public Place(final int id){	
		_id = id;		
		_incomingTasks = new ArrayBlockingQueue(Configuration.MAX_INCOMING_TASK_PER_PLACE);
	}	
	
	public int id(){
		return _id;		
	}
	
	public int distance(Place place) {
		// For example, ids 2 and 5 give 3 in either order.
		return Math.abs(place.id() - id());
	}
}
