/*
 * Groups several device events under one device event and records the base type of each added
 * event, so callers can see which types the group covers. Passivation passes down to every child
 * and then empties both sets, while activation passes down to the children only. A message cannot
 * be built from a group.
 */
package com.welmevio.device.impl;

import com.welmevio.framework.spec.event.EventBaseType;
import com.welmevio.spec.event.DeviceMultiEvent;

import java.util.HashSet;
import java.util.Set;

import net.ihg.framework.message.Message;

public class DefaultDeviceMultiEvent<DeviceEvent> extends DefaultDeviceEvent implements DeviceMultiEvent {

    private Set<com.welmevio.spec.event.DeviceEvent> events = new HashSet<com.welmevio.spec.event.DeviceEvent>();

    // Base types implemented by this multi event
    private Set<EventBaseType> eventTypes = new HashSet<EventBaseType>();

    public DefaultDeviceMultiEvent() {
        super();
    }

    public DefaultDeviceMultiEvent(String deviceId) {
        super(deviceId);
    }

    public void addEvent(com.welmevio.spec.event.DeviceEvent event) {
        events.add(event);
        // Types are kept in a set, so two events of one type add it once.
        eventTypes.add(event.getType());
    }

    public Set<com.welmevio.spec.event.DeviceEvent> getEvents() {
        return events;
    }

    public Set<EventBaseType> getEventTypes() {
        return eventTypes;
    }

    public Message getMessage() {
        throw new RuntimeException("NOT_IMPLEMENTED");
    }

    @Override
    public String toString() {
        return "TYPE[" + type + "] EVENTS[" + events + "]";
    }

    public void passivate() {
        super.passivate();
        for (com.welmevio.spec.event.DeviceEvent de : events) {
            de.passivate();
        }
        // Children are cleared only after each has been passivated.
        events.clear();
        eventTypes.clear();
    }

    public void activate() {
        super.activate();
        for (com.welmevio.spec.event.DeviceEvent de : events) {
            de.activate();
        }
    }
}
