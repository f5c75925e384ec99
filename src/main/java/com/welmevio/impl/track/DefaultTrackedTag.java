/*
 * Tracks one tag across numbered read cycles. It holds its current and previous read event and
 * derives a lifecycle state from the first- and last-seen cycles and the configured in and out
 * hysteresis. Callers touch and setItem on each read, then call track once per cycle.
 */
package com.welmevio.impl.track;

import com.welmevio.spec.model.Antenna;
import com.welmevio.spec.model.ReadEvent;
import com.welmevio.spec.track.TrackedTag;
import com.welmevio.spec.track.TrackedTagConfig;
import com.welmevio.spec.track.TrackedTagSetter;
import com.welmevio.util.AntennaUtil;
import com.welmevio.util.LogUtil;

import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;

public class DefaultTrackedTag implements TrackedTag, TrackedTagSetter {
	
	protected static ClassLog log = ClassLogFactory.getLog("[TRACKER]");
	
	private ReadEvent item;
	private ReadEvent oldItem = null;	
	private long firstSeen;
	private long lastSeen;
	private long hiCycle;
	/**
	 * Starts at 0, so a track call for cycle 0 returns the initial FIRST_READ state without
	 * evaluation.
	 */
	private long lastCalculatedCycle = 0;
	private State state;
	private InScopeState inScopeState;

	
	public DefaultTrackedTag(ReadEvent item, int cycle) {
		this.item = item;
		firstSeen = cycle;
		lastSeen = cycle;
		state = State.FIRST_READ;
		inScopeState = InScopeState.NONE;
	}
	
	public ReadEvent getItem() {
		return item;
	}


	/**
	 * Caches per cycle: a repeated call for the same cycle returns the stored state even if touch
	 * ran in between. Example with firstSeen 10, in 2, out 3: cycle 12 gives HI_TAG. Cycle 13 with
	 * lastSeen 12 gives IN_SCOPE because 12+3 > 13. BYE_TAG comes only at exactly 12+3+1 = 16.
	 */
	public State track(long cycleNum, TrackedTagConfig config) {	
		
		if (cycleNum == lastCalculatedCycle) {
			
			//use previous info
			return state;
			
		} else {
			
			lastCalculatedCycle = cycleNum;
			
			// Reset each evaluation so ANTENNA_CHANGED holds only for the cycle in which it was
			// detected.
			inScopeState = InScopeState.NONE;
			
			if (State.FIRST_READ.equals(state) && config.getInHysteresis() == 1) {
				state = State.HI_TAG;
				hiCycle = cycleNum;
			} else if (!State.HI_TAG.equals(state) && ((firstSeen + config.getInHysteresis()) == cycleNum)) {		
				state = State.HI_TAG;
				hiCycle = cycleNum;
			} else if ((firstSeen + config.getInHysteresis() < cycleNum) && (lastSeen + config.getOutHysteresis() > cycleNum)) {
				
				state = State.IN_SCOPE;
				
				if (antennaChanged()) {
					inScopeState = InScopeState.ANTENNA_CHANGED;
				}
				
				
			} else if ((Math.max(lastSeen, hiCycle) + config.getOutHysteresis() + 1) == cycleNum) {
				
				state = State.BYE_TAG;

			} else {
				
				state = State.OUT_OF_SCOPE;
				
			}
						
			
			return state;
		}
	}

	/**
	 * Compares the ports of the previous and current read events. It is false when there is no
	 * previous event or either one lacks location data.
	 */
	private boolean antennaChanged() {
		if (oldItem != null) {
			if (oldItem.getLocatedData() != null && item.getLocatedData() != null) {
				Antenna oldAntenna = oldItem.getLocatedData().getAntenna();
				Antenna antenna = item.getLocatedData().getAntenna();
				
				if (!AntennaUtil.useSamePort(oldAntenna, antenna)) {
					return true;
				}
					
			} else {
				// log at most once per hour
				if (LogUtil.shouldLogWithTimeFrequency(this.getClass().getName() + "X", 3600000L)) {
					log.info("Tag location not present. Unable to resolve in-scope state.");
				}
			}
		}
		return false;
		
	}

	public long lastSeenCycle() {
		return lastSeen;
	}
	
	public void touch(long cycleNum) {
		lastSeen = cycleNum;
	}

	/**
	 * Keeps the replaced event as oldItem so antennaChanged can compare the last two reads.
	 */
	public void setItem(ReadEvent event) {
		oldItem = item;
		item = event;
	}

	public InScopeState getInScopeState() {
		return inScopeState;
	}
	
	public ReadEvent getOldItem() {
		return oldItem;
	}

}
