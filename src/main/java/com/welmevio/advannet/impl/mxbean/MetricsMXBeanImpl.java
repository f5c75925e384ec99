/*
 * Reads metrics from the global metrics management and reshapes each metric's values into a map
 * from value name to double, so they can be shown through the MXBean interface.
 */
package com.welmevio.advannet.impl.mxbean;

import com.welmevio.framework.spec.metric.Metric;
import com.welmevio.framework.spec.metric.MetricsManagement;
import com.welmevio.framework.spec.metric.MetricsManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MetricsMXBeanImpl implements MetricsMXBean{
    private Metric m;
    /**
     * The management is fetched when the bean is constructed, so the global MetricsManager must be
     * ready before this bean is created.
     */
    private MetricsManagement mgm = MetricsManager.getGlobal().getManagement();
    
    public MetricsMXBeanImpl() {
        
    }

    @Override
    public Set<String> retrieveIds() {
        return mgm.getIds();
    }

    @Override
    public Map<String, Double> retrieveMetric(String id) {
        Metric metric = mgm.getById(id);
        if (metric != null){
            Map<String, Double> m = new HashMap<>();
            for (Metric.MetricValue vl: metric.getMetrics().keySet()){
                // Keys are each MetricValue's toString. Every value must be a Number, or the cast
                // throws ClassCastException.
                m.put(vl.toString(), ((Number) metric.getMetrics().get(vl)).doubleValue());
            }
            return m;
        }
        // An unknown id yields an empty immutable map, not null.
        return Collections.EMPTY_MAP;
    }
    
}
