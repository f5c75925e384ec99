package com.welmevio.impl.device;

import com.welmevio.spec.device.DeviceMonitor;
import com.welmevio.spec.device.DeviceMonitor.RunningStatus;

import net.ihg.util.EnumUtil;

/**
 * Default device running status.
 *  
 * @see CronBasedDeviceMonitor
 */
public class DefaultRunningStatus implements DeviceMonitor.RunningStatus {

	/* Device ID */
	private String id;
	
	/* Running status */
	private RunStatus status;
	
	/* Last status */
	private RunStatus lastStatus = null;
	
	/* Last running status */
	private RunStatus lastRunningStatus = null;
	
	/* Flag indicating whether there was a communications
	 * error
	 */
	private boolean commError = false;
	
	/**
	 * Constructs a new instance of this class with the 
	 * provided parameters
	 * @param id Device ID to monitor
	 */
	public DefaultRunningStatus(String id) {
		super();
		this.id = id;
		// Starts SHUTDOWN with no last running status.
		status = RunStatus.SHUTDOWN;
	}
	
	/**
	 * Updates the running state
	 * NOTE: If there is hardware communications 
	 * issues, then this method won't be able
	 * to modify the running status to whatever
	 * the status involves hardware access
	 * @param Running state to set
	 */
	protected void update(RunStatus newStatus) {
		// While commError is set, state changes are dropped. Call resetComError first.
		if(!commError) {
			lastStatus = status;
			status = newStatus;
			if( status.equals(RunStatus.CONNECTED) || status.equals(RunStatus.SHUTDOWN) 
					|| status.equals(RunStatus.STOPPED) || status.equals(RunStatus.RUNNING))
				lastRunningStatus = status;
		}
	}
	
	/**
	 * Updates the running state
	 * @param Whether device is connected to the host or not
	 */
	protected void update(boolean isAlive) {
		// Alive clears the flag and moves COMM_ERROR or COMM_LOST to COMM_RECOVERING. Other states
		// are left as they are.
		if(isAlive) {
			commError = false;
			if(RunStatus.COMM_ERROR.equals(status)) {
				lastStatus = RunStatus.COMM_ERROR;
				status = RunStatus.COMM_RECOVERING;
			} else if(RunStatus.COMM_LOST.equals(status)) {
				lastStatus = RunStatus.COMM_LOST;
				status = RunStatus.COMM_RECOVERING;
			}
		} else {
			// Unreachable: RUNNING goes to COMM_ERROR, and CONNECTED, SHUTDOWN or STOPPED go to
			// COMM_LOST. The prior state is remembered in both last fields.
			if(status.equals(RunStatus.RUNNING)) {
				lastStatus = EnumUtil.getEnumForString(RunStatus.class, status.toString());
				lastRunningStatus = lastStatus;
				status = RunStatus.COMM_ERROR;
			} else if(status.equals(RunStatus.CONNECTED) || status.equals(RunStatus.SHUTDOWN) || status.equals(RunStatus.STOPPED)) {
				lastStatus = EnumUtil.getEnumForString(RunStatus.class, status.toString());
				lastRunningStatus = lastStatus;
				status = RunStatus.COMM_LOST;
			}
		}
	}

	public String getDeviceId() {
		return id;
	}

	@Override
	public RunStatus getStatus() {
		return status;
	}


	public void setStatus(RunStatus status) {
		// The direct assignment applies the status even while commError blocks update, but then
		// the last-status fields stay unchanged.
		update(status);
		this.status = status;
	}

	protected boolean recoverLastState() {
		return commError;
	}
	
	@Override
	protected RunningStatus clone() {
		// Only id and status are copied. The flag and history start fresh.
		DefaultRunningStatus cl = new DefaultRunningStatus(id);
		cl.status = status;
		return cl;
	}


	public RunStatus getLastStatus() {
		return lastStatus;
	}
	
	public RunStatus getLastRunningStatus() {
		return lastRunningStatus;
	}

	protected void notifyComError() {
		commError = true;
		if(status.equals(RunStatus.CONNECTED) || status.equals(RunStatus.SHUTDOWN) 
				|| status.equals(RunStatus.STOPPED) || status.equals(RunStatus.RUNNING))
			lastRunningStatus = status;
		// CONNECTED or RUNNING goes to COMM_ERROR, SHUTDOWN or STOPPED goes to COMM_LOST. Any
		// other state, including a repeated call, is left unchanged.
		if(!status.equals(RunStatus.CONNECTED) && !status.equals(RunStatus.RUNNING)) {
			if(status.equals(RunStatus.SHUTDOWN) || status.equals(RunStatus.STOPPED)) {
				status = RunStatus.COMM_LOST;
			}
		} else {
			status = RunStatus.COMM_ERROR;
		}
	}

	protected void resetComError() {
		commError = false;
	}

	/**
	 * True from notifyComError until resetComError or update(true).
	 */
	protected boolean needRecovering() {
		return commError;
	}

}
