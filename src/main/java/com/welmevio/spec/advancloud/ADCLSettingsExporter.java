package com.welmevio.spec.advancloud;

import java.io.IOException;

/**
 * Writes the cloud settings to the configured export directories.
 */
public interface ADCLSettingsExporter {
	public void export() throws IOException;
}
