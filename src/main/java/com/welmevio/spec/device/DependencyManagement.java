package com.welmevio.spec.device;

/**
 * Checks the dependencies between the configured objects of the agent.
 */
public interface DependencyManagement {
}
