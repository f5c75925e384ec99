/*
 * Runs an EAS alarm loop on its own thread. start() brings up the reader through the parent,
 * creates one EASReader thread on first use and clears the stop flag; stopReader() sets the flag
 * so the thread parks on its monitor. For each antenna port the thread executes an NXP_EASAlarm
 * op, runs an optional inventory poll on an alarm, queues alarm events and turns polled tags into
 * read events and cache entries, sleeping offTime between antennas. The shared running and stop
 * fields and the readerThread monitor coordinate the two sides.
 */
package com.welmevio.device.impl;

import com.welmevio.framework.spec.ParamException;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.device.RFIDOperationMode;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.event.AlarmEvent;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.DeviceMultiEvent;
import com.welmevio.spec.event.TagAlarmEvent;
import com.welmevio.spec.model.Antenna;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.reader.RFIDReader;
import com.welmevio.spec.reader.ReaderParam;
import com.welmevio.spec.reader.op.NXP_EASAlarm;
import com.welmevio.util.AdvanNetUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.xmap.XMLMarshallableUtil;

/**
 * Implementation of EAS alarm reading using NXP EAS alarm op. 
 * It reads asynchronously with times ON and OFF time set with onTime and offTime/
 * 
 *
 */
public class NXPEASAlarmReadMode extends NXPReadMode {
		
	private EASReader readerThread;
	
	//time inventory (if necessary)
	private int invReadTime;
	
	//do inventory on alarm?
	private boolean doInv;
	//should we inventory only in alarmed antenna?
	private boolean doInvInAlarmed;

	public NXPEASAlarmReadMode() {
		super(RFIDOperationMode.NXP_EAS_ALARM);
	}
	
