/*
 * Power-based resolver whose resolveDistance returns a new, empty sample accumulator from the base
 * class, whatever the two reads are.
 */
package com.welmevio.impl.resolver;

import com.welmevio.spec.model.ReadEvent;
import com.welmevio.spec.model.ReadEventDistance;

public class PowerBasedDistanceResolver extends PowerBasedDistanceResolverSupport {

	public PowerBasedDistanceResolver() {
		throw new RuntimeException("TO_BE_FIXED");
	}
	@Override
	public void onInit() {
		super.onInit();
		getConfigurationHelper();
	}


	@Override
	public ReadEventDistance resolveDistance(ReadEvent old, ReadEvent last) {
		return new DummyReadEventDistance();
	}

}
