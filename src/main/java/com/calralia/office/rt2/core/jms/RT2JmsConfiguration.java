package com.calralia.office.rt2.core.jms;

import com.calralia.office.dcs.registry.DCSDatabase;
import com.calralia.office.dcs.registry.DCSRegistryItem;
import com.calralia.office.tools.jms.JmsTemplateWithTtl;
import com.calralia.office.tools.jms.JmsTemplateWithoutTtl;
import com.calralia.office.tools.jms.PooledConnectionFactoryProxy;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.pool.PooledConnectionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The JMS connection of rt2: a pooled connection to the brokers the DCS registry lists (one
 * broker: its URL; several: a failover URL over all), and the templates that send through it: without
 * time to live for the responses of the processors, with one for the requests of the doc proxies and
 * the admin messages, which are dropped when nobody takes them in time.
 */
@Configuration
public class RT2JmsConfiguration {

    /** the time to live of the messages sent with the template with time to live */
    public static final long TIME_TO_LIVE = 60000;

    @Autowired
    private DCSDatabase dcsDatabase;

    @Bean(destroyMethod = "stop")
    public PooledConnectionFactory pooledConnectionFactory() throws Exception {
        return new PooledConnectionFactory(new ActiveMQConnectionFactory(getBrokerURL(dcsDatabase.getRegisteredDCSItems())));
    }

    @Bean
    public PooledConnectionFactoryProxy pooledConnectionFactoryProxy(PooledConnectionFactory pooledConnectionFactory) {
        return new PooledConnectionFactoryProxy(pooledConnectionFactory);
    }

    @Bean
    public JmsTemplateWithoutTtl jmsTemplateWithoutTtl(PooledConnectionFactoryProxy proxy) {
        return new JmsTemplateWithoutTtl(proxy.getPooledConnectionFactory());
    }

    @Bean
    public JmsTemplateWithTtl jmsTemplateWithTtl(PooledConnectionFactoryProxy proxy) {
        final JmsTemplateWithTtl template = new JmsTemplateWithTtl(proxy.getPooledConnectionFactory());
        template.setExplicitQosEnabled(true);
        template.setTimeToLive(TIME_TO_LIVE);
        return template;
    }

    /**
     * tcp://host:port, or ssl://host:port for a broker with SSL; failover:(...) over several, which
     * gives up the first connection after a few attempts (the listeners retry later) instead of
     * holding the server's start.
     */
    static String getBrokerURL(List<DCSRegistryItem> items) {
        if (items.isEmpty()) {
            throw new IllegalStateException("RT2: the DCS registry lists no JMS broker");
        }
        final List<String> urls = items.stream()
            .map(i -> (i.isUseSSL() ? "ssl://" : "tcp://") + i.getHost() + ":" + i.getJMSPort())
            .collect(Collectors.toList());
        return (urls.size() == 1) ? urls.get(0) : "failover:(" + String.join(",", urls) + ")?startupMaxReconnectAttempts=2";
    }
}
