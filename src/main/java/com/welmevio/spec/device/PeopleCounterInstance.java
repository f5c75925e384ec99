package com.welmevio.spec.device;

/**
 * A people counter: area counts and line crossings reported by an external sensor.
 */
public interface PeopleCounterInstance {

	/** Whether people were seen in an area during a period. */
	public enum AreaActivity {
		UNINITIALIZED, NONE, ACTIVITY
	}

	public void updateAreaCount(String areaID, int count);

	public void updateLineCrossing(String lineID, boolean in);

	public void markAlive();

	public boolean isAlive();

	public AreaActivity areaHasActivity(String areaID, long start, long end);
}
