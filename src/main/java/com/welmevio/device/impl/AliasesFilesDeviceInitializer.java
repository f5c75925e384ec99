/*
 * Registers devices declared in alias files at startup: onInit scans the application deploy
 * directory for files under META-INF/devices folders, then every META-INF/devices resource on the
 * class path. Each file or resource is parsed into an AliasesFile, and its Device entries are
 * handed to the global DeviceManagement. The ids set is shared by both passes, so a device id is
 * registered the first time it is seen; any later entry with the same id only produces a warning
 * and a boot-problem status message. Read and XML errors are logged and reported per file or URL
 * without stopping the scan.
 */
package com.welmevio.device.impl;

import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceManagement;
import com.welmevio.spec.device.DeviceManager;
import com.welmevio.spec.device.DeviceSetter;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.util.AdvanNetUtil;
import com.welmevio.util.alias.AliasesFile;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.ihg.util.ApplicationName;
import net.ihg.util.FileUtil;
import net.ihg.util.InitializableBase;
import net.ihg.util.URLUtil;
import net.ihg.util.log.ClassLog;
import net.ihg.util.xmap.XMapParseException;

public class AliasesFilesDeviceInitializer extends InitializableBase  {

	private static final ClassLog log = ClassLog.getClassLog("DeviceInitializer"); 

	/**
	 * Device ids seen so far by this instance across both scans, consulted by addDevices to decide
	 * between registering and warning.
	 */
	private Set<String> ids = new HashSet<>(); 
	
	public void onInit() {
		getConfigurationHelper();
		
		// The deploy directory is scanned before the class path, so a device defined in the deploy
		// directory takes precedence over a class-path definition with the same id.
		DeviceManagement mgm = DeviceManager.getGlobal().getManagement();
		
		try {
			loadFromAppDeploy(mgm);
			loadFromClassPath(mgm);
		} catch (Exception e) {
			log.error("Unknown error loading device configuration files.", e);
		}
		
	}
	
	private void loadFromAppDeploy(DeviceManagement mgm) {
		
		String s = ApplicationName.getAppDeployDir();
		// With no deploy directory the filesystem scan is skipped and only the class-path pass
		// runs.
		if (s != null) {
			
			File deploy = new File(s);
			String path = "*" + System.getProperty("file.separator") + "META-INF" + System.getProperty("file.separator") + "devices" + System.getProperty("file.separator") + "*";
			
			List<File> ff = FileUtil.findChilds(deploy, FileUtil.scapeRegex(path), 4);
			
			for (File f : ff) {
				try {
					
					if (f.isDirectory()) continue;
					
					// Unreadable files are skipped with a warning that names their parent
					// directory and a boot-problem message on the global status, so one bad
					// permission does not abort the other files.
					if (!f.canRead()) {
						log.warn("Device configuration file: " + f.getAbsolutePath() + " cannot be read.");
						
						String msg = "Make sure to apply proper permissions to devices directory: " + FileUtil.parent(f).getAbsolutePath();
						log.warn(msg);
						
						AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_BOOT_PROBLEM, msg), -1);
						
						continue; 
					}
					
					AliasesFile alias = AliasesFile.fromFile(f);
					addDevices(mgm, alias); 
					
				} catch (IOException e) {
					// IO and XML failures are caught per file so the loop continues with the next
					// one; the full stack trace goes only to debug level.
					String msg = "Error loading device from file: " + f.getAbsolutePath();
					log.error(msg);
					log.debug("Detailed exception: ", e);
					AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_BOOT_PROBLEM, msg, e), -1);
				} catch (XMapParseException e) {
					log.error("XML error in device configuration file: " + f.getAbsolutePath());
					log.error(e.getMessage());
					
					String msg = "Make sure the XML syntax is correct in file: " +  f.getAbsolutePath();
					log.error(msg);
					log.debug("Detailed exception: ", e);
					AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_BOOT_PROBLEM, msg, e), -1);
				}
			}
			
		}
		
	}
	
	
	private void loadFromClassPath(DeviceManagement mgm) throws IOException, URISyntaxException {
		
		// Every class-path resource named META-INF/devices is parsed and added in turn; a failing
		// URL is reported like a failing file and the loop moves on.
		Iterator<URL> urls = URLUtil.getURLs("META-INF/devices");
		while (urls.hasNext()) {
			URL url = urls.next();
			
			try {
				AliasesFile alias = AliasesFile.fromURL(url);
				addDevices(mgm, alias);
			} catch (IOException e) {
				String msg = "Error loading device from url: " + url.toURI().toString();
				log.error(msg);
				log.debug("Detailed exception: ", e);
				AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_BOOT_PROBLEM, msg, e), -1);
			} catch (XMapParseException e) {
				log.error("XML error in device configuration url: " + url.toURI().toString());
				log.error(e.getMessage());
				String msg = "Make sure the XML syntax is correct in url: " +  url.toURI().toString();
				log.error(msg);
				log.debug("Detailed exception: ", e);
				AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_BOOT_PROBLEM, msg, e), -1);
			}
		}
		
	}

	
	private void addDevices(DeviceManagement mgm, AliasesFile alias) throws IOException {
		Iterator<InitializableBase> aliases = alias.getAliases();
		while (aliases.hasNext()) {
			InitializableBase ib = aliases.next();
			// Entries that are not Device instances are ignored.
			if (ib instanceof Device) {
				Device d = (Device) ib;
				
				if (ids.contains(d.getID())) {
					
					String msg = "Device with id " + d.getID() + " is already loaded. Perhaps there are more than one file with the same device id?"; 
					log.warn(msg);
					AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_BOOT_PROBLEM, msg), -1);
					
				} else {
					log.info("Adding device[" + d.getID() + "] of type: " + d.getSpec().toString());
					// For DeviceSetter devices loadComplete is called before addDevice registers
					// them.
					if (d instanceof DeviceSetter) ((DeviceSetter) d).loadComplete();
					mgm.addDevice(d.getID(), d);
				}
				
				// Recorded in both branches; for a duplicate the set is unchanged.
				ids.add(d.getID());
			}
		}
	}


	

}
