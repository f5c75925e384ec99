package com.welmevio.advannetlib.spec;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

import net.ihg.util.Application;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.EnvManager;
import net.ihg.util.GenericVersion;
import net.ihg.util.GenericVersionSupport;

/**
 * The AdvanNetLib client library: its version (the build's), the range of AdvanNet server versions it works
 * with (com.welmevio.advannetlib.MinAdvanNetVersion / MaxAdvanNetVersion) and the listeners that
 * get the events of every server.
 */
public class AdvanNetLib {
	private static final AdvanNetLib global = new AdvanNetLib();

	private final Collection<AdvanNetListener> listeners = new CopyOnWriteArrayList<AdvanNetListener>();

	private final GenericVersion version;
	private final GenericVersion minAdvanNetVersion = new GenericVersionSupport(
			ConfigurationHelper.getGlobal().getStringX("com.welmevio.advannetlib.MinAdvanNetVersion", "1.0"), "");
	private final GenericVersion maxAdvanNetVersion = new GenericVersionSupport(
			ConfigurationHelper.getGlobal().getStringX("com.welmevio.advannetlib.MaxAdvanNetVersion", "99.0"), "");

	private AdvanNetLib() {
		// the library is part of this build, so it has the build's version
		Application app = EnvManager.findVersion();
		version = app != null ? app.getVersion() : new GenericVersionSupport("0", "");
	}

	public static AdvanNetLib getGlobal() {
		return global;
	}

	public GenericVersion getVersion() {
		return version;
	}

	public GenericVersion getMinAdvanNetVersion() {
		return minAdvanNetVersion;
	}

	public GenericVersion getMaxAdvanNetVersion() {
		return maxAdvanNetVersion;
	}

	public void registerListener(AdvanNetListener listener) {
		if (listener != null) {
			listeners.add(listener);
		}
	}

	public void removeListener(AdvanNetListener listener) {
		listeners.remove(listener);
	}

	public Collection<AdvanNetListener> getListeners() {
		return listeners;
	}
}
