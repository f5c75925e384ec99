package net.ihg.util;

/** The base and deploy directories as fixed at start, kept apart from ApplicationName. */
public class ApplicationNameStatic {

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
}
