/*
 * Extends MovementResolverSupport, so onInit loads the inherited thresholds, condition, rules and
 * distance resolver. Each resolve and resolveDistance overload, with or without an explicit
 * history, returns null without reading its arguments.
 */
package com.welmevio.reader.impl;

import com.welmevio.spec.model.ReadEvent;
import com.welmevio.spec.model.ReadEventDistance;
import com.welmevio.spec.model.ReadHistory;
import com.welmevio.spec.reader.MovementResolver;

import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;

public class ContinuousPowerMovementResolver extends MovementResolverSupport {

	private static ClassLog log = ClassLogFactory
			.getLog("ContinuousPowerMovementResolver");

	@Override
	public void onInit() {
		super.onInit();

		getConfigurationHelper();
	}

	/**
	 * Callers get null here rather than a MovementResolution, so they must handle a null result.
	 */
	public MovementResolver.MovementResolution resolve(final ReadHistory history,
			final ReadEvent last,
			ReadHistory.KeyResolver keyResolver) {
		
		return null;
	}
	
	@Override
	public MovementResolver.MovementResolution resolve(final ReadEvent last,
			ReadHistory.KeyResolver keyResolver) {
		
		return null;
	}

	public ReadEventDistance resolveDistance(ReadHistory history,
			ReadEvent last,
			ReadHistory.KeyResolver keyResolver) {
		
		return null;
	}

	public ReadEventDistance resolveDistance(ReadEvent last,
			ReadHistory.KeyResolver resolver) {
		
		return null;
	}

}
