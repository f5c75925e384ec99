package com.welmevio.spec.device;

/**
 * Checks the dependencies between the configured objects of the agent.
 */
public interface DependencyManagement {

	/** The objects that one object depends on. */
	interface DependencyTree {
	}

	String validateDependencies();

	String validateDependencies(Device device);

	DependencyTree getDependencies(Object object);
}
