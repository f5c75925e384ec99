package com.welmevio.impl.device;

import com.welmevio.impl.device.discovery.DummyDiscoveryEvent;
import com.welmevio.impl.device.discovery.SerialNetworkDevice;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceManagement;
import com.welmevio.spec.device.DeviceManager;
import com.welmevio.spec.device.DeviceMonitor;
import com.welmevio.spec.device.DeviceMonitor.AliveStatus.Status;
import com.welmevio.spec.device.DeviceMonitor.RunningStatus.RunStatus;
import com.welmevio.spec.device.DeviceMonitorListener;
import com.welmevio.spec.device.DeviceSetter;
import com.welmevio.spec.device.discovery.DeviceConnectException;
import com.welmevio.spec.device.discovery.DeviceDiscoveryListener;
import com.welmevio.spec.device.discovery.DeviceDiscoveryListener.DeviceDiscoveryEvent.Type;
import com.welmevio.spec.device.discovery.NetworkDevice;
import com.welmevio.spec.event.AdvanNetEvent.AdvanNetEventType;
import com.welmevio.util.AdvanNetEventUtil;
import com.welmevio.util.DeviceUtil;
import com.welmevio.util.LogUtil;
import com.welmevio.util.net.NetworkUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.MapUtil;
import net.ihg.util.NoReentryCronCallback;
import net.ihg.util.cron.CronHandler;
import net.ihg.util.log.ClassLog;

/**
 * 
 * Advanced networking device monitor implementation. This implementation is
 * based on cron scheduling. On every callback, the device status
 * is checked and if the device is alive, the date of its "last seen" value gets
 * updated.<br/>
 * <p>
 * Configuration parameters:
 * </p>
 * <ul>
 * <li><em>hardCheckCycle</em>: cycle length (in number of checks)</li>
 * <li><em>enabled</em>: enables the status check. If this value is set to false,
 * all devices are reported to be alive</li>
 * <li><em>debug</em>: enables devices liveness logging.</li>
 * </ul>
 * 
 * @see DeviceManager
 */
public class CronBasedDeviceMonitor extends NoReentryCronCallback implements DeviceMonitor {
	
	/* Log */
	private static final ClassLog log = ClassLog.getClassLog("[MONITOR]");
	
	
	/* Status map. Device IDs are keys */
	Map<String,AliveStatus> statusMap = new HashMap<String,AliveStatus>();

	Map<String,RunningStatus> runningMap = new HashMap<String,RunningStatus>();
	
	/* Set of untracked devices */
	Set<String> untracked = new HashSet<String>();	// By IP
	
	/* Set of listeners */
	Set<DeviceMonitorListener> listeners = new HashSet<DeviceMonitorListener>();
	
	/* Cycle counter */
	private int cycle = 1;
	
	/* Check cycle length */
	private int hardCheckCycle;
	
	/* Enable flag */
	private boolean enabled;
	
	/* Debug flag */
	private boolean debug;
	
	/* Devices which are untracked as seen by the standard mechanism. 
	 * They are tracked by the monitor using the old device discovery method
	 */
	private Set<Device> trackedDevices = new HashSet<Device>();
	
	/* IPs of the devices tracked by the monitor */
	private Set<String> trackedDevicesByIP = new HashSet<String>();
	
	/* Flag to start disconnected readers */
	private boolean startDisconnectedReaders;
	
	
	
	
	
