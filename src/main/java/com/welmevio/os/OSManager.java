package com.welmevio.os;

import com.welmevio.os.io.GPIOManagement;
import com.welmevio.os.linux.LinuxNetworkManagement;
import com.welmevio.os.linux.LinuxOSManagement;
import com.welmevio.os.spec.AudioManagement;
import com.welmevio.os.spec.NetworkManagement;

import java.util.HashMap;
import java.util.Map;

import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ObjectHelper;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;

/**
 * Entry point to the host: OS, network, GPIO and audio management. Each one is the instance of
 * its alias (OS_MANAGEMENT, NETWORK_MANAGEMENT, GPIO_MANAGEMENT, AUDIO_MANAGEMENT); the OS and
 * network ones fall back to the Linux implementations. GPIO managements are created once per type.
 */
public class OSManager {

	private static ClassLog log = ClassLogFactory.getLog("[OS]");

	public static final String OS_MANAGEMENT = "OS_MANAGEMENT";
	public static final String NETWORK_MANAGEMENT = "NETWORK_MANAGEMENT";
	public static final String GPIO_MANAGEMENT = "GPIO_MANAGEMENT";
	public static final String AUDIO_MANAGEMENT = "AUDIO_MANAGEMENT";

	private static OSManager global;

	private OSManagement osManagement;
	private NetworkManagement networkManagement;
	private AudioManagement audioManagement;
	private boolean audioLooked;
	private final Map<String, GPIOManagement> gpios = new HashMap<String, GPIOManagement>();

	public static synchronized OSManager getGlobal() {
		if (global == null) {
			global = new OSManager();
		}
		return global;
	}

	/** The instance of the alias, or null when the alias is not configured. */
	private Object create(String alias) {
		try {
			return ClassFactoryManager.getGlobal().getInstance(alias);
		} catch (RuntimeException e) {
			log.debug("No instance for " + alias + ": " + e.getMessage());
			return null;
		}
	}

	private Object create(String alias, Class<?> def) {
		Object o = create(alias);
		if (o == null) {
			Map<String, Object> m = new HashMap<String, Object>();
			m.put("class", def.getName());
			o = ClassFactoryManager.getGlobal().getInstance(m);
		}
		return o;
	}

	public synchronized OSManagement getOSManagement() {
		if (osManagement == null) {
			osManagement = (OSManagement) create(OS_MANAGEMENT, LinuxOSManagement.class);
		}
		return osManagement;
	}

	public synchronized NetworkManagement getNetworkManager() {
		if (networkManagement == null) {
			networkManagement = (NetworkManagement) create(NETWORK_MANAGEMENT, LinuxNetworkManagement.class);
		}
		return networkManagement;
	}

	/** Null when the host has no audio management configured. */
	public synchronized AudioManagement getAudioManagement() {
		if (!audioLooked) {
			audioManagement = (AudioManagement) create(AUDIO_MANAGEMENT);
			audioLooked = true;
		}
		return audioManagement;
	}

	/** The GPIO management of the alias GPIO_MANAGEMENT. */
	public GPIOManagement getGPIOManagement() {
		return getGPIOManagement(GPIO_MANAGEMENT);
	}

	/** The GPIO management of the type (an alias or class), null for no type. */
	public synchronized GPIOManagement getGPIOManagement(String type) {
		if (ObjectHelper.isVoid(type)) {
			return null;
		}
		GPIOManagement g = gpios.get(type);
		if (g == null) {
			g = (GPIOManagement) create(type);
			if (g != null) {
				gpios.put(type, g);
			}
		}
		return g;
	}
}
