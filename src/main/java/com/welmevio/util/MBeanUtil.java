package com.welmevio.util;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import net.ihg.util.log.ClassLog;

/**
 * Registers MXBeans on an MBean server.
 */
public class MBeanUtil {

	private static final ClassLog log = ClassLog.getClassLog(MBeanUtil.class);

	private MBeanUtil() {
	}

	/**
	 * Creates an instance of clazz and registers it under name, replacing one already there.
	 * Failures are logged; the result is false then.
	 */
	public static boolean registerMBean(MBeanServer mbs, String name, Class<?> clazz) {
		try {
			ObjectName on = new ObjectName(name);
			if (mbs.isRegistered(on))
				mbs.unregisterMBean(on);
			mbs.registerMBean(clazz.getDeclaredConstructor().newInstance(), on);
			return true;
		} catch (Exception e) {
			log.error("Cannot register MBean " + name + ": " + e.getMessage(), e);
			return false;
		}
	}
}