	/**
	 * Defaults here are no inventory, inventory on all antennas and 200 for INV_READ_TIME;
	 * fromXMap uses the same defaults except that doInvInAlarmed falls back to true.
	 */
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch=getConfigurationHelper();
		doInv=ch.getBoolean("doInv",false);
		doInvInAlarmed=ch.getBoolean("doInvInAlarmed",false);
		invReadTime=ch.getInt("invReadTime", 200);
	}
	
	@Override
	public void start() throws DeviceException  {
		super.start();
		// The thread is created once and reused; later starts only wake it.
		if (readerThread == null) {
			readerThread = new EASReader();
			readerThread.start();
		}
		synchronized (readerThread) {
			// Clearing stop and notifying under the same lock the thread waits on means the woken
			// thread sees stop false and rearms.
			stop=false;
			readerThread.notify();
		}
		
	}
	
	@Override
	public void stopReader(RFIDReader reader) throws Exception {
		// Only sets the flag; the thread checks it after finishing its current pass over all
		// antennas.
		stop=true;
		synchronized (readerThread) {
			readerThread.notify();
		}
	}
	
	void notifyAlarm(int antenna) {
		log.info("Alarm at antenna: " + antenna);
		// With per-antenna alarms, a multi event with a context id of the type followed by the
		// antenna number bundles the generic TAG_ALARM carrying the port with the antenna-specific
		// event from getAlarmEvent.
		if (GENERATE_ALARMS_PER_ANTENNA) {
			DeviceMultiEvent me = (DeviceMultiEvent)AdvanNetManager.getGlobal().getEventManagement().createEvent(DeviceMultiEvent.class, DeviceMultiEvent.EventType.MULTI_EVENT);
			me.setDeviceId(device.getDeviceID());
			me.setContextId(me.getType() + "" + antenna);
	
			TagAlarmEvent tEvent=(TagAlarmEvent)AdvanNetManager.getGlobal().getEventManagement().createEvent(TagAlarmEvent.class, DeviceEvent.EventType.TAG_ALARM);
			tEvent.setDeviceId(device.getDeviceID());
			tEvent.setAlarmType(AlarmEvent.AlarmType.NXP_EAS);
			tEvent.setAntennaPort(antenna);
			TagAlarmEvent t2Event=(TagAlarmEvent)AdvanNetManager.getGlobal().getEventManagement().createEvent(TagAlarmEvent.class, getAlarmEvent(antenna));
			t2Event.setDeviceId(device.getDeviceID());
			t2Event.setAlarmType(AlarmEvent.AlarmType.NXP_EAS);
			me.addEvent(tEvent);
			me.addEvent(t2Event);
			
			AdvanNetManager.getGlobal().getEventManagement().queueEvent(me,alarmEventsSpecs);
		} else {
			TagAlarmEvent tEvent=(TagAlarmEvent)AdvanNetManager.getGlobal().getEventManagement().createEvent(TagAlarmEvent.class, DeviceEvent.EventType.TAG_ALARM);
			tEvent.setDeviceId(device.getDeviceID());
			tEvent.setAlarmType(AlarmEvent.AlarmType.NXP_EAS);
			tEvent.setAntennaPort(antenna);
			AdvanNetManager.getGlobal().getEventManagement().queueEvent(tEvent,alarmEventsSpecs);
		}
	}
	
	private class EASReader extends Thread {

		private int[] allAntennas;
		/**
		 * Reused across alarms and cleared before each poll, so it only ever holds the last poll's
		 * tags.
		 */
		private List<TagDataX> tags=new ArrayList<TagDataX>();
		
		public void run() {
			while(running) {
				Map<Integer,NXP_EASAlarm> ops=new HashMap<Integer,NXP_EASAlarm>();
				for(Antenna an:device.getAntennas()) {
					//setup op
					try {
						// These parameters are set antenna by antenna, so after the loop the
						// device holds the last antenna's port; TAG_OP_ANTENNA is set again before
						// every op below.
						device.setParameter(ReaderParam.TAG_OP_ANTENNA, an.getReaderPort());
						device.setParameter(ReaderParam.TAG_OP_TIMEOUT, onTime);
					} catch (ParamException e) {
						log.error("",e);
					}
					NXP_EASAlarm op=new NXP_EASAlarm();
					//save op information
					ops.put(an.getReaderPort(), op);
				}
				//setup inv if necessary
				try {
					device.setParameter(ReaderParam.INV_READ_TIME, invReadTime);
				} catch (ParamException e) {
					log.error("",e);
				}

				List<Antenna> aa=device.getAntennas();
				// Port list handed to INV_ANTENNAS when the inventory covers every antenna.
				allAntennas=new int[aa.size()];
				for(int i=0;i<aa.size();i++) {
					allAntennas[i]=aa.get(i).getReaderPort();
				}
				
				while (true) {
					if (stop) {
						// An interrupt while parked leaves rearm false, so control falls through
						// to the running check without rebuilding ops.
						boolean rearm=true;
						synchronized (readerThread) {
							try {
								// Re-checked under the lock, so a start() that cleared stop before
								// this thread got the monitor does not leave the thread waiting.
								if (stop) {
									readerThread.wait();
								}
							} catch (InterruptedException e) {
								//interrupted: skip rearming
								rearm=false;
							}
						}
						if (rearm) {
							//rearm settings
							ops=new HashMap<Integer,NXP_EASAlarm>();
							for(Antenna an:device.getAntennas()) {
								//setup op
								try {
									device.setParameter(ReaderParam.TAG_OP_ANTENNA, an.getReaderPort());
									device.setParameter(ReaderParam.TAG_OP_TIMEOUT, onTime);
								} catch (ParamException e) {
									log.error("",e);
								}
								NXP_EASAlarm op=new NXP_EASAlarm();
								//save op information
								ops.put(an.getReaderPort(), op);
							}
							//setup inv if necessary
							try {
								device.setParameter(ReaderParam.INV_READ_TIME, invReadTime);
							} catch (ParamException e) {
								log.error("",e);
							}

							aa=device.getAntennas();
							allAntennas=new int[aa.size()];
							for(int i=0;i<aa.size();i++) {
								allAntennas[i]=aa.get(i).getReaderPort();
							}
							// Returns to the stop check, so a stop set again during rearming parks
							// the thread before any op runs.
							continue;
						}
					}
					if (!running) {
						break;
					}
					for (Integer antenna:ops.keySet()){
						NXP_EASAlarm op=ops.get(antenna);
						try{
							//set proper op antenna
							device.setParameter(ReaderParam.TAG_OP_ANTENNA, antenna);
							// A non-null op result is treated as an alarm on this antenna.
							if (reader.executeOp(op, null)!=null) {
								if (doInv) {
									// Inventory runs on all antennas, or with doInvInAlarmed only
									// on the alarmed one; for example, an alarm on port 3 polls
									// {3}.
									if (!doInvInAlarmed) {
										device.setParameter(ReaderParam.INV_ANTENNAS, allAntennas);
									} else {
										device.setParameter(ReaderParam.INV_ANTENNAS, new int[]{antenna});	
									}
									tags.clear();
									reader.poll(tags);
								}
								notifyAlarm(antenna);
								//generate and cache all tags
								if (tags!=null && tags.size()>0) {
									for (int i=0;i<tags.size();i++) {
										generateReadEvents(tags.get(i));
										updateCache(tags.get(i));
									}
								}
							}
						} catch (Exception e) {
							// Op failures are reported, and the loop moves on to the next antenna.
							e.printStackTrace();
							String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getName();
							log.error("Device[" + device.getID() + "] error starting device: " + msg);
							if (log.isDebugEnabled()) {
								log.debug("", e);
							}
							AdvanNetUtil.getStatus().addMessage(AdvanNetUtil
									.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_OTHER_PROBLEMS, device,
											"Unknown error (" + msg + ") at device: " + device.getID(), e), true, 0);
						}
						try {
							// Pauses offTime milliseconds after each antenna, whether it alarmed,
							// failed or stayed quiet.
							Thread.sleep(offTime);
						} catch (InterruptedException e) {
							log.warn("InterruptedException caught. Stopping reading...");
							// Clearing running ends both loops: the inner loop breaks at its
							// running check, and the outer while then exits.
							running=false;
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Generate string representation of NXP EAS alarm mode
	 */
	public String toString() {
		// For example, on 500, off 30 and chip g2il give [on:500,off:30,chip:g2il] after the mode
		// text.
		StringBuffer sb=new StringBuffer(getMode().toString());
		sb.append("[");
		sb.append("on:" + onTime);
		sb.append(",off:" + offTime);
		sb.append(",chip:" + chip);
		sb.append("]");
		return sb.toString();
	}
	
	@Override
	public Map toXMap() {
		Map m=super.toXMap();
		XMLMarshallableUtil.setInt(m, "invReadTime", invReadTime);
		XMLMarshallableUtil.setBoolean(m, "doInv", doInv);
		XMLMarshallableUtil.setBoolean(m, "doInvInAlarmed", doInvInAlarmed);
		return m;
	}

	@Override
	public void fromXMap(Map m) {
		super.fromXMap(m);
		invReadTime=XMLMarshallableUtil.getInt(m, "invReadTime",200);
		doInv=XMLMarshallableUtil.getBoolean(m, "doInv",false);
		doInvInAlarmed=XMLMarshallableUtil.getBoolean(m, "doInvInAlarmed",true);
	}
}
