package net.ihg.util;

/** The application's base and deploy directories for this run. */
public class ApplicationName {

	private static volatile String appBaseDir;
	private static volatile String appDeployDir;

	public static String getAppBaseDir() {
		return appBaseDir;
	}

	public static void setAppBaseDir(String dir) {
		appBaseDir = dir;
	}

	public static String getAppDeployDir() {
		return appDeployDir;
	}

	public static void setAppDeployDir(String dir) {
		appDeployDir = dir;
	}

	/** Forgets the directories when the application stops. */
	public static void shutdown() {
		appBaseDir = null;
		appDeployDir = null;
	}
}
