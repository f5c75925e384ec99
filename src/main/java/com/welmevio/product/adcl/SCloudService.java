/*
 * Manages the SCloud instance's lifecycle and settings. onInit stops the instance. start registers
 * an optional cron restart, configures the bus service and forces a restart, and stop undoes each
 * of these. fromXMap reads the restart schedule, host and three flags, re-registers the cron
 * handler, writes a changed host into the instance's config file and reschedules pings. toXMap
 * reports the settings back, with host and code read from the instance. The cron callback requests
 * a non-forced restart, which the instance may defer while posts are recent.
 */
package com.welmevio.product.adcl;

import com.welmevio.spec.advancloud.AdvanCloudManager;
import com.welmevio.spec.advancloud.SCloudException;

import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.ihg.framework.message.Message;
import net.ihg.framework.message.MessageService;
import net.ihg.framework.service.ServiceManager;
import net.ihg.framework.service.services.SchedulerService;
import net.ihg.framework.service.services.SchedulerServiceCallback;
import net.ihg.impl.services.AbstractService;
import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.ObjectHelper;
import net.ihg.util.cron.CronCallback;
import net.ihg.util.cron.CronHandler;
import net.ihg.util.cron.CronManager;
import net.ihg.util.xmap.XMLMarshallable;
import net.ihg.util.xmap.XMLMarshallableUtil;

