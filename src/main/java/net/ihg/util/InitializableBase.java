package net.ihg.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the objects the class factory builds from configuration: the factory hands in the
 * configuration map, then calls onInit().
 */
public class InitializableBase {

	private ConfigurationHelper configurationHelper = new ConfigurationHelper(new HashMap<String, Object>());

	/** The configuration map, also the object's own properties (its subclasses add to it). */
	protected Map<String, Object> properties = new HashMap<String, Object>();

	/** Sets the configuration map, then runs onInit(). */
	public void init(Map<?, ?> configuration) {
		setConfiguration(configuration);
		onInit();
	}

	@SuppressWarnings("unchecked")
	public void setConfiguration(Map<?, ?> configuration) {
		this.properties = configuration != null ? (Map<String, Object>) configuration : new HashMap<String, Object>();
		this.configurationHelper = new ConfigurationHelper(this.properties);
	}

	public ConfigurationHelper getConfigurationHelper() {
		return configurationHelper;
	}

	public void onInit() {
	}
}
