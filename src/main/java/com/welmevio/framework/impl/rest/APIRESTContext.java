package com.welmevio.framework.impl.rest;

/**
 * Tells code running on a thread whether it serves a REST API call, and whether that call is a
 * persistence operation (storing or exporting the configuration). The REST service marks its
 * threads with setCall.
 */
public class APIRESTContext {

	private static final APIRESTContext global = new APIRESTContext();

	private final ThreadLocal<boolean[]> state = ThreadLocal.withInitial(() -> new boolean[2]);

	public static APIRESTContext getGlobal() {
		return global;
	}

	public void setCall(boolean call, boolean persistOp) {
		state.get()[0] = call;
		state.get()[1] = persistOp;
	}

	public boolean isCall() {
		return state.get()[0];
	}

	public boolean isPersistOp() {
		return state.get()[1];
	}
}
