/*
 * A device event for diagnostics that adds no methods of its own.
 */
package com.welmevio.spec.event;

public interface DiagnosticsEvent extends DeviceEvent {
}
