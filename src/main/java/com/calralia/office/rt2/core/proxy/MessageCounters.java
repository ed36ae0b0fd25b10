/*
 * Spring service counting document proxy protocol traffic, with one Codahale counter for each of
 * the join, open, close and leave requests and responses, plus one for aborts. After Spring
 * injects the MetricRegistry, it calls afterPropertiesSet, which looks up or creates every
 * counter. Each inc method then only bumps its own counter, so the inc methods must not run before
 * that initialization, or they would dereference null fields.
 */
package com.calralia.office.rt2.core.proxy;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MessageCounters implements InitializingBean {

    @Autowired
    private MetricRegistry metricRegistry;

    private Counter joinRequestCounter;

    private Counter joinResponseCounter;

    private Counter openRequestCounter;

    private Counter openResponseCounter;

    private Counter closeRequestCounter;

    private Counter closeResponseCounter;

    private Counter leaveRequestCounter;

    private Counter leaveResponseCounter;

    private Counter abortCounter;

    /**
     * Runs once the registry has been injected; metricRegistry.counter returns the existing
     * counter for a name or registers a new one, so several instances share the same counts.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        // Names are dotted, for example MessageCounter.request.join; the request and response
        // counters of one message type differ only in the middle part.
        joinRequestCounter = metricRegistry.counter(MetricRegistry.name("MessageCounter", "request", "join"));
        joinResponseCounter = metricRegistry.counter(MetricRegistry.name("MessageCounter", "response", "join"));
        openRequestCounter = metricRegistry.counter(MetricRegistry.name("MessageCounter", "request", "open"));
        openResponseCounter = metricRegistry.counter(MetricRegistry.name("MessageCounter", "response", "open"));
        closeRequestCounter = metricRegistry.counter(MetricRegistry.name("MessageCounter", "request", "close"));
        closeResponseCounter = metricRegistry.counter(MetricRegistry.name("MessageCounter", "response", "close"));
        leaveRequestCounter = metricRegistry.counter(MetricRegistry.name("MessageCounter", "request", "leave"));
        leaveResponseCounter = metricRegistry.counter(MetricRegistry.name("MessageCounter", "response", "leave"));
        // The abort counter has no request or response level, so its name is just
        // MessageCounter.abort.
        abortCounter = metricRegistry.counter(MetricRegistry.name("MessageCounter", "abort"));
    }

    public void incJoinRequestCounter() {
        joinRequestCounter.inc();
    }

    public void incJoinResponseCounter() {
        joinResponseCounter.inc();
    }

    public void incOpenRequestCounter() {
        openRequestCounter.inc();
    }

    public void incOpenResponseCounter() {
        openResponseCounter.inc();
    }

    public void incCloseRequestCounter() {
        closeRequestCounter.inc();
    }

    public void incCloseResponseCounter() {
        closeResponseCounter.inc();
    }

    public void incLeaveRequestCounter() {
        leaveRequestCounter.inc();
    }

    public void incLeaveResponseCounter() {
        leaveResponseCounter.inc();
    }

    public void incAbortCounter() {
        abortCounter.inc();
    }

}
