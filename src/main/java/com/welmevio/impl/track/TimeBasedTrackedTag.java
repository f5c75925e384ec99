/*
 * Meets the tracked-tag and setter contracts but keeps no state. Because track returns null,
 * callers that test a state with State.X.equals(state) never match it, and setItem discards its
 * event.
 */
package com.welmevio.impl.track;

import com.welmevio.spec.model.ReadEvent;
import com.welmevio.spec.track.TrackedTag;
import com.welmevio.spec.track.TrackedTagConfig;
import com.welmevio.spec.track.TrackedTagSetter;

// Placeholder implementation: all methods return defaults.
public class TimeBasedTrackedTag implements TrackedTag, TrackedTagSetter {

    @Override
    public ReadEvent getItem() {
        return null;
    }

    @Override
    public void touch(long cycleNum) {

    }

    @Override
    public State track(long cycleNum, TrackedTagConfig config) {
        return null;
    }

    public long lastSeenCycle() {
        return 0;
    }

    @Override
    public void setItem(ReadEvent event) {

    }

    @Override
    public ReadEvent getOldItem() {
        return null;
    }

    @Override
    public InScopeState getInScopeState() {
        return null;
    }
}
