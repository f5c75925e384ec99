/*
 * Builds a PowerMovementResolver through ClassFactoryManager, named by class, with a distance
 * resolver that measures two reads as ten times the gap between their antenna numbers. The antenna
 * number travels in each read's device IP field. Three reads of one EPC on antennas 1, 3 and 3 are
 * resolved in turn. The first is not moved, the second is 20 from the first and moved, and the
 * third is 0 from the second and not moved.
 */
package com.welmevio.reader.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welmevio.spec.model.DistanceResolver;
import com.welmevio.spec.model.ReadEvent;
import com.welmevio.spec.model.ReadEventDistance;
import com.welmevio.spec.reader.MovementResolver;

import java.util.HashMap;
import java.util.Map;

import net.ihg.util.ClassFactoryManager;

import org.junit.Test;

/** Movement of a tag from its last read and the resolver's own history of reads. */
public class PowerMovementResolverTest {

	/** Test stand-in: the distance between two reads is the gap between their antenna numbers. */
	public static class AntennaGapResolver implements DistanceResolver {
		public ReadEventDistance resolveDistance(ReadEvent old, ReadEvent last) {
			// Antennas 1 and 3 give |3 - 1| × 10 = 20. A device IP that is not a number throws
			// NumberFormatException.
			final double d = Math.abs(Integer.parseInt(last.getDeviceIP()) - Integer.parseInt(old.getDeviceIP())) * 10;
			return new ReadEventDistance() {
				public double getTotalDistance() {
					return d;
				}

				public double getMax() {
					return d;
				}

				public double getMin() {
					return d;
				}

				public int getSampleSize() {
					return 4;
				}

				public double getDeviation() {
					return 0;
				}

				// All four samples count as below value when d is below it, and none otherwise.
				// getInverseCumulative mirrors this for values above.
				public int getCumulative(double value) {
					return d < value ? 4 : 0;
				}

				public int getInverseCumulative(double value) {
					return d > value ? 4 : 0;
				}

				public double[] getSamples() {
					return new double[] {d, d, d, d};
				}
			};
		}
	}

	static ReadEvent read(final String epc, final int antenna) {
		return new ReaderRegistryAndHistoryTest.ReadStub(epc, "" + antenna);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Test
	public void aTagMovesWhenItsDistanceToTheLastReadPassesTheThresholds() {
		Map m = new HashMap();
		m.put("class", PowerMovementResolver.class.getName());
		m.put("distanceResolverId", AntennaGapResolver.class.getName());
		PowerMovementResolver r = (PowerMovementResolver) ClassFactoryManager.getGlobal().getInstance(m);

		assertFalse(r.resolve(read("E200", 1), ReaderRegistryAndHistoryTest.BY_EPC).hasMoved());
		MovementResolver.MovementResolution far = r.resolve(read("E200", 3), ReaderRegistryAndHistoryTest.BY_EPC);
		assertTrue(far.hasMoved());
		// Resolving antenna 3 again gives distance 0, so the second read must now be in the
		// resolver's history rather than the first.
		assertFalse(r.resolve(read("E200", 3), ReaderRegistryAndHistoryTest.BY_EPC).hasMoved());
	}
}
