package com.welmevio.spec.conf;

import net.ihg.util.GenericVersion;

/**
 * Decides which client library versions this AdvanNet accepts.
 */
public interface VersionManagement {
	public boolean isLibAccepted(GenericVersion version);
}
