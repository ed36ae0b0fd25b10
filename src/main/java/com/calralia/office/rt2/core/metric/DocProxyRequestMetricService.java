/*
 * Spring service passing the dotted metric name "DocProxy.runtime.request" to BaseMetricService,
 * keeping proxy request metrics apart from the response ones.
 */
package com.calralia.office.rt2.core.metric;

import com.codahale.metrics.MetricRegistry;

import org.springframework.stereotype.Service;

/**
 * {@link DocProxyRequestMetricService}
 *
 */
@Service
public class DocProxyRequestMetricService extends BaseMetricService {

    public DocProxyRequestMetricService() {
        super(MetricRegistry.name("DocProxy", "runtime", "request"));
    }

}
