/*
 * Implements DeviceMonitor with no behaviour: every query returns null or false, and every report,
 * tracking, lifecycle and listener call does nothing, so no state is kept between calls.
 */
package com.welmevio.impl.device;

import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceMonitor;
import com.welmevio.spec.device.DeviceMonitorListener;

import java.util.Iterator;

/**
 * Non functional Device Monitor
 */
public class VoidDeviceMonitor implements DeviceMonitor {

	@Override
	public AliveStatus getStatusForDevice(Device d) {
		// Callers get null instead of a status, so any code using this monitor must handle a
		// missing AliveStatus.
		return null;
	}

	public Iterator<AliveStatus> getStatus() {
		return null;
	}

	@Override
	public void reportSeen(Device d) {
	}

	@Override
	public void reportMissing(Device d) {
	}

	public void update() {
	}

	@Override
	public void pause() {
	}

	@Override
	public void restart() {
	}

	@Override
	public RunningStatus getRunningMode(Device d) {
		return null;
	}

	@Override
	public void updateRunningMode(Device d, RunningStatus.RunStatus status) {
	}

	@Override
	public void notifyComError(Device d) {
	}

	@Override
	public void trackDevice(Device d) {
	}

	public void untrack(String address) {
	}

	@Override
	public boolean isUntracked(String address) {
		// Returns false for every address, so a device counts as neither untracked nor tracked.
		return false;
	}

	public void track(String address) {
	}

	@Override
	public boolean isTracked(String address) {
		return false;
	}

	public void registerListener(DeviceMonitorListener l) {
	}

	public void removeListener(DeviceMonitorListener l) {

	}

}
