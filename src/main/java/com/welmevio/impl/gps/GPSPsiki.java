/*
 * Connects to a Piksi receiver over one of several serial ports, or runs a random-data simulator
 * instead, and turns incoming SBP messages into BaseGPSMessage events for listeners. start()
 * either launches SimulatorThread or connects and schedules monitor(), which reconnects when
 * heartbeats never arrive or go stale. restartConnection registers the SBPCallback fields for the
 * message types chosen by the useNED/useECEF/useLLH flags. aliveHandler records the GPS week from
 * MsgGPSTime in gpsTimeWeek, and the position and baseline handlers pair that week with each
 * message's own time-of-week. The heartbeat time and the per-type counters are written from
 * handler callbacks and read by the monitor task.
 */
package com.welmevio.impl.gps;

import com.welmevio.spec.gps.GPSECEFLocation;
import com.welmevio.spec.gps.GPSInstance.GPSMessage;
import com.welmevio.spec.gps.GPSLLHLocation;
import com.welmevio.spec.gps.GPSLocation.LocType;
import com.welmevio.spec.gps.GPSNEDLocation;
import com.welmevio.spec.gps.GPSTime;
import com.welmevio.util.GPSUtil;
import com.welmevio.util.LogUtil;
import com.swiftnav.sbp.SBPMessage;
import com.swiftnav.sbp.client.SBPCallback;
import com.swiftnav.sbp.client.SBPHandler;
import com.swiftnav.sbp.drivers.SBPDriverJSSC;
import com.swiftnav.sbp.logging.MsgLog;
import com.swiftnav.sbp.navigation.MsgBaselineECEF;
import com.swiftnav.sbp.navigation.MsgBaselineNED;
import com.swiftnav.sbp.navigation.MsgGPSTime;
import com.swiftnav.sbp.navigation.MsgPosECEF;
import com.swiftnav.sbp.navigation.MsgPosLLH;
import com.swiftnav.sbp.observation.MsgBasePos;
import com.swiftnav.sbp.piksi.MsgInitBase;
import com.swiftnav.sbp.system.MsgHeartbeat;
import com.swiftnav.sbp.tracking.MsgTrackingState;
import com.swiftnav.sbp.tracking.TrackingChannelState;

import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import jssc.SerialPortException;

import net.ihg.framework.service.ServiceManager;
import net.ihg.framework.service.services.SchedulerService;
import net.ihg.framework.service.services.SchedulerServiceCallback;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.StringUtil;

public class GPSPsiki extends GPSInstanceSupport {

	/**
	 * Current serial connection; it is replaced on every reconnect and is null after a failed
	 * attempt.
	 */
	private SBPHandler handler;
	private List<String> devList;
	private int baudrate;
	private boolean simulate;
	private SimulatorThread sim;
	private boolean useLLH;
	private boolean useECEF;
	/**
	 * Time in wall-clock ms of the last MsgHeartbeat; zero means none has been received since this
	 * instance was created.
	 */
	private long lastHearbeat = 0;
	private int maxHeartbeat;
	private int monitorPeriod;
	/**
	 * Volatile so the scheduler thread sees stop() clearing it; the monitor callback compares
	 * itself against this field to decide whether to keep working.
	 */
	private volatile SchedulerServiceCallback monitorTask;

	private boolean debugSPS;
	private boolean debugBSRS;
	private boolean debugBase;
	private boolean debugTrack;

	private boolean debugAll;
	private boolean debugBeat;
	/**
	 * GPS week from the latest MsgGPSTime; position and baseline times use it with their own tow,
	 * so it stays 0 until the first time message arrives.
	 */
	protected int gpsTimeWeek;
	private boolean useNED;
	private boolean debugTime;

