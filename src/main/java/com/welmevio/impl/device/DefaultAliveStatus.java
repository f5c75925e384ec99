package com.welmevio.impl.device;

import com.welmevio.spec.device.DeviceMonitor;

/**
 * Default device alive status.
 *  
 * @see CronBasedDeviceMonitor
 */
public class DefaultAliveStatus implements DeviceMonitor.AliveStatus {

	/* Device ID */
	private String id;
	
	/* Lat time device was seen */
	private long lastSeen;
	
	/* Alive status */
	private Status status;
	
	
	/**
	 * Constructs a new instance of this class with the 
	 * provided parameters
	 * @param id Device ID to monitor
	 * @param lastSeen Last time device was seen
	 */
	public DefaultAliveStatus(String id, long lastSeen) {
		super();
		this.id = id;
		this.lastSeen = lastSeen;
		// lastSeen -1 means never seen. status stays null, but getStatus returns NEVER_SEEN
		// instead.
		if(lastSeen!=-1) {
			status = Status.ALIVE;
		}
	}
	
	
	/**
	 * Updates the status with the provided last seen date
	 * @param lastSeen Last time device was seen
	 */
	protected void update(long lastSeen) {
		/* Can only go from alive to not reachable by timeout (lastSeen==-1) */
		if(lastSeen==-1 && this.lastSeen!=-1) {
			// lastSeen is kept, so getLastSeen still reports the last time the device was alive.
			status = Status.NOT_REACHABLE;
		} else {
			// On a never-seen entry, update(-1) lands here and keeps lastSeen at -1, so getStatus
			// stays NEVER_SEEN.
			status = Status.ALIVE;
			this.lastSeen = lastSeen;
		}
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see com.welmevio.spec.device.DeviceMonitor.AliveStatus#getStatus()
	 */
	@Override
	public Status getStatus() {
		if(lastSeen==-1) return Status.NEVER_SEEN;
		return status;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.welmevio.spec.device.DeviceMonitor.AliveStatus#getLastSeen()
	 */
	@Override
	public long getLastSeen() {
		return lastSeen;
	}

	public String getDeviceId() {
		return id;
	}
}