	/**
	 * Reads configuration once. Missing keys default to hardCheckCycle 3, enabled true, debug
	 * false and startDisconnectedReaders false.
	 */
	@Override
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		hardCheckCycle = ch.getInt("hardCheckCycle",3);
		enabled = ch.getBoolean("enabled",true);
		debug = ch.getBoolean("debug",false);
		startDisconnectedReaders = ch.getBoolean("startDisconnectedReaders", false);
	}




	/**
	 * The callback executed on every cron cycle
	 */
	public boolean callbackNR(CronHandler handler) {
		// When paused or disabled, no device is checked, but the method still returns true. Only a
		// caught exception or NoSuchMethodError below leads to the false return.
		if(!paused && enabled) {
			try {
				// One timestamp is shared by every device checked in this pass.
				long lastSeen = System.currentTimeMillis();
				for (Device d : DeviceUtil.getAllDevices()) {
					// Disabled devices get no status entry and no listener notification in this
					// pass.
					if(d instanceof DeviceSetter && ((DeviceSetter) d).isDisabled()) continue;
					if(debug || log.isDebugEnabled()) {
						log.debug("Device["+d.getID()+"] checking availability...");
					}
					/* Log untracked devices */
					if(untracked.contains(d.getRFReaderIP())) {
						// Untracked devices are only logged here. Their state is still checked and
						// updated below.
						if(debug)
							LogUtil.logWithFrequency(getClass().getName()+"UNTRACKED", 200, 
								log, "Device["+d.getID()+"] with IP["+d.getRFReaderIP()+"] is untracked. Ignoring its state", 2);
					}
					
					// Must be read before the entry is created below, or every device would look
					// already seen.
					boolean firstSeen = statusMap.get(d.getID())==null;
					DefaultAliveStatus status = (DefaultAliveStatus) statusMap.get(d.getID());
					if(status==null) {
						synchronized (statusMap) {
							status = (DefaultAliveStatus) statusMap.get(d.getID());
							if(status==null) {
								status = new DefaultAliveStatus(d.getID(),lastSeen);
								statusMap.put(d.getID(), status);
							}
						}
					}
					DefaultRunningStatus running = (DefaultRunningStatus) runningMap.get(d.getID());
					if(running==null) {
						running = (DefaultRunningStatus) MapUtil.getOrCreateSynch(runningMap, d.getID(), new DefaultRunningStatus(d.getID()));
					}
					// Every device checked here counts as tracked for isTracked, untracked ones
					// included.
					trackedDevicesByIP.add(d.getRFReaderIP());
					boolean isAlive = d.getReaderNetworkDevice().isAlive();	// Alive status
					// A new entry starts ALIVE. If the first probe fails, update(-1) turns it
					// NOT_REACHABLE, because its lastSeen is not -1.
					Status oldStatus = status.getStatus();
					/* Update status */
					if(isAlive) {
						status.update(lastSeen);
					} else {
						status.update(-1);
					}
					if(!status.getStatus().equals(oldStatus)) {
						log.info("Device["+d.getID()+"] Status changed from "+oldStatus+ " to "+status.getStatus());
					}
					
					/* Let listeners know about the status */
					if(firstSeen)
						notifyListeners(d, Status.NEVER_SEEN, status.getStatus());
					else if(!oldStatus.equals(status.getStatus())) {
						/* Notify listeners only if change */
						notifyListeners(d, oldStatus, status.getStatus());
					}
					/* If device is not alive and when we were connected
					 * then is time to shutdown the device
					 */
					if(!isAlive && RunStatus.CONNECTED.equals(running.getStatus())) {
						if(debug) {
							log.info("Device["+d.getID()+"] disconnected.");
						}
						// Sets commError and moves the running status to COMM_ERROR. While the
						// flag is set, update(RunStatus) calls made during shutdown are ignored,
						// and later unreachable passes match none of these branches.
						notifyComError(d);
						try {
							/* Disconnect it */
							d.shutdown();
							/* Fire AdvanNet event */
							AdvanNetEventUtil.fireAdvanNetEvent(d,AdvanNetEventType.ADVANNET_DEVICE_DISCONNECTED);
						} catch (Exception e) {
							log.error("Device["+d.getID()+"] Error shutting down device from state: "+running.getLastRunningStatus()+
									". Error message: "+e.getMessage());
							if(log.isDebugEnabled()) log.debug("",e);
						}
						// Skips recovery and the cycle counter advance for this device.
						continue;
						
					} else if(!isAlive && RunStatus.RUNNING.equals(running.getStatus())) {
						/* Device is running but the device is not reachable anymore */
						if(debug) {
							log.info("Device["+d.getID()+"] disconnected.");
						}
						notifyComError(d);
						try {
							/* Disconnect it */
							d.shutdown();
							/* Fire AdvanNet event */
							AdvanNetEventUtil.fireAdvanNetEvent(d,AdvanNetEventType.ADVANNET_DEVICE_DISCONNECTED);
						} catch (Exception e) {
							log.error("Device["+d.getID()+"] Error shutting down device from state: "+running.getLastRunningStatus()+
									". Error message: "+e.getMessage());
							if(log.isDebugEnabled()) log.debug("",e);
						}
						continue;
						
					} else if(!isAlive && RunStatus.SHUTDOWN.equals(running.getStatus())) {
						/* Device is shut down and not reachable anymore */
						if(debug) {
							log.info("Device["+d.getID()+"] disconnected.");
						}
						// From SHUTDOWN this only sets the flag and moves the status to COMM_LOST.
						// There is no shutdown and no event.
						notifyComError(d);
						continue;
					} else if(isAlive && running.needRecovering()){
						if(debug) {
							log.info("Device["+d.getID()+"] connected back.");
						}
						// Probes the device again right before attempting recovery.
						if(d.getReaderNetworkDevice().isAlive()) {
							// Kept outside the try so the error message can report it even when
							// recoverablyState throws.
							RunStatus toRecoverState = null;
							try {
								/* Try to recover last status (mark for recovering) */
								toRecoverState = DeviceUtil.recoverablyState(d,running.getLastRunningStatus());
								/* Time to recover last state */
								if(!DeviceUtil.changeRunningStatus(d, toRecoverState)) {
									// commError stays set, so recovery is retried on every pass
									// while the device is alive.
									log.warn("Device["+d.getID()+"] Old state["+running.getLastRunningStatus()+
											"] cannot be recovered");
									/* Device couldn't recover the state, keep comm error until someone fix it */
								} else {
									/* Fire AdvanNet event and reset the error flag of the running mode monitor */
									AdvanNetEventUtil.fireAdvanNetEvent(d, AdvanNetEventType.ADVANNET_DEVICE_CONNECTED);
									// Must precede update(), which ignores any new state while
									// commError is set.
									running.resetComError();
									running.update(toRecoverState);
								}
							} catch (Exception e) {
								log.error("Device["+d.getID()+"] Error recovering device state to: "+
										toRecoverState+". Error message: "+e.getMessage());
								if(log.isDebugEnabled()) log.debug("",e);
								/* Don't reset the comm state so another try is
								 * performed later
								 */
								
							}
						}
					}
					
					/* Advance the hard check cycle counter */
					if(++cycle > hardCheckCycle) {
						// The counter is advanced once per device that reaches here. With the
						// default 3 it runs 1, 2, 3, 1.
						cycle = 1;
					}
				}
				
				/* Process devices not seen by the standard mechanism */
				if(trackedDevices.size()>0) {
					// An explicit iterator is used so entries can be removed while looping.
					Iterator<Device> it = trackedDevices.iterator();
					while(it.hasNext()) {
						Device d = it.next();
						
						// Devices with no network device, no registration in management, or a
						// serial network device skip the hand-over and go straight to the probe.
						if(d.getReaderNetworkDevice()==null || DeviceManager.getGlobal().getManagement().getDeviceForID(d.getID())==null
								|| d.getReaderNetworkDevice() instanceof SerialNetworkDevice) {
							/* There is no reader network device for this device */
						} else {
							String ip = NetworkUtil.addressToString(d.getReaderNetworkDevice().getNetwork().getAddress());
							/* Only process if doesn't enter into automatic discovery */
							if(DeviceManager.getGlobal().getDeviceDiscoverer().performsAutomaticDiscovery(ip)) {
								LogUtil.logWithFrequency(getClass().getName()+"", 200, 
									log, "Device["+d.getID()+"] device has a network device defined. Will be tracked"+
									" through standard procedure.", 1);
								// Removed from both sets so that isTracked stops reporting this
								// IP.
								it.remove();
								trackedDevicesByIP.remove(d.getRFReaderIP());
								continue;
							}
						}
						
						try {
							// A DeviceConnectException here leaves the device in the set to be
							// probed again next pass.
							NetworkDevice nd = DeviceManager.getGlobal().getDeviceDiscoverer().
									getNetworkDevice(d.getRFReaderIP(), true, d.getSpec());
							// A null result means the reader is still not found. The device stays
							// queued.
							if(nd!=null) {
								/* Reader found now! */
								DefaultAliveStatus status = (DefaultAliveStatus) MapUtil.getOrCreateSynch(statusMap, d.getID(),
										new DefaultAliveStatus(d.getID(),lastSeen));
								boolean isAlive = nd.isAlive();	// Alive status
								/* Update status */
								if(isAlive) {
									status.update(lastSeen);
								} else {
									if(debug) {
										log.info("Device["+d.getID()+"] disconnected.");
									}
									status.update(-1);
								}
								/* Set the network device to allow other processes to work with them */
								((DeviceSetter)d).setReaderNetworkDevice(nd);
								if(isAlive) {
									try {
										/* Device connected. Register it */
										DeviceManagement dm = DeviceManager.getGlobal().getManagement();
										// A management that implements DeviceDiscoveryListener
										// receives a FIRST_HI event; any other gets addDevice
										// directly.
										if(dm instanceof DeviceDiscoveryListener) {
											((DeviceDiscoveryListener) dm).
												notify(new DummyDiscoveryEvent(d,Type.FIRST_HI));
										} else {
											dm.addDevice(d.getID(), d);
										}
										/* Remove it after initialization */
										if(DeviceManager.getGlobal().getManagement().getDeviceForID(d.getID())!=null) {
											// Dropped only once the registration is visible.
											// Otherwise it is retried next pass.
											it.remove();
											trackedDevicesByIP.remove(d.getRFReaderIP());
										}
									} catch(Exception e) {
										log.error("Device["+d.getID()+"] Error registering device. Error message: "+e.getMessage(),e);
									}
								}
							}
						} catch (DeviceConnectException e) {
							// Throttled to one message per 60 000 ms; the key includes the device
							// ID, so each device is throttled separately.
							LogUtil.logWithTimeFrequency(getClass().getName()+"xxx"+d.getID(), 60*1000, 
									log, "Device["+d.getID()+"] is not reachable.", 2);
						}
					}
				}
	
				/* Return true to get called again later */
				return true;
			} catch(Exception e) {
				// Devices after the failing one are not checked in this pass.
				log.error("Exception monitoring devices: "+e.getMessage(),e);
			} catch(NoSuchMethodError e) {
				log.error("Error monitoring devices: "+e.getMessage(),e);
			}
			return false;
		}
		return true;
	}

	@Override
	public AliveStatus getStatusForDevice(Device d) {
		// While disabled, every device reports ALIVE at the current time. This status is not
		// stored.
		if(!enabled) return new DefaultAliveStatus(d.getID(), new Date().getTime());
		DefaultAliveStatus status = (DefaultAliveStatus) statusMap.get(d.getID());
		// Storing -1 makes getStatus return NEVER_SEEN. A later alive probe then notifies
		// NEVER_SEEN to ALIVE as a change.
		if(status==null) {
			/* No last seen. Consider the device disconnected */
			status = (DefaultAliveStatus) MapUtil.getOrCreateSynch(statusMap, d.getID(), new DefaultAliveStatus(d.getID(),-1));
		}
		return status;
	}
	
	@Override
	public void updateRunningMode(Device d, RunStatus status) {
		// getRunningMode creates a missing entry, so the cast never sees null.
		DefaultRunningStatus drs = (DefaultRunningStatus) getRunningMode(d);
		drs.update(status);
	}
	
	@Override
	public void notifyComError(Device d) {
		DefaultRunningStatus drs = (DefaultRunningStatus) getRunningMode(d);
		drs.notifyComError();
	}

	@Override
	public RunningStatus getRunningMode(Device d) {
		DefaultRunningStatus status = (DefaultRunningStatus) runningMap.get(d.getID());
		if(status==null) {
			synchronized (runningMap) {
				status = (DefaultRunningStatus) runningMap.get(d.getID());
				if(status==null) {
					status = new DefaultRunningStatus(d.getID());
					runningMap.put(d.getID(), status);
				}
			}
		}
		return status;
	}
	

	/**
	 * Iterates the live map values, not a snapshot.
	 */
	public Iterator<AliveStatus> getStatus() {
		return statusMap.values().iterator();
	}
	
	public void update() {
		callback(null);
	}
	
	@Override
	/**
	 * Allows to mark a device as explicitly seen. Status will be updated.
	 *
	 */
	public void reportSeen(Device d) {
		synchronized (statusMap) {
			long lastSeen = new Date().getTime();
			DefaultAliveStatus status = (DefaultAliveStatus) MapUtil.getOrCreateSynch(statusMap, d.getID(),
					new DefaultAliveStatus(d.getID(),lastSeen));
			status.update(lastSeen);
		}
	}

	@Override
	/**
	 * Allows to mark a device as missing. Status will be updated.
	 *
	 */
	public void reportMissing(Device d) {
		synchronized (statusMap) {
			// An entry created here stays NEVER_SEEN after update(-1). A device seen before
			// becomes NOT_REACHABLE.
			DefaultAliveStatus status = (DefaultAliveStatus) MapUtil.getOrCreateSynch(statusMap, d.getID(),
					new DefaultAliveStatus(d.getID(),-1));
			/* Update status */
			status.update(-1);
		}
	}
	
	/* Flag to alocate the paused status of the device monitor */
	private boolean paused = false;
	
	@Override
	public synchronized void pause() {
		// Checks stop, but the cron callback keeps returning true.
		paused = true;
	}
	
	@Override
	public synchronized void restart() {
		paused = false;
	}
	
	@Override
	public void trackDevice(Device d) {
		// The device is probed in the second loop on each pass until it is registered or handed
		// over to automatic discovery.
		trackedDevices.add(d);
		trackedDevicesByIP.add(d.getRFReaderIP());
	}

	public void untrack(String address) {
		// Keyed by IP. In this class it only drives the debug log and isUntracked.
		untracked.add(address);
	}

	public void track(String address) {
		untracked.remove(address);
	}

	@Override
	public boolean isUntracked(String address) {
		return untracked.contains(address);
	}
	
	@Override
	public boolean isTracked(String address) {
		return trackedDevicesByIP.contains(address);
	}
	
	public void registerListener(DeviceMonitorListener l) {
		listeners.add(l);
	}

	public void removeListener(DeviceMonitorListener l) {
		listeners.remove(l);
	}

	/**
	 * Notify listeners of alive status change
	 * @param d Device whose status changed
	 * @param oldStatus Old status
	 * @param newStatus Current status
	 */
	protected void notifyListeners(Device d, Status oldStatus, Status newStatus) {
		// Listeners run on the monitor thread. An exception thrown here ends the current pass.
		for (DeviceMonitorListener l : listeners) {
			l.onDeviceAliveStatusChange(d, oldStatus, newStatus);
		}
	}
}
