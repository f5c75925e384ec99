package com.welmevio.spec.advancloud;

import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ConfigurationHelper;

/**
 * Holds the cloud agent instance: the class-factory alias or class named by the global property
 * com.welmevio.advancloud.SCloudInstance, by default DefaultSCloudInstance. Built on first use.
 */
public class AdvanCloudManager {
	private static AdvanCloudManager global;

	private SCloudInstance instance;

	public static synchronized AdvanCloudManager getGlobal() {
		if (global == null) {
			global = new AdvanCloudManager();
		}
		return global;
	}

	public synchronized SCloudInstance getSCloudInstance() {
		if (instance == null) {
			instance = (SCloudInstance) ClassFactoryManager.getGlobal().getInstance(ConfigurationHelper.getGlobal()
					.getStringX("com.welmevio.advancloud.SCloudInstance", "com.welmevio.product.adcl.DefaultSCloudInstance"));
		}
		return instance;
	}
}
