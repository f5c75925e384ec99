package net.ihg.util;

/** The running application, always with a version. */
public class ApplicationUtil {

	/** The development version given when the build carries none. */
	private static final String DEV_VERSION = "0.0.0";

	public static Application findApplication() {
		Application app = EnvManager.findVersion();
		if (app != null && app.getVersion() != null) return app;
		return new Application("AdvanNet", new SoftwareVersion(DEV_VERSION, "dev"));
	}
}
