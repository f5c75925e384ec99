/*
 * Forwards single direction events unchanged and reduces a batch to one event, chosen by counting
 * the IN, OUT and UNSPECIFIED types in it.
 */
package com.welmevio.impl.track;

import com.welmevio.spec.track.TagDirectionTracker.TagDirectionTrackerEvent;
import com.welmevio.spec.track.TagDirectionTracker.TagDirectionTrackerEvent.Type;

import java.util.Collection;

/**
 * Resolves a single direction from a batch of events by majority vote.
 */
public class DirectionTrackerDResolver extends SlaveTagDirectionTracker {

    public void onInit() {
        super.onInit();

    }

    @Override
    public void notify(TagDirectionTrackerEvent event) {
        notifyListeners(event);
    }

    /**
     * Null or empty batches emit nothing.
     */
    public void notify(Collection<TagDirectionTrackerEvent> events) {
        if (events == null || events.size() == 0) {
            return;
        }

        int ins = 0;
        int outs = 0;
        int uns = 0;
        // Types other than these three are not counted.
        for (TagDirectionTrackerEvent e : events) {
            if (Type.IN.equals(e.getType())) {
                ins++;
            } else if (Type.OUT.equals(e.getType())) {
                outs++;
            } else if (Type.UNSPECIFIED.equals(e.getType())) {
                uns++;
            }
        }

        // UNSPECIFIED wins only with strictly more votes than both others, and a tie between IN
        // and OUT emits nothing, e.g. 2 IN, 2 OUT, 1 UNSPECIFIED. The new event takes its EPCs
        // from the first event the collection iterates.
        if (uns > outs && uns > ins) {
            notifyListeners(createEvent(events.iterator().next().getEPCs(),
                    Type.UNSPECIFIED));
        } else if (ins > outs) {
            notifyListeners(createEvent(events.iterator().next().getEPCs(),
                    Type.IN));
        } else if (outs > ins) {
            notifyListeners(createEvent(events.iterator().next().getEPCs(),
                    Type.OUT));
        }

    }

}
