/*
 * Power-based distance resolver that takes its power thresholds from the parent's initialization
 * and adds no settings of its own in onInit.
 */
package com.welmevio.impl.resolver;

import com.welmevio.spec.model.ReadEvent;
import com.welmevio.spec.model.ReadEventDistance;

public class ContinuousPowerBasedDistanceResolver extends PowerBasedDistanceResolverSupport {


	@Override
	public void onInit() {
		super.onInit();
		getConfigurationHelper();
	}


	@Override
	public ReadEventDistance resolveDistance(ReadEvent old, ReadEvent last) {
		throw new RuntimeException("NOT_IMPLEMENTED");
	}

}
