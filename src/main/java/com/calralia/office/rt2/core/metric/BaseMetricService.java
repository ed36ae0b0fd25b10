package com.calralia.office.rt2.core.metric;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The timers of one part of rt2 in the metric registry, named "<prefix>.<name>".
 */
public abstract class BaseMetricService {

    private final String metricPrefix;

    @Autowired
    private MetricRegistry metricRegistry;

    protected BaseMetricService(String metricPrefix) {
        this.metricPrefix = metricPrefix;
    }

    /**
     * Starts timing one run of name; the caller stops the returned context.
     */
    public Timer.Context startTimer(String name) {
        return metricRegistry.timer(MetricRegistry.name(metricPrefix, name)).time();
    }
}
