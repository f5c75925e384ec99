package com.welmevio.spec.advannet;

/**
 * Shows the system state of the AdvanNet instance (leds, buzzer, ...).
 */
public interface AdvanNetDiagnostic {
	public void notify(AdvanNetInstance.SystemState state);

	public void shutdown();
}
