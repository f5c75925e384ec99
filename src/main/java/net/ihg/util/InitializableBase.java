package net.ihg.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the objects the class factory builds from configuration: the factory hands in the
 * configuration map, then calls onInit().
 */
public class InitializableBase {

	private ConfigurationHelper configurationHelper = new ConfigurationHelper(new HashMap<String, Object>());

	private Map<?, ?> configuration = new HashMap<String, Object>();

	/** Sets the configuration map, then runs onInit(). */
	public void init(Map<?, ?> configuration) {
		setConfiguration(configuration);
		onInit();
	}

	public void setConfiguration(Map<?, ?> configuration) {
		this.configuration = configuration != null ? configuration : new HashMap<String, Object>();
		this.configurationHelper = new ConfigurationHelper(this.configuration);
	}

	public Map<?, ?> getConfiguration() {
		return configuration;
	}

	public ConfigurationHelper getConfigurationHelper() {
		return configurationHelper;
	}

	public void onInit() {
	}
}
