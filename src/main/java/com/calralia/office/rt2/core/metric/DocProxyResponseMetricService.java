/*
 * Spring service, also marked @RegisteredService, that passes the dotted name
 * "DocProxy.runtime.response" to BaseMetricService so response metrics stay apart from request
 * metrics.
 */
package com.calralia.office.rt2.core.metric;

import com.codahale.metrics.MetricRegistry;
import com.calralia.office.tools.annotation.RegisteredService;

import org.springframework.stereotype.Service;

@Service
@RegisteredService
public class DocProxyResponseMetricService extends BaseMetricService {
    public DocProxyResponseMetricService() {
        super(MetricRegistry.name("DocProxy", "runtime", "response"));
    }
}
