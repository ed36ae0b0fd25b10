/*
 * Spring service that passes the dotted metric name "DocProcessor.runtime", built by
 * MetricRegistry.name, to BaseMetricService, which holds the metric logic.
 */
package com.calralia.office.rt2.core.metric;

import com.codahale.metrics.MetricRegistry;

import org.springframework.stereotype.Service;

/**
 * {@link DocProcessorMetricService}
 *
 */
@Service
public class DocProcessorMetricService extends BaseMetricService {

    public DocProcessorMetricService() {
        super(MetricRegistry.name("DocProcessor", "runtime"));
    }

}
