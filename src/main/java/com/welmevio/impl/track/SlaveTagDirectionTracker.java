/*
 * Wraps a configured slave direction tracker: every input call is forwarded to it. The wrapper
 * registers itself as the slave's listener, so subclasses get the slave's events and can re-emit
 * changed ones to their own listeners. Every forward is skipped when no slave is configured.
 */
package com.welmevio.impl.track;

import com.welmevio.spec.model.TagData;
import com.welmevio.spec.track.TagDirectionTracker;

import java.util.Collection;
import java.util.Map;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ConfigurationHelper;

/**
 * This abstract class can be used to modify an existing, slave, TagDirectionTracker's events output.
 */
public abstract class SlaveTagDirectionTracker extends TagDirectionTrackerSupport implements TagDirectionTracker.TagDirectionTrackerListener {
    /**
     * The tag direction tracker that calls are delegated to.
     */
    protected TagDirectionTracker slave;

    @Override
    public void onInit() {
        super.onInit();
        ConfigurationHelper ch = getConfigurationHelper();
        // The slave comes from configuration and may be null.
        slave = (TagDirectionTracker) ch.getObject("slave");
        if (slave != null) {
            // Registering here lets subclass notify methods receive every event the slave emits.
            slave.addListener(this);
        }
    }

    @Override
    public void setDevice(String deviceId) {
        if (slave != null) {
            slave.setDevice(deviceId);
        }
    }

    @Override
    public void addListener(TagDirectionTrackerListener listener) {
        // Listeners registered here see this wrapper's output, not the slave's events directly.
        super.addListener(listener);
    }

    @Override
    public void removeListener(TagDirectionTrackerListener listener) {
        super.removeListener(listener);
    }

    @Override
    public void update(Collection<TagData> events) {
        if (slave != null) {
            slave.update(events);
        }
    }

    @Override
    public void update(TagData data) {
        if (slave != null) {
            slave.update(data);
        }
    }

    @Override
    public void stopAndResetState() {
        if (slave != null) {
            slave.stopAndResetState();
        }
    }

    @Override
    public Map toXMap() {
        return null;
    }

    @Override
    public void fromXMap(Map m) throws InvalidFormatException {
    }

    public void addHiddenAttribute(String att) {
    }

    public void addHiddenAttributes(Collection<String> atts) {
    }

    @Override
    public void resolveReal() {
        if (slave != null) {
            slave.resolveReal();
        }
    }
}
