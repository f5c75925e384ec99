/*
 * Pending result of ActuatorAction.execute, offering the cancel, done and blocking get methods of
 * java.util.concurrent.Future.
 */
package com.welmevio.framework.spec.actuator;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The pending result of an action.
 */
public interface ActionFuture<V> {

	boolean cancel(boolean mayInterruptIfRunning);

	boolean isDone();

	V get() throws InterruptedException, ExecutionException;

	V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException;
}
