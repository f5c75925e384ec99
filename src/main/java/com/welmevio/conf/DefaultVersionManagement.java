/*
 * A version policy that accepts every library version, whatever version is passed in.
 */
package com.welmevio.conf;

import com.welmevio.spec.conf.VersionManagement;

import net.ihg.util.GenericVersion;
import net.ihg.util.InitializableBase;

public class DefaultVersionManagement extends InitializableBase implements VersionManagement{

	@Override
	public boolean isLibAccepted(GenericVersion version) {
		return true;
	}

}
