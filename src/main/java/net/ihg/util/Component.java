package net.ihg.util;

/** A named, versioned part of the running software (e.g. a library on the classpath). */
public class Component extends InitializableBase {

	protected String name;
	protected SoftwareVersion version;

	public Component() {
	}

	public Component(String name, SoftwareVersion version) {
		this.name = name;
		this.version = version;
	}

	/** Configured with name, version and revision. */
	@Override
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		name = ch.getString("name");
		String v = ch.getString("version");
		version = v == null ? null : new SoftwareVersion(v, ch.getString("revision", ""));
	}

	public String getName() {
		return name;
	}

	public SoftwareVersion getVersion() {
		return version;
	}

	@Override
	public String toString() {
		return name + (version != null ? " " + version.getCompleteVersion() : "");
	}
}
