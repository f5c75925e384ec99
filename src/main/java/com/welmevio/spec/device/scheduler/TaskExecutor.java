package com.welmevio.spec.device.scheduler;

import java.util.List;
import java.util.concurrent.Future;

/**
 * Runs the reads of a task.
 */
public interface TaskExecutor {

	public List<Future<TaskCompletion>> execute(ReadTask task);
}
