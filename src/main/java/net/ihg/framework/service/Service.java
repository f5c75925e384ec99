package net.ihg.framework.service;

/**
 * A named part of the runtime that ServiceManager loads, starts and stops.
 */
public interface Service {

	String getServiceName();

	boolean isDisabled();

	boolean isRunning();

	void start();

	void stop();
}
