/*
 * Represents the in-process REST service named "AdvanNetRestService" as a single server with a
 * fixed id. start() requires the service to exist and be enabled, restarts it if stop() stopped it
 * earlier, then polls its running state every 50 ms for up to maxServiceWait ms. stop() stops the
 * service and flags it for restart; shutdown(), also run from a JVM hook, delegates to stop().
 */
package com.welmevio.advannetlib.impl;

import com.welmevio.advannetlib.spec.AdvanNetConstants;
import com.welmevio.advannetlib.spec.AdvanNetLibException;
import com.welmevio.advannetlib.spec.device.AdvanNetServerManagement;

import java.util.Map;
import java.util.Set;

import net.ihg.framework.service.Service;
import net.ihg.framework.service.ServiceManager;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;
import net.ihg.util.SetUtil;
import net.ihg.util.log.ClassLog;

/**
 * Implementation of AdvanNetServerManagement that uses the Runtime JVM. If
 * Service AdvanNetRestService is available deploy there, it fails otherwise.
 */
public class RuntimeAdvanNetServerMgm extends InitializableBase implements AdvanNetServerManagement {
	private static final ClassLog log = ClassLog.getClassLog("[ADVANNET_SERVER]");
	private static final String ID = "ADVANNET_RUNTIME";
	private boolean running = false;
	private boolean stopped = false;
	private int maxServiceWait;

	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		// Milliseconds start() waits for the service, read from this instance's configuration with
		// 3000 as default.
		maxServiceWait = ch.getInt("maxServiceWait", 3000);
	}

	public RuntimeAdvanNetServerMgm() {
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				shutdown();
			}
		});
	}

	@Override
	public synchronized String start(Map<String, ?> context) throws AdvanNetLibException {
		// Once running, repeated calls return the id without checking the service again.
		if (!running) {
			try {
				Service s = ServiceManager.getGlobal().getService("AdvanNetRestService");
				if (s == null) {
					throw new AdvanNetLibException(AdvanNetConstants.ERROR.ADVANNET_SERVER_SERVICE_NOT_FOUND, null);
				} else if (s.isDisabled()) {
					throw new AdvanNetLibException(AdvanNetConstants.ERROR.ADVANNET_SERVER_SERVICE_DISABLED, null);
				}
				// a service stopped by stop() is started again
				if (stopped)
					s.start();
				long now = System.currentTimeMillis();
				boolean doLog = true;
				while (!s.isRunning()) {
					try {
						if (doLog) {
							log.info("Waiting for REST service to start...");
							doLog = false;
						}
						Thread.sleep(50);
					} catch (InterruptedException e) {
						log.info("InterruptedException caught. Aborting wait.");
						break;
					}
					// With 3000 ms the loop ends after about 60 polls even if the service never
					// runs.
					if (System.currentTimeMillis() - now > maxServiceWait)
						break;
				}
				if (s.isRunning())
					log.info("REST service is started.");
				else {
					log.info("REST service is taking too long to start. Waiting aborted.");
				}
				// Marked running even when the wait was aborted or interrupted.
				running = true;
				return ID;
			} catch (AdvanNetLibException e) {
				throw e;
			} catch (Exception e) {
				throw new AdvanNetLibException(AdvanNetConstants.ERROR.ADVANNET_SERVER_INTERNAL_ERROR, e);
			}
		} else {
			return ID;
		}
	}

	@Override
	public synchronized void stop(String id) {
		Service s = ServiceManager.getGlobal().getService("AdvanNetRestService");
		if (s != null)
			s.stop();
		running = false;
		stopped = true;
	}

	@Override
	public Set<String> getIds() {
		// Always the single fixed id, whether or not the service is running.
		return SetUtil.toSet(ID);
	}

	@Override
	public synchronized void shutdown() {
		stop(ID);
	}
}
