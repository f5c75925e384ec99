package net.ihg.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * What is running: the application version (from the manifest of the jar that holds this
 * program, else from the Maven descriptor it carries) and the jars of the classpath.
 */
public class EnvManager {

	private static final String APP_NAME = "AdvanNet";
	private static final String POM_PROPERTIES = "META-INF/maven/com.welmevio/advannet/pom.properties";

	/** The application and its version, or null when run from classes with no version (development). */
	public static Application findVersion() {
		Package p = EnvManager.class.getPackage();
		String v = p == null ? null : p.getImplementationVersion();
		if (v == null) {
			try (InputStream in = EnvManager.class.getClassLoader().getResourceAsStream(POM_PROPERTIES)) {
				if (in != null) {
					Properties props = new Properties();
					props.load(in);
					v = props.getProperty("version");
				}
			} catch (IOException e) {
				// no descriptor: no version
			}
		}
		if (v == null) return null;
		return new Application(APP_NAME, toVersion(v));
	}

	/** "1.2.3-rev" gives version 1.2.3 and revision rev. */
	static SoftwareVersion toVersion(String v) {
		int dash = v.indexOf('-');
		return dash < 0 ? new SoftwareVersion(v, "") : new SoftwareVersion(v.substring(0, dash), v.substring(dash + 1));
	}

	/** The jars of the classpath, each with the version its manifest gives. */
	public static List<Component> getComponents() {
		List<Component> l = new ArrayList<Component>();
		String cp = System.getProperty("java.class.path", "");
		for (String entry : cp.split(File.pathSeparator)) {
			File f = new File(entry);
			if (!f.isFile() || !f.getName().endsWith(".jar")) continue;
			String version = null;
			try (JarFile jar = new JarFile(f)) {
				Manifest mf = jar.getManifest();
				if (mf != null) {
					Attributes a = mf.getMainAttributes();
					version = a.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
					if (version == null) version = a.getValue("Bundle-Version");
				}
			} catch (IOException e) {
				// unreadable jar: listed without a version
			}
			l.add(new Component(f.getName(), version == null ? null : toVersion(version)));
		}
		return l;
	}

	/** The components, one per line. */
	public static String getFormattedComponents() {
		StringBuilder sb = new StringBuilder();
		for (Component c : getComponents()) sb.append("  ").append(c).append(System.getProperty("line.separator"));
		return sb.toString();
	}
}
