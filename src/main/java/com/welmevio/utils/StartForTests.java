/*
 * Starts the agent for test runs and calls the subclass's executeAsTest at a fixed point. start()
 * means start(true); with false, the test runs at once with no setup. With true, the deploy and
 * base directories are read from system properties on the first call only. A named session context
 * then runs an agent context that logs the device count, runs the test and only after that starts
 * the configured device controller.
 */
package com.welmevio.utils;

import com.welmevio.agent.Start;
import com.welmevio.agent.context.AgentContextExecute;
import com.welmevio.spec.device.DeviceController;
import com.welmevio.spec.device.DeviceManager;
import com.welmevio.spec.reader.ControllerManager;

import java.io.File;

import net.ihg.framework.context.ContextExecute;
import net.ihg.util.ApplicationName;
import net.ihg.util.ApplicationNameStatic;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;

public abstract class StartForTests extends Start {
	private static ClassLog log = ClassLogFactory.getLog("Start");

	public abstract void executeAsTest();
	
	public synchronized void start() {
		start(true);
	}
	
	private boolean inited;

	public synchronized void start(boolean startAdvanNet) {
		if (!startAdvanNet) {
			executeAsTest();
			return;
		}
		
		log.info("Starting up controller...");
		if (!inited) {
			try {
				// If the property is unset, new File(null) throws NullPointerException, which is
				// caught and printed so startup continues without that directory.
				File deployDir = new File(System.getProperty("KEONNDEPLOY"));
				if (deployDir != null) {
					ApplicationName.setAppDeployDir(deployDir.getAbsolutePath());
					ApplicationNameStatic.setAppDeployDir(deployDir.getAbsolutePath());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				File baseDir = new File(System.getProperty("KEONNBASE"));
				if (baseDir != null) {
					ApplicationName.setAppBaseDir(baseDir.getAbsolutePath());
					ApplicationNameStatic.setAppBaseDir(baseDir.getAbsolutePath());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// inited is set even when a directory could not be read, so a later call never
			// retries.
			inited = true;
		}
		try {
			ContextExecute ctx = new ContextExecute("advannet_session") {
						protected Object run(Object param) {
							new AgentContextExecute() {
								protected Object run(Object param) {
									try {
										int devices = DeviceManager.getGlobal()
												.getManagement().getDevicesSize();
										if (devices != 0) {
											if (devices == 1) {
												log.info("Found "
														+ devices
														+ " device in configuration files.");
											} else {
												log.info("Found "
														+ devices
														+ " devices in configuration files.");
											}
										}

										log.info("AdvanNet started successfully.");
										StartForTests.this.executeAsTest();
										DeviceController dc = ControllerManager
												.getDeviceInstance();
										if (dc == null) {
											log.warn("No device controller configured.");
										} else {
											dc.start();
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
									return null;
								}
							}.start();
							return null;
						}
					};
			ctx.start();
		} catch (Exception e) {
			// Only an exception whose message is exactly "INIT_ERROR" leads to stop(); any other
			// is printed and startup simply returns.
			if ("INIT_ERROR".equals(e.getMessage())) {
				log.error("Unnable to start AdvanNet");
				stop();
			} else {
				e.printStackTrace();
			}
		}

	}
}