	@Override
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = this.getConfigurationHelper();
		// Device paths are tried in list order by tryConnect, so the first port that opens wins.
		String tmp = ch.getString("dev",
				"/dev/ttyUSB0,/dev/ttyUSB1,/dev/ttyUSB2,/dev/ttyUSB3,/dev/ttyUSB4,/dev/ttyUSB5");
		this.devList = StringUtil.toList(tmp, ",");
		baudrate = ch.getInt("baudrate", 1000000);
		maxHeartbeat = ch.getInt("maxHeartbeat", 5000);
		monitorPeriod = ch.getInt("monitorPeriod", 10000);
		simulate = ch.getBoolean("simulate", false);
		useLLH = ch.getBoolean("useLLH", true);
		useECEF = ch.getBoolean("useECEF", false);
		useNED = ch.getBoolean("useNED", true);

		debugSPS = ch.getBoolean("debugSPS", false);
		debugBSRS = ch.getBoolean("debugBSRS", false);
		debugBase = ch.getBoolean("debugBase", false);
		debugTrack = ch.getBoolean("debugTrack", true);
		debugBeat = ch.getBoolean("debugBeat", false);
		debugTime = ch.getBoolean("debugTime", false);

		debugAll = ch.getBoolean("debugAll", false);

	}

	@Override
	public void start() {

		if (this.simulate) {
			this.sim = new SimulatorThread();
			this.sim.start();

		} else {
			tryConnect();
			// Both the first monitor run and each later run come monitorPeriod ms apart, with a
			// default of 10000.
			SchedulerService ss = (SchedulerService)ServiceManager.getGlobal().getService("Scheduler");
			ss.scheduleTaskAtFixedRate(monitorTask = new SchedulerServiceCallback() {
				
				@Override
				public String getName() {
					return "Piksi GPS monitor";
				}
				
				@Override
				public boolean callback() {
					// After stop() sets monitorTask to null, or after a later start() installs a
					// new task, this instance returns false and skips monitor().
					if (monitorTask != this) {
						return false;
					}
					monitor();
					return true;
				}
			}, monitorPeriod,monitorPeriod, TimeUnit.MILLISECONDS);
		}
		super.start();
	}

	/**
	 * Stops at the first device that opens; if every device fails, handler is left null and the
	 * next monitor() run tries the whole list again.
	 */
	private void tryConnect() {
		for (String dev : this.devList) {
			if (restartConnection(dev)) {
				return;
			}
		}
	}

	/**
	 * With no heartbeat yet it simply retries the connection; otherwise, with the default
	 * maxHeartbeat of 5000, a last beat 7000 ms ago triggers an ERROR event and a reconnect.
	 * lastHearbeat is not reset here, so a stale value keeps triggering this each period until a
	 * new heartbeat arrives.
	 */
	protected void monitor() {
		if (lastHearbeat == 0) {
			tryConnect();
		} else {
			if (System.currentTimeMillis() - lastHearbeat > maxHeartbeat) {
				BaseGPSMessage m = new BaseGPSMessage(GPSMessage.Type.ERROR.toString(), this);
				m.setCtx("MSG", "Last hertbeat message received more than " + maxHeartbeat + " ms");
				this.notifyListeners(m);
				tryConnect();
				
			}
		}
		
	}

	private boolean restartConnection(String dev) {
		// The old handler is stopped before the new one is created, so only one handler reads the
		// ports at a time, even when the new port then fails to open.
		if (this.handler != null) {
			this.handler.stop();
			this.handler = null;
		}
		try {
			this.handler = new SBPHandler(new SBPDriverJSSC(dev, baudrate));
			// The debug field is declared outside this file; tracking-state messages are only
			// subscribed when it is set.
			if (debug) {
				handler.addCallback(19, trackingHandler); // MsgTrackingState
			}
			handler.addCallback(1025, logHandler); // MsgLog
			handler.addCallback(65535, aliveHandler); // MsgHeartbeat
			// At least one baseline type is always registered: NED when useNED is set, and ECEF
			// when NED is off or ECEF is requested explicitly.
			if (useNED) {				
				handler.addCallback(515, baseLineHandler); // MsgBaselineNED
			}
			if (!useNED || useECEF) {
				handler.addCallback(514, baseLineHandler); // MsgBaselineECEF
			}
			handler.addCallback(68, baseStationHandler); // MsgBasePos
			handler.addCallback(35, baseStationHandler); // MsgInitBase
			handler.addCallback(256, aliveHandler); // MsgGPSTime
			if (useECEF) {
				handler.addCallback(512, posHandler); // MsgPosECEF
			}
			// Likewise LLH is registered whenever ECEF is off, but posHandler still checks useLLH,
			// so with useECEF and useLLH both false, LLH messages arrive and produce no events.
			if (!useECEF || useLLH) {
				handler.addCallback(513, posHandler); // MsgPosLLH
			}
			handler.start();
			log.info("Connected to port: " + dev);
			return true;
		} catch (SerialPortException e) {
			// Errors for one device are passed through LogUtil.shouldLogWithTimeFrequency with a
			// key built from class and device and a period of 1800 * 1000 ms, so a port that keeps
			// failing is not logged on every attempt.
			if (LogUtil.shouldLogWithTimeFrequency(this.getClass() +"ERR" + dev, 1800 * 1000)) {
				log.error("Unable to connect to port: " + dev + ". Message: " + e.getMessage());
				if (log.isDebugEnabled()) {
					log.error("", e);
				}
			}
		}
		return false;
	}

	@Override
	public void stop() {
		// Clearing the task first makes the next scheduled monitor run return false instead of
		// reconnecting while shutdown is in progress.
		this.monitorTask = null;
		if (this.handler != null) {
			this.handler.stop();
		}
		if (this.sim != null) {
			// The flag ends the loop after the current cycle, and the interrupt wakes the sleep at
			// once, which makes run() return from its InterruptedException branch.
			this.sim.shutdown = true;
			synchronized (this.sim) {
				this.sim.interrupt();
			}
		}
		super.stop();
	}

	/**
	 * Only logs base position and base init messages; it never notifies listeners.
	 */
	SBPCallback baseStationHandler = new SBPCallback() {

		@Override
		public void receiveCallback(SBPMessage msg) {
			if (msg instanceof MsgBasePos) {
				MsgBasePos msg2 = (MsgBasePos) msg;
				if (debugAll || debug) {
					log.info("MsgBasePos lat,lon,heigh[" + msg2.lat + " " + msg2.lon + " " + msg2.height + "]" + " Sender: "
							+ msg2.sender + " Type: " + msg2.type);
				}
			} else if (msg instanceof MsgInitBase) {
				MsgInitBase msg2 = (MsgInitBase) msg;
				if (debugAll || debug) {
					log.info("MsgInitBase: " + msg2.sender + " Type: " + msg2.type);
				}
				
			}
		}
	};
	/**
	 * Each accepted position yields a LOCATION event and then a TIME event, and updates the
	 * per-type count and last-receive time that are kept in inherited maps.
	 */
	SBPCallback posHandler = new SBPCallback() {

		@Override
		public void receiveCallback(SBPMessage msg1) {
			long now = System.currentTimeMillis();
			if (msg1 instanceof MsgPosECEF && useECEF) {
				MsgPosECEF msg = (MsgPosECEF) msg1;
				BaseGPSMessage m = new BaseGPSMessage(GPSMessage.Type.LOCATION.toString(), GPSPsiki.this);
				GPSTime t = new GPSTime(GPSPsiki.this.gpsTimeWeek, msg.tow);
				// A flags value of 0 maps to DEV_SPS_AL and any other value to DEV_BSRS_AL; for
				// example, flags 1 gives DEV_BSRS_AL, which is then also the key for the counters
				// below.
				LocType type = msg.flags == 0 ? LocType.DEV_SPS_AL : LocType.DEV_BSRS_AL;
				GPSECEFLocation l = GPSECEFLocation.createLocation(type, msg.n_sats, t,
						msg.x, msg.y, msg.z, msg.flags);
				m.setCtx("LOC", l);
				notifyListeners(m);
				
				BaseGPSMessage m2 = new BaseGPSMessage(GPSMessage.Type.TIME.toString(), GPSPsiki.this);
				m2.setCtx("TIME", t);
				notifyListeners(m2);
				
				msgPosReceived.put(type,msgPosReceived.get(type) + 1);
				lastMsgPosReceived.put(type, now);
				if (debugAll || (debugSPS && LocType.DEV_SPS_AL.equals(type)) || (debugBSRS && LocType.DEV_BSRS_AL.equals(type))) {
					long ts = GPSUtil.getUnixTimeFromGPS(GPSPsiki.this.gpsTimeWeek, msg.tow);
					Date d = new Date(ts);
					log.info("MsgPosECEF xyz[" + msg.x + " " + msg.y + " " + msg.z + "]" + " Sats: " + msg.n_sats
							+ " flags: " + msg.flags + " time(" + GPSPsiki.this.gpsTimeWeek + "," + msg.tow + "): UTC(" + ts + ") " + d);
				}
			} else if (msg1 instanceof MsgPosLLH && useLLH) {
				MsgPosLLH msg = (MsgPosLLH) msg1;
				BaseGPSMessage m = new BaseGPSMessage(GPSMessage.Type.LOCATION.toString(), GPSPsiki.this);
				GPSTime t = new GPSTime(GPSPsiki.this.gpsTimeWeek, msg.tow);
				LocType type = msg.flags == 0 ? LocType.DEV_SPS_AL : LocType.DEV_BSRS_AL;
				GPSLLHLocation l = GPSLLHLocation.createLocation(type, msg.n_sats, t,
						msg.lat, msg.lon, msg.height, msg.flags);
				m.setCtx("LOC", l);
				notifyListeners(m);
				
				BaseGPSMessage m2 = new BaseGPSMessage(GPSMessage.Type.TIME.toString(), GPSPsiki.this);
				m2.setCtx("TIME", t);
				notifyListeners(m2);

				msgPosReceived.put(type,msgPosReceived.get(type) + 1);
				lastMsgPosReceived.put(type, now);
				if (debugAll || (debugSPS && LocType.DEV_SPS_AL.equals(type)) || (debugBSRS && LocType.DEV_BSRS_AL.equals(type))) {
					long ts = GPSUtil.getUnixTimeFromGPS(GPSPsiki.this.gpsTimeWeek, msg.tow);
					Date d = new Date(ts);
					log.info("MsgPosLLH lat,lon,heigh[" + msg.lat + " " + msg.lon + " " + msg.height + "]" + " Sats: "
							+ msg.n_sats + " flags: " + msg.flags + " time(" + GPSPsiki.this.gpsTimeWeek + "," + msg.tow + "): UTC(" + ts + ") " + d);
				}
			}

		}
	};
	/**
	 * Baseline messages are always typed DEV_BASE_RL regardless of flags, and unlike posHandler
	 * they are not filtered again by the use flags; registration alone selects them.
	 */
	SBPCallback baseLineHandler = new SBPCallback() {

		@Override
		public void receiveCallback(SBPMessage msg1) {
			long now = System.currentTimeMillis();
			if (msg1 instanceof MsgBaselineECEF) {

				MsgBaselineECEF ecef = (MsgBaselineECEF) msg1;
				GPSTime t = new GPSTime(GPSPsiki.this.gpsTimeWeek, ecef.tow);
				BaseGPSMessage m = new BaseGPSMessage(GPSMessage.Type.LOCATION.toString(), GPSPsiki.this);
				m.setCtx("LOC", GPSECEFLocation.createLocation(LocType.DEV_BASE_RL, ecef.n_sats, t,
						ecef.x, ecef.y, ecef.z, ecef.flags));
				notifyListeners(m);
				
				BaseGPSMessage m2 = new BaseGPSMessage(GPSMessage.Type.TIME.toString(), GPSPsiki.this);
				m2.setCtx("TIME", t);
				notifyListeners(m2);

				msgPosReceived.put(LocType.DEV_BASE_RL,msgPosReceived.get(LocType.DEV_BASE_RL) + 1);
				lastMsgPosReceived.put(LocType.DEV_BASE_RL, now);
				if (debugAll || debugBase) {
					long ts = GPSUtil.getUnixTimeFromGPS(GPSPsiki.this.gpsTimeWeek, ecef.tow);
					Date d = new Date(ts);
					log.info("MsgBaselineECEF xyz[" + ecef.x + " " + ecef.y + " " + ecef.z + "]" + " Sats: "
							+ ecef.n_sats + " flags: " + ecef.flags + " time(" + GPSPsiki.this.gpsTimeWeek + "," + ecef.tow + "): UTC(" + ts + ") " + d);
				}
			} else if (msg1 instanceof MsgBaselineNED) {

				MsgBaselineNED ned = (MsgBaselineNED) msg1;
				GPSTime t = new GPSTime(GPSPsiki.this.gpsTimeWeek, ned.tow);
				BaseGPSMessage m = new BaseGPSMessage(GPSMessage.Type.LOCATION.toString(), GPSPsiki.this);
				GPSNEDLocation loc = GPSNEDLocation.createLocation(LocType.DEV_BASE_RL, ned.n_sats, t,
						ned.n, ned.e, ned.d, ned.flags);
				m.setCtx("LOC", loc);
				// In this branch the TIME event and the counter updates come before the LOCATION
				// event, the reverse of the ECEF branch.
				BaseGPSMessage m2 = new BaseGPSMessage(GPSMessage.Type.TIME.toString(), GPSPsiki.this);
				m2.setCtx("TIME", t);
				notifyListeners(m2);
				
				msgPosReceived.put(LocType.DEV_BASE_RL,msgPosReceived.get(LocType.DEV_BASE_RL) + 1);
				lastMsgPosReceived.put(LocType.DEV_BASE_RL, now);
				notifyListeners(m);

				if (debugAll || debugBase) {
					long ts = GPSUtil.getUnixTimeFromGPS(GPSPsiki.this.gpsTimeWeek, ned.tow);
					Date d = new Date(GPSUtil.getUnixTimeFromGPS(GPSPsiki.this.gpsTimeWeek, ned.tow));
					log.info("MsgBaselineNED north/east/down coord[" + ned.n + "," + ned.e + "," + ned.d + "]" + " flags: "
							+ ned.flags + " Sender: " + ned.sender + " Type: " + ned.type + " time(" + GPSPsiki.this.gpsTimeWeek + "," + ned.tow + "): UTC(" + ts + ") " + d);
				}
			}

		}
	};
	SBPCallback logHandler = new SBPCallback() {

		@Override
		public void receiveCallback(SBPMessage m) {
			// The cast relies on this callback being registered only for the MsgLog type.
			MsgLog msg = (MsgLog) m;
			if (debugAll || debug) {
				log.info("MsgLog: " + msg.text);
			}
			BaseGPSMessage msg2 = new BaseGPSMessage(GPSMessage.Type.MSG.toString(), GPSPsiki.this);
			msg2.setCtx("MSG", msg.text);
			notifyListeners(msg2);

		}
	};
	/**
	 * Handles both MsgGPSTime and MsgHeartbeat, the two messages that show the receiver is alive.
	 */
	SBPCallback aliveHandler = new SBPCallback() {

		@Override
		public void receiveCallback(SBPMessage msg) {
			if (msg instanceof MsgGPSTime) {
				MsgGPSTime time = (MsgGPSTime) msg;
				// Stored before any position arrives that needs it, so later position times use
				// this week.
				GPSPsiki.this.gpsTimeWeek = time.wn;
				BaseGPSMessage m = new BaseGPSMessage(GPSMessage.Type.TIME.toString(), GPSPsiki.this);
				GPSTime t = new GPSTime(time.wn, time.tow);
				m.setCtx("TIME", t);
				notifyListeners(m);
				if (debugTime || debug) {
					long ts = GPSUtil.getUnixTimeFromGPS(GPSPsiki.this.gpsTimeWeek, time.tow);
					Date d = new Date(GPSUtil.getUnixTimeFromGPS(GPSPsiki.this.gpsTimeWeek, time.tow));
					log.info("MsgGPSTime Sender: " + time.sender + " Type: " + time.type + " wn: " + time.wn + " tow: "
							+ time.tow + ": UTC(" + ts + ") " + d);
				}
			} else if (msg instanceof MsgHeartbeat) {
				MsgHeartbeat msg2 = (MsgHeartbeat) msg;
				if (debugBeat) {
					log.info("MsgHeartbeat Sender: " + msg2.sender + " Type: " + msg2.type);
				}
				// Any heartbeat at all refreshes the liveness time, including one whose status
				// flags are unusual.
				GPSPsiki.this.lastHearbeat = System.currentTimeMillis();
				// Any status other than the usual one is reported as an error
				if (debug && msg2.flags != 0x80003200L) {
					log.info("MsgHeartbeat error status " + msg2.flags);
				}
				//Antenna disconnected
				if (0x3200L == msg2.flags) {
					log.info("Is Psiki GPS antenna connected?");
				}
			}

		}
	};
	/**
	 * Number of active channels at the last tracking message; only counted while tracking logging
	 * is on, so with logging off it is reset to 0 on each message.
	 */
	protected int lastTracking = 0;

	SBPCallback trackingHandler = new SBPCallback() {

		@Override
		public void receiveCallback(SBPMessage message) {

			MsgTrackingState msg = (MsgTrackingState) message;
			boolean tracking = false;
			// A message in which every channel has state 0 is ignored entirely and does not change
			// lastTracking.
			for (TrackingChannelState state : msg.states) {
				if (state.state != 0) {
					tracking = true;
				}
			}
			if (!tracking) {
				return;
			}
			int nowTracking = 0;
			if (debugAll || debugTrack) {
				StringBuffer sb = new StringBuffer("Tracking: ");
				for (TrackingChannelState state : msg.states) {
					if (state.state != 0) {
						nowTracking++;
						sb.append("PRN" + state.sid + "(" + state.cn0 + ") ");
					}
				}
				// The channel list is logged only when the count of active channels changes, so a
				// steady set of satellites does not flood the log.
				if (nowTracking != lastTracking) {
					sb.append(StringUtil.NEW_LINE);
					log.info(sb.toString());
				}
			}
			lastTracking = nowTracking;

		}
	};

	/**
	 * Runs when the simulate setting is on, in place of any serial connection or monitor task.
	 */
	private class SimulatorThread extends Thread {
		private boolean shutdown;

		private Random r = new Random();

		private SimulatorThread() {
			super("GPSPsiki.Simulator");

		}

		@Override
		public void run() {
			while (!shutdown) {
				try {
					// Every cycle of about 100 ms emits one SPS, one BSRS and one base-relative
					// location. Each has 0 to 2 satellites from nextInt(3) and each coordinate is
					// in the range 0 to 10, with a fixed GPSTime of week 1840 and tow 0.
					Thread.sleep(100);
					BaseGPSMessage m = new BaseGPSMessage(GPSMessage.Type.LOCATION.toString(), GPSPsiki.this);
					m.setCtx("LOC",
							GPSLLHLocation.createLocation(LocType.DEV_SPS_AL, r.nextInt(3), new GPSTime(1840, 0),
									r.nextDouble() * 10, r.nextDouble() * 10,
									r.nextDouble() * 10,0)

					);
					notifyListeners(m);
					m = new BaseGPSMessage(GPSMessage.Type.LOCATION.toString(), GPSPsiki.this);
					m.setCtx("LOC",
							GPSLLHLocation.createLocation(LocType.DEV_BSRS_AL, r.nextInt(3), new GPSTime(1840, 0),
									r.nextDouble() * 10, r.nextDouble() * 10,
									r.nextDouble() * 10,1)

					);
					notifyListeners(m);
					
					m = new BaseGPSMessage(GPSMessage.Type.LOCATION.toString(), GPSPsiki.this);
					m.setCtx("LOC",
							GPSNEDLocation.createLocation(LocType.DEV_BASE_RL, r.nextInt(3), new GPSTime(1840, 0),
									r.nextDouble() * 10, r.nextDouble() * 10,
									r.nextDouble() * 10,1)

					);
					notifyListeners(m);

				} catch (InterruptedException e) {
					// An interrupt from stop() ends the thread straight away, even if the shutdown
					// flag has not yet been seen.
					return;
				}
			}
		}

	}

}
