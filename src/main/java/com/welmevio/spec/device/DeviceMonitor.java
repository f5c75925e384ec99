package com.welmevio.spec.device;

/**
 * Keeps track of whether the devices are reachable (alive status) and of what they are doing
 * (running status).
 */
public interface DeviceMonitor {

	/** Reachability of one device. */
	public interface AliveStatus {

		public enum Status {
			NEVER_SEEN, ALIVE, NOT_REACHABLE
		}

		public Status getStatus();

		public long getLastSeen();
	}

	/** Run state of one device. */
	public interface RunningStatus {

		public enum RunStatus {
			SHUTDOWN, CONNECTED, RUNNING, STOPPED, COMM_ERROR, COMM_RECOVERING, COMM_LOST
		}

		public RunStatus getStatus();
	}

	public AliveStatus getStatusForDevice(Device d);

	public void reportSeen(Device d);

	public void reportMissing(Device d);

	public void pause();

	public void restart();

	public RunningStatus getRunningMode(Device d);

	public void updateRunningMode(Device d, RunningStatus.RunStatus status);

	public void notifyComError(Device d);

	public void trackDevice(Device d);

	public boolean isUntracked(String address);

	public boolean isTracked(String address);
}
