/*
 * Management interface that lists metric ids and returns one metric's values by name.
 */
package com.welmevio.advannet.impl.mxbean;

import java.util.Map;
import java.util.Set;

public interface MetricsMXBean {
    Set<String> retrieveIds();
    
    Map<String, Double> retrieveMetric(String id);
}
