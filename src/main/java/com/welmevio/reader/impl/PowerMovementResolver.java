/*
 * Decides whether a tag has moved by comparing its newest read with the previous read of the same
 * key in a read history, using the configured distance resolver. The configured condition tree
 * judges the resulting distance. Without one, the inherited thresholds plus an override rule
 * decide. The verdict is returned with the distance in a MovementResolution. The two-argument
 * resolve uses a private DefaultReadHistory: it judges first and records the read afterwards.
 */
package com.welmevio.reader.impl;

import com.welmevio.spec.model.ReadEvent;
import com.welmevio.spec.model.ReadEventDistance;
import com.welmevio.spec.model.ReadHistory;
import com.welmevio.spec.reader.MovementResolver;

import java.util.HashSet;
import java.util.Set;

import net.ihg.util.ClassFactoryManager;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;

public class PowerMovementResolver extends MovementResolverSupport {

	private static ClassLog log = ClassLogFactory
			.getLog("PowerMovementResolver");

	/** The last reads of each key that this resolver has seen. */
	private DefaultReadHistory history;

	@Override
	public void onInit() {
		super.onInit();

		getConfigurationHelper();
		// The private history is obtained from the global class factory by class name.
		history = (DefaultReadHistory) ClassFactoryManager.getGlobal().getInstance(DefaultReadHistory.class.getName());
	}

	public MovementResolver.MovementResolution resolve(final ReadHistory history,
			final ReadEvent last,
			ReadHistory.KeyResolver keyResolver) {

		ReadEventDistance dis = resolveDistance(history, last,keyResolver);
		
		// unable to resolve distance
		if (dis == null) {
			log.warn("No distance can be resolved");
			return new MovementResolver.MovementResolution() {
				public boolean hasMoved() {
					return false;
				}
				
				public ReadEventDistance getDistance() {
					return null;
				}
			};
		}
		
		boolean retValue=true;
		Set<String> errors = new HashSet<String>();
		
		if (condition != null) {
			retValue = evaluateCondition(condition,dis);
		}else {
			// Same checks as Rule.isNotMovement, but using this resolver's thresholds; each
			// failing check sets the result to false and records a reason for logging.
			if (dis.getSampleSize() < minSamples) {
				retValue = false;
				errors.add("samples");
			} 
			if (maxThreshold > -1d && dis.getMax() < maxThreshold) {
				retValue = false;
				errors.add("maxThreshold");
			} 
			if (minThreshold > -1d && dis.getMin() < minThreshold) {
				retValue = false;
				errors.add("minThreshold");
			} 
			if (deviationMaxThreshold > -1d
					&& dis.getDeviation() > deviationMaxThreshold) {
				retValue = false;
				errors.add("deviationMinThreshold");
			} 
			if (cumulativeMaxThreshold > -1
					&& dis.getCumulative(minCumulativeValue) >= cumulativeMaxThreshold) {
				retValue = false;
				errors.add("cumulative3MaxThreshold");
			} 
			if (iCumulativeMinThreshold > -1
					&& dis.getInverseCumulative(maxCumulativeValue) < iCumulativeMinThreshold) {
				retValue = false;
				errors.add("iCumulative11MinThreshold");
			}
			
			// Applied after the checks: an inverse cumulative of at least 3 that exceeds the
			// cumulative by at least 2 forces true. Example: inverse 4 and cumulative 1 give 4 ≥ 3
			// and 3 ≥ 2, so the result is true even if the sample check failed.
			if (dis.getInverseCumulative(maxCumulativeValue) >= 3 &&
					dis.getInverseCumulative(maxCumulativeValue) 
							- dis.getCumulative(minCumulativeValue) >= 2) {
				retValue = true;
			}
		}
		
		// Verbose mode or a tracked EPC logs every verdict with its fail reasons; otherwise only
		// positive verdicts are logged, and only when debug is on.
		if (verbose || trackedEpcs.contains(last.getEPC())) {
			log.info("resolve() readEventDistance["
					+last.getEPC()+","+retValue+"] "+dis);
			log.info("resolve() cumulative["+minCumulativeValue+"]: "+dis.getCumulative(minCumulativeValue)
					+" inverse cumulative["+maxCumulativeValue+"]: "+
					dis.getInverseCumulative(maxCumulativeValue));
			if (!retValue) {
				log.info("resolve() fail reasons :"+errors);
			}
		}else{
			if (retValue && debug) {
				if (!verbose) {
					log.info("resolve() readEventDistance["
							+last.getEPC()+","+retValue+"] "+dis);
					log.info("resolve() cumulative["+minCumulativeValue+"]: "+dis.getCumulative(minCumulativeValue)
							+" inverse cumulative["+maxCumulativeValue+"]: "+
							dis.getInverseCumulative(maxCumulativeValue));
				}
			}
		}
		
		final boolean moved=retValue;
		
		return new MovementResolver.MovementResolution() {
			public boolean hasMoved() {
				return moved;
			}
			
			public ReadEventDistance getDistance() {
				return dis;
			}
		};
	}

	/** Against the resolver's own history of reads, which then keeps last. */
	@Override
	public MovementResolver.MovementResolution resolve(ReadEvent last, ReadHistory.KeyResolver keyResolver) {
		// Resolving before updating matters: updating first would put last itself at position -1,
		// so the tag would be compared with its own read.
		MovementResolver.MovementResolution r = resolve(history, last, keyResolver);
		// The read is stored with the current wall-clock time rather than a time taken from the
		// event.
		history.update(last, System.currentTimeMillis(), keyResolver);
		return r;
	}
	
	public ReadEventDistance resolveDistance(final ReadHistory history,
			final ReadEvent last,
			ReadHistory.KeyResolver keyResolver) {
		if (resolver == null) {
			log.warn("No distance resolver found for: "+distanceResolverId);
			return null;
		}
		
		// Position -1 is the most recent stored read for the key, which is the previous read as
		// long as the history has not yet been updated with last.
		ReadEvent re = history.getRead(last, -1, keyResolver);
		
		if (re == null) {
			if (log.isDebugEnabled()) log.debug(
					"resolve() tag "+last.getEPC()+" not found in history");
			if (trackedEpcs.contains(last.getEPC())) {
				log.warn("resolve() tracked epc "+last.getEPC()+" has no history. Movement resolved to false.");
			}
			return null;
		}
		
		// The stored read is passed first and the new read second.
		return resolver.resolveDistance(re, last);
	}

	public ReadEventDistance resolveDistance(ReadEvent last,
			ReadHistory.KeyResolver resolver) {
		// Uses the private history that the two-argument resolve keeps up to date.
		return resolveDistance(history, last, resolver);
	}
}