public class SCloudService extends AbstractService implements
		MessageService, XMLMarshallable, CronCallback {

	/**
	 * Fixed delay between pings; the first ping runs 300 s after scheduling.
	 */
	private int pingPeriodSecs = ConfigurationHelper.getGlobal().getIntX(
			"com.welmevio.adcl.PingPeriodSecs", "com.welmevio.adcl.PingPeriodSecs",
			60);
	/**
	 * Set in fromXMap; automateUpload reaches the bus service only when start runs.
	 */
	private boolean automateUpload;
	private boolean enablePing;
	private boolean sendErrors;

	/**
	 * Standard five-field cron specs, all at 04:00: every day, Sundays (day-of-week 0), and the
	 * first of each month.
	 */
	enum ScheduleTime {
		Daily("0 4 * * *"), Weekly("0 4 * * 0"), Monthly("0 4 1 * *");

		private String cronSpec;

		private ScheduleTime(String cronSpec) {
			this.cronSpec = cronSpec;
		}

		String getCronSpec() {
			return cronSpec;
		}
	}
	

	private String scloudHostName = null;
	private String scloudCode = null;
	private String restartCronHuman = null;
	/**
	 * Null means no scheduled restart is registered.
	 */
	private ScheduleTime cronSpec = null;

	private CronHandler handler;
	private ScheduledFuture<?> pingTask;


	@Override
	public void onInit() {
		super.onInit();
		this.getConfigurationHelper();
		try {
			AdvanCloudManager.getGlobal().getSCloudInstance().stop();
		} catch (SCloudException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void start() {
		super.start();
		if (this.handler == null && this.cronSpec != null) {
			try {
				this.handler = CronManager.getGlobal().addSpecification(
						this.cronSpec.getCronSpec(), this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			this.enabledADCLBusService(this.automateUpload);
			AdvanCloudManager.getGlobal().getSCloudInstance().restart(true);
		} catch (SCloudException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void stop() {
		// Removes the cron handler, disables the bus service, and then stops the instance.
		super.stop();
		if (this.handler != null) {
			CronManager.getGlobal().removeSpecification(this.handler);
			this.handler = null;
		}
		try {
			this.enabledADCLBusService(false);
			AdvanCloudManager.getGlobal().getSCloudInstance().stop();
		} catch (SCloudException e) {
			e.printStackTrace();
		}
	}

	
	@Override
	public void processMessage(Message ref) {
		
	}
	

	@Override
	public Map toXMap() {
		Map map = super.toXMap();

		try {
			this.scloudHostName = AdvanCloudManager.getGlobal()
					.getSCloudInstance().getHost();
			this.scloudCode = AdvanCloudManager.getGlobal()
					.getSCloudInstance().getCode();
		} catch (SCloudException e) {
			e.printStackTrace();
		}

		XMLMarshallableUtil.setString(map, "host", this.scloudHostName);
		XMLMarshallableUtil.setString(map, "code", this.scloudCode);
		XMLMarshallableUtil.setString(map, "restartCronHuman",
				this.restartCronHuman);
		
		XMLMarshallableUtil.setBoolean(map, "automateUpload", this.automateUpload);
		XMLMarshallableUtil.setBoolean(map, "enablePing", this.enablePing);
		XMLMarshallableUtil.setBoolean(map, "sendErrors", this.sendErrors);

		return map;
	}

	
	@Override
	public void fromXMap(Map map) throws InvalidFormatException {

		this.restartCronHuman = XMLMarshallableUtil.getString(map,
				"restartCronHuman");
		if (this.handler != null) {
			CronManager.getGlobal().removeSpecification(this.handler);
		}
		this.cronSpec = this.getCronSpec(this.restartCronHuman);
		if (this.cronSpec != null) {
			try {
				this.handler = CronManager.getGlobal().addSpecification(
						this.cronSpec.getCronSpec(), this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		String tmp = XMLMarshallableUtil.getString(map, "host", null);
		// The comparison uses the host last read by toXMap, which starts null, so before any
		// toXMap call any non-null host is written to the config file.
		if (tmp != null && !tmp.equals(this.scloudHostName)) {
			try {
				AdvanCloudManager.getGlobal().getSCloudInstance()
						.addOrOverrideParam("host", tmp);
			} catch (SCloudException e) {
				e.printStackTrace();
			}
		}

		// An absent key means true for automateUpload and enablePing but false for sendErrors.
		if (map.containsKey("automateUpload")) {
			this.automateUpload = XMLMarshallableUtil.getBoolean(map, "automateUpload", false);
		} else {
			this.automateUpload = true;
		}

		if (map.containsKey("enablePing")) {
			this.enablePing = XMLMarshallableUtil.getBoolean(map, "enablePing", false);
		} else {
			this.enablePing = true;
		}

		if (map.containsKey("sendErrors")) {
			this.sendErrors = XMLMarshallableUtil.getBoolean(map, "sendErrors", false);
		} else {
			this.sendErrors = false;
		}

		// Pings are rescheduled on every fromXMap call.
		this.configurePing(this.enablePing);

		super.fromXMap(map);
	}

	/**
	 * Matches by substring, checked in the order Daily, Weekly, Monthly; "Weekly at 4" gives
	 * Weekly, and text containing none of the three gives null, so no restart is scheduled.
	 */
	private ScheduleTime getCronSpec(String restartCronHuman) {
		if (ObjectHelper.isVoid(restartCronHuman)) {
			return null;
		}
		if (restartCronHuman.contains("Daily")) {
			return ScheduleTime.Daily;
		} else if (restartCronHuman.contains("Weekly")) {
			return ScheduleTime.Weekly;
		} else if (restartCronHuman.contains("Monthly")) {
			return ScheduleTime.Monthly;
		}
		return null;
	}

	/**
	 * Cancels the old task first so repeated calls do not stack ping tasks; with no scheduler
	 * service, no ping is scheduled.
	 */
	private void configurePing(boolean startStop) {
		if (this.pingTask != null) {
			this.pingTask.cancel(true);
		}
		if (startStop) {
			SchedulerService ss = (SchedulerService) ServiceManager
					.getGlobal().getService("Scheduler");
			if(ss != null){
				this.pingTask = ss.scheduleTaskWithFixedDelay(new SchedulerServiceCallback() {
					public String getName() {
						return null;
					}
	
					public boolean callback() {
						try {
							AdvanCloudManager.getGlobal()
									.getSCloudInstance().ping();
						} catch (Exception e) {
							e.printStackTrace();
						}
						return false;
					}
				}, 300, this.pingPeriodSecs, TimeUnit.SECONDS);
			}
		}
	}
	
	/**
	 * Acts only when the registered service is an ADCLBusServiceX. With automate off it only
	 * disables the service; bus.start() is called in both cases. Any exception is printed.
	 */
	private void enabledADCLBusService(boolean automate){
		try{
			Object service = ServiceManager.getGlobal().getService("AdvanCloudBusService");
			if(service instanceof ADCLBusServiceX){
				ADCLBusServiceX bus = (ADCLBusServiceX) service;
				if(bus != null){
					if (automate) {
						bus.setEnabled(true);
						bus.setPostAsLog(true);
						bus.sendPayData(true);
						bus.sendSafeData(true);
						bus.sendErrors(this.sendErrors);
					}else{
						bus.setEnabled(false);
					}
					bus.start();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * Runs on each cron match and asks for a non-forced restart; returns true even when the
	 * restart throws.
	 */
	public boolean callback(CronHandler handler) {
		try {
			AdvanCloudManager.getGlobal().getSCloudInstance()
					.restart(false);
		} catch (SCloudException e) {
			e.printStackTrace();
		}
		return true;
	}

	
}
