package com.welmevio.spec.advannet;

import java.io.File;
import java.io.IOException;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.log.ClassLog;

/**
 * Runs one-off system patches. A patch that installs is recorded as a marker file named by its id
 * in the patches directory (com.welmevio.advannet.PatchesDir, default ~/.advannet/patches), so it
 * runs only once unless forced; a failed patch is tried again at the next start.
 */
public class PatchManager {
	private static final ClassLog log = ClassLog.getClassLog("[ADVANNET]");

	private static PatchManager global;

	public enum PatchStatus {
		INSTALLED, ALREADY_INSTALLED, FAILED
	}

	public interface Patch {
		/** @return true if the patch was applied */
		public boolean install();
	}

	private final File dir;

	public PatchManager(File dir) {
		this.dir = dir;
	}

	public static synchronized PatchManager getGlobal() {
		if (global == null) {
			global = new PatchManager(new File(ConfigurationHelper.getGlobal().getStringX("com.welmevio.advannet.PatchesDir",
					System.getProperty("user.home") + "/.advannet/patches")));
		}
		return global;
	}

	public PatchStatus installPatch(String id, Patch patch, boolean force) {
		File marker = new File(dir, id);
		if (!force && marker.exists()) {
			return PatchStatus.ALREADY_INSTALLED;
		}
		if (!patch.install()) {
			return PatchStatus.FAILED;
		}
		try {
			dir.mkdirs();
			marker.createNewFile();
		} catch (IOException e) {
			log.warn("Unable to record patch " + id + " at " + marker + ": " + e.getMessage());
		}
		return PatchStatus.INSTALLED;
	}
}
