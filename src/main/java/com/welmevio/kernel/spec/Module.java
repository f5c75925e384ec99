package com.welmevio.kernel.spec;

/**
 * A part that the kernel host loads, starts, stops and upgrades.
 */
public interface Module {

	boolean hasLoadedSuccessfully();

	void start();

	void stop();

	void shutdown();

	boolean isRunning();

	boolean isStopped();

	boolean isShutdown();

	void onKernelMessage(KernelMessage msg);

	String getVersion();

	/** Called before the module is replaced by a new version. */
	void onPreUpgrade();
}
